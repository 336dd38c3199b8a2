/*
 * Fills one place card from a Places record: text fields, two images loaded with Glide, and a
 * description that can be collapsed or expanded. bind must run first, because it stores the
 * context that onClick later reads. bind also sets up the "read more" link that sends clicks to
 * onClick. Each bind resets the description to four lines and measures it again after layout. The
 * expand or collapse state lives only in the link's own label text, which onClick reads and flips.
 */
package money.funpay.client.ui.activity.holder

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics

import money.funpay.client.R
import money.funpay.client.model.Places

class PlaceViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val nameView: TextView = itemView.findViewById(R.id.tvNameDetails)
    private val typeView: TextView = itemView.findViewById(R.id.tvTypeDetails)
    private val balanceView: TextView = itemView.findViewById(R.id.tvBalanceDetails)
    private val exchangeView: TextView = itemView.findViewById(R.id.tvExchangeDetails)
    private val discountView: TextView = itemView.findViewById(R.id.tvDiscountCheckDetails)

    private val readMoreView: TextView = itemView.findViewById(R.id.tvReadMore)

    private val descView: TextView = itemView.findViewById(R.id.tvDecsDetails)

    private val backgroundView: ImageView = itemView.findViewById(R.id.imBackgroudDetails)
    private val imageView: ImageView = itemView.findViewById(R.id.imageDetails)

    private val lineView: View = itemView.findViewById(R.id.lineVer)

    /**
     * Set again on every bind. onClick can only run after bind attaches the click listener, so it
     * never reads this before it is set.
     */
    lateinit var context: Context

    fun bind(context: Context, place: Places) {
        this.context = context

        nameView.text = place.name
        typeView.text = place.type_name

        balanceView.text = place.balance.toString()
        // INVISIBLE rather than GONE keeps the balance's space in the layout. The else branch
        // matters because a reused holder may still be hidden from an earlier zero balance.
        if (place.balance == 0) {
            balanceView.visibility = View.INVISIBLE
        } else {
            balanceView.visibility = View.VISIBLE
        }

        // formatAmount drops a whole-number fraction, so 50.0 shows as "50" and 50.5 as "50.5".
        // The currency is then filled into the like_rouble format.
        exchangeView.text = String.format(context.getString(R.string.like_rouble), formatAmount(place.exchange), place.currency)
        discountView.text = context.getString(R.string.publications, place.discount.toString())

        // The corner radius of 6 dp is turned into pixels with the system density, so density 2.0
        // gives 12 px; toInt truncates any fraction.
        Glide.with(context)
                .load(place.bgr)
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners((6
                        * Resources.getSystem().displayMetrics.density).toInt())))
                .into(backgroundView)

        val resources = imageView.context.resources
        val configuration = resources.configuration

        // In right-to-left layouts the image sits at the start and loads untransformed. Otherwise
        // it sits at the end and gets FitCenter plus 3 dp corners, which is 9 px at density 3.0.
        if(configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL){
            imageView.scaleType = ImageView.ScaleType.FIT_START
            Glide.with(context)
                    .load(place.image)
                    .into(imageView)
        }else {
            imageView.scaleType = ImageView.ScaleType.FIT_END
            Glide.with(context)
                    .load(place.image)
                    .apply(RequestOptions().transforms(FitCenter(), RoundedCorners((3
                            * Resources.getSystem().displayMetrics.density).toInt())))
                    .into(imageView)
        }

        // Any exception while setting up the description is reported and logged, and the text and
        // images bound above stay in place.
        try {
            // A holder bound again starts collapsed, with nothing of an earlier description
            lineView.visibility = View.GONE
            descView.visibility = View.GONE
            descView.maxLines = 4
            readMoreView.visibility = View.GONE
            readMoreView.setText(R.string.read_more)
            // An empty description leaves the divider, text and link hidden by the reset above.
            if (place.info.description.isNotEmpty()) {
                lineView.visibility = View.VISIBLE
                descView.visibility = View.VISIBLE
                    descView.text = place.info.description
                // Offer "read more" only when the last visible line got ellipsized
                descView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val layout = descView.layout
                        // While the layout is still null, the listener stays attached so a later
                        // pass can do the check.
                        if (layout != null) {
                            // Measured once per bind: a listener left on would run on every later pass
                            descView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val lines = layout.lineCount
                            if (lines > 0) {
                                // A positive ellipsis count on the last shown line means the text
                                // was cut at the four-line limit.
                                if (layout.getEllipsisCount(lines - 1) > 0) {
                                    readMoreView.visibility = View.VISIBLE
                                    readMoreView.setOnClickListener(this@PlaceViewHolder)
                                }
                            }
                        }
                    }
                })




            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.e("my","ex" + e.message)
        }
    }

    // Whole amounts are shown without a fractional part
    private fun formatAmount(amount: Double): String {
        // For example, 12.0 becomes 12, which equals the input, so the result is "12". 12.5
        // becomes 12, which does not match, so it prints "12.5". Values beyond the Int range
        // clamp, never match, and fall back to the Double form.
        val intAmount = amount.toInt()
        return if (intAmount.toDouble() == amount) intAmount.toString() else amount.toString()
    }

    override fun onClick(v: View?) {
        // While the label reads read_more, a click expands to 175 lines and flips the label. Any
        // other label collapses back to four lines.
        when(readMoreView.text){
            context.getString(R.string.read_more) -> {
                descView.maxLines = 175
                readMoreView.setText(R.string.read_less)
            }
            else ->{
                descView.maxLines = 4
                readMoreView.setText(R.string.read_more)
            }
        }

    }

}
