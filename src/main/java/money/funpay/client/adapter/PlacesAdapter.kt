/*
 * Shows a list of places in which entries flagged isHeader become a header holding a nested list
 * of fixed categories, and all other entries become place cards. setPlaces replaces the list and
 * rebinds everything; getItemViewType picks the layout from each entry's isHeader flag,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Tapping a place
 * card opens DetailsActivity with the place id if a connected network is reported, or otherwise
 * shows a Snackbar on the card.
 */
package money.funpay.client.adapter

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import money.funpay.client.R
import money.funpay.client.model.Category
import money.funpay.client.model.Places
import money.funpay.client.ui.activity.DetailsActivity

class PlacesAdapter(activity: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val context: Context = activity

    /**
     * Header is 0 and card is 1. onCreateViewHolder treats any type other than itemViewType as a
     * header.
     */
    private var headerViewType: Int = 0
    private val itemViewType: Int = 1
    private lateinit var clickListener: OnPlaceClickListener

    /**
     * Owned by the adapter. setPlaces copies entries into it, so later adds or removes on the
     * caller's list do not change what is shown.
     */
    private val places = ArrayList<Places>()

    fun setClickListener(click: OnPlaceClickListener) {
        this.clickListener = click
    }

    /**
     * Any viewType other than itemViewType, including headerViewType, gets the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == itemViewType) {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_places, parent, false)
            return PlaceViewHolder(view)

        } else {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_type_header, parent, false)
            return CategoryViewHolder(view)
        }
    }

    /**
     * Header entries still take a slot in places, but none of their fields are read here. The
     * header always gets the same fixed category list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaceViewHolder) {
            holder.bind(context, places[position])
            // Each bind sets a new listener on the recycled row, so a tap uses the position from
            // the latest bind.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Errors from building the intent or starting the activity are logged and not
                    // thrown.
                    try {
                        if (isNetworkAvailable(context)) {
                            val intent = Intent(context, DetailsActivity::class.java)
                            // The place id is passed under the extra key "id".
                            intent.putExtra("id", places[position].id)
                            context.startActivity(intent)
                        } else {
                            Snackbar.make(holder.itemView, context.getString(R.string.check_network), Snackbar.LENGTH_LONG).show()
                        }

                    } catch (e: Exception) {
                        Log.e("my", "ex${e.message}")
                    }
                }
            })

        } else if (holder is CategoryViewHolder) {

            // A new CategoryAdapter and a new list are built on every header bind, so the
            // categories are recreated each time the header is scrolled back into view.
            val adapter = CategoryAdapter(context)

            val list: java.util.ArrayList<Category> = ArrayList<Category>()
            // Order of the adds is the order shown in the header: fourteen categories, each with
            // two string resources, a key string and an icon.
            list.add(Category(R.string.category_cafe, R.string.decs_cafe, "cafe", R.drawable.ic_cafe))
            list.add(Category(R.string.category_bar, R.string.decs_bar, "bar", R.drawable.ic_bar))
            list.add(Category(R.string.category_restaurant, R.string.decs_restaurant, "restaurant", R.drawable.ic_restaurant))
            list.add(Category(R.string.category_hookah, R.string.decs_hookah, "hookah", R.drawable.ic_hookah))
            list.add(Category(R.string.category_night_club, R.string.decs_night_club, "nightclub", R.drawable.ic_nightclub))
            list.add(Category(R.string.category_hotel, R.string.decs_hotel, "hotel", R.drawable.ic_hotel))
            list.add(Category(R.string.category_beauty, R.string.decs_beauty, "beauty", R.drawable.ic_beauty))
            list.add(Category(R.string.category_fitness, R.string.decs_fitness, "fitness", R.drawable.ic_fitness))
            list.add(Category(R.string.category_health, R.string.decs_health, "health", R.drawable.ic_health))
            list.add(Category(R.string.category_shop, R.string.decs_shop, "shopping", R.drawable.ic_shopping))
            list.add(Category(R.string.category_recreation_entertainment, R.string.decs_recreation_entertainment, "entertainment", R.drawable.ic_entertainment))
            list.add(Category(R.string.category_flowers_gifts, R.string.decs_flowers_gifts, "presents", R.drawable.ic_gifts))
            list.add(Category(R.string.category_car_goods, R.string.decs_car_goods, "carstuff", R.drawable.ic_carstuff))
            list.add(Category(R.string.category_other, R.string.decs_other, "other", R.drawable.ic_other))

            // The adapter is attached first, and updateCategories then supplies its data.
            holder.getCategoryList().setAdapter(adapter)
            adapter.updateCategories(list)
        }
    }

    /**
     * Returns false if the service is not a ConnectivityManager or there is no active network.
     * Returns true only when the active network reports that it is connected.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)

        var isConnected = false
        if (connectivityManager is ConnectivityManager) {
            val networkInfo = connectivityManager.activeNetworkInfo
            isConnected = networkInfo?.isConnected ?: false
        }
        return isConnected
    }

    /**
     * Looks up its views once at construction so that binds reuse them.
     */
    class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.tvNamePlaces)
        private val typeView: TextView = itemView.findViewById(R.id.tvTypePlaces)
        private val balanceView: TextView = itemView.findViewById(R.id.tvBalancePlaces)
        private val backgroundView: ImageView = itemView.findViewById(R.id.imBackgroudPlaces)
        private val imageView: ImageView = itemView.findViewById(R.id.imagePlaces)
        private val discountView: TextView = itemView.findViewById(R.id.tvDiscountCheckPlaces)
        private val exchangeView: TextView = itemView.findViewById(R.id.tvExchangePlaces)

        fun bind(context: Context, item: Places) {

            nameView.text = item.name
            typeView.text = item.type_name
            // A zero balance is hidden with INVISIBLE, not GONE, so the row keeps its space and
            // layout.
            balanceView.text = item.balance.toString()
            if (item.balance == 0) {
                balanceView.visibility = View.INVISIBLE
            } else {
                balanceView.visibility = View.VISIBLE
            }
            // The rate goes through formatRate, so 2.0 is shown as "2" and 1.5 as "1.5", followed
            // by the item's currency.
            exchangeView.text = String.format(context.getString(R.string.like_rouble), formatRate(item.exchange), item.currency)
            discountView.text = context.getString(R.string.publications, item.discount.toString())
            // A corner radius of 6 dp is converted to pixels with the system density; at density
            // 2.0 that is 12 px.
            Glide.with(context)
                    .load(item.bgr)
                    .apply(RequestOptions()
                            .transforms(CenterCrop(),
                                    RoundedCorners((6 * Resources.getSystem().displayMetrics.density).toInt())))
                    .into(backgroundView)


            val res: Resources = exchangeView.getContext().getResources()
            val config: Configuration = res.getConfiguration()
            // For right-to-left layouts the image is aligned to the start and loaded without
            // transforms. Otherwise it is aligned to the end, fitted and given 3 dp rounded
            // corners.
            if (config.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                imageView.scaleType = ImageView.ScaleType.FIT_START
                Glide.with(context)
                        .load(item.image)
                        .into(imageView)
            } else {
                imageView.scaleType = ImageView.ScaleType.FIT_END
                Glide.with(context)
                        .load(item.image)
                        .apply(RequestOptions()
                                .transforms(FitCenter(),
                                        RoundedCorners((3 * Resources.getSystem().displayMetrics.density).toInt())))
                        .into(imageView)
            }
        }

        // Whole rates are shown without a fractional part
        private fun formatRate(r: Double): String {
            // Truncating to an Int and comparing tests for a whole value: 3.0 becomes 3, and 3.0
            // equals 3.0, so the result is "3". For 2.5, truncation gives 2, and 2.0 differs from
            // 2.5, so the result is "2.5".
            return if (r.toInt().toDouble() == r) {
                Integer.toString(r.toInt())
            } else {
                r.toString()
            }
        }
    }

    /**
     * Holds the nested RecyclerView that onBindViewHolder fills with categories.
     */
    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val categoryList: RecyclerView = itemView.findViewById(R.id.recycCategory)

        fun getCategoryList(): RecyclerView {
            return categoryList
        }
    }

    /**
     * Header entries are counted too, because they are stored in places.
     */
    override fun getItemCount(): Int {
        return places.size
    }

    /**
     * Clearing and then adding replaces the whole list, and notifyDataSetChanged rebinds every
     * visible row.
     */
    fun setPlaces(viewModels: ArrayList<Places>) {
        places.clear()
        places.addAll(viewModels)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Position must be in range for places, or this index throws.
        return if (places[position].isHeader) headerViewType else itemViewType
    }

    interface OnPlaceClickListener {}

}
