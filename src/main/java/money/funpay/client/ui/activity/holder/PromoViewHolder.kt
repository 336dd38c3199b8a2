/*
 * Fills a section item with a three-page pager and its circle indicator. bind unwraps the item to
 * get the child list and hands it to a fresh inner pager adapter. The adapter builds each page on
 * demand from the item_manual layout, with an icon and HTML-styled text chosen by position.
 * Because the adapter is an inner class, it uses the holder's context, so bind assigns context
 * before anything else. Failures during bind are only logged.
 */
package money.funpay.client.ui.activity.holder

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.ui.view.CircleIndicator
import money.funpay.client.ui.view.WrappingViewPager

class PromoViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val viewPager: WrappingViewPager = itemView.findViewById(R.id.vpPager)
    private var indicator: CircleIndicator = itemView.findViewById(R.id.viewPagerIndicator)

    lateinit var context: Context

    /**
     * The item arrives as Any. A value that is not a ParentWrapper throws here and is caught
     * below, which leaves whatever adapter was set before.
     */
    fun bind(context: Context, place: Any) {
        try {
            this.context = context
            val wrapper: ParentWrapper = place as ParentWrapper
            val section = wrapper.parentListItem
            val hashtags = section.childList
            val pagerAdapter = HowToPagerAdapter(hashtags)
            viewPager.adapter = pagerAdapter
            indicator.setViewPager(viewPager)
        } catch (e: Exception) {
            Log.e("my", "ex " + e.message)
        }

    }

    private inner class HowToPagerAdapter(hashtags: List<*>) : PagerAdapter() {
        /**
         * The list must really be an ArrayList; any other List type throws during construction,
         * inside bind's try.
         */
        private var items: ArrayList<*> = hashtags as ArrayList<*>

        @SuppressLint("SetTextI18n", "InflateParams")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The page is inflated without a parent and added to the container by hand below.
            val viewGroup = LayoutInflater.from(context).inflate(R.layout.item_manual, null)
            val imageView = viewGroup.findViewById<ImageView>(R.id.ivIcon)
            val messageView = viewGroup.findViewById<TextView>(R.id.tvMessage)
            val builder = StringBuilder()

            // Stays 0 only for positions other than 0 to 2, which getCount never produces.
            var iconRes = 0
            if (position == 0) {
                builder.append("<b>").append(context.getString(R.string.opublikuj)).append("</b>").append(context.getString(R.string.in_social_posts))
                // Reads only the first list element as a ChildCategory, so the first page needs a
                // non-empty list. This method runs outside bind's try.
                builder.append(" <font color='#145A14'>#</font><b>").append((items[0] as ChildCategory).hashtag).append("</b> ")
                messageView.text = Html.fromHtml(builder.toString())
                iconRes = R.drawable.ic_how_work
            }

            if (position == 1) {
                builder.append("<b>").append(context.getString(R.string.copy)).append("</b>").append(context.getString(R.string.likes_reposts))
                messageView.text = Html.fromHtml(builder.toString())
                iconRes = R.drawable.ic_how_work_collect
            }

            if (position == 2) {
                builder.append("<b>").append(context.getString(R.string.pay)).append("</b>").append(context.getString(R.string.for_purchases_promotional_code))
                // The third page ends with the app's code in bold.
                builder.append("<b>").append(FunPayApp.instance.getCode()).append("</b>")
                messageView.text = Html.fromHtml(builder.toString())
                iconRes = R.drawable.ic_how_work_promocode
            }

            imageView.background = ContextCompat.getDrawable(context, iconRes)

            // The page view itself is returned as the key object, which isViewFromObject and
            // destroyItem rely on.
            container.addView(viewGroup)
            return viewGroup
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return position.toString()
        }

        override fun getCount(): Int {
            // Always three pages, whatever the list size.
            return 3
        }
    }
}
