/*
 * Shows a row of social-network icons. Each entry's type string picks an icon, and tapping an
 * entry opens its url with an ACTION_VIEW intent. setLinks replaces the entries and refreshes the
 * list; onCreateViewHolder and onBindViewHolder hand off to createHolder and bind. Exceptions
 * during binding or during a tap are logged to Crashlytics instead of being thrown.
 */
package money.funpay.client.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics

import money.funpay.client.R
import money.funpay.client.ui.activity.holder.ChildCategory

class SocialAdapter(activity: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context
    private val links: ArrayList<ChildCategory>

    init {
        context = activity
        links = ArrayList<ChildCategory>()
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createHolder, which ignores viewType, only ever makes
        // SocialViewHolder.
        bind(holder as SocialViewHolder, position)
    }

    override fun getItemCount(): Int {
        return links.size
    }

    /**
     * Replaces the contents and does not append; the caller's list is copied in.
     */
    fun setLinks(childCategory: ArrayList<ChildCategory>) {
        links.clear()
        links.addAll(childCategory)
        notifyDataSetChanged()
    }

    fun createHolder(parent: ViewGroup, viewType: Int): SocialViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_sorial, parent, false)
        return SocialViewHolder(view)
    }

    fun bind(holder: SocialViewHolder, position: Int) {
        try {

            // Captured by the click listener below, so a tap uses the entry from the latest bind
            // of this row.
            val item = links[position]
            // Unknown link types get no icon
            var iconRes = 0

            // Matching is on exact strings, so a case difference leaves iconRes at 0.
            when (item.type) {
                "vk" -> iconRes = R.drawable.ic_vk_info
                "facebook" -> iconRes = R.drawable.ic_facebook_info
                "instagram" -> iconRes = R.drawable.ic_instagram_info
                "ok" -> iconRes = R.drawable.ic_ok_info
                "youtube" -> iconRes = R.drawable.ic_youtube_info
                "googleplus" -> iconRes = R.drawable.ic_google_info
                "twitter" -> iconRes = R.drawable.ic_twitter_info
                "mailru" -> iconRes = R.drawable.ic_mail_info
                "messanger" -> iconRes = R.drawable.ic_messenger_info
                "telegram" -> iconRes = R.drawable.ic_telegram_info
            }


            // Icons are cropped to a circle.
            Glide.with(context)
                    .load(iconRes)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.getIconView())


            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // If no app can handle the parsed url, startActivity throws; the catch
                        // logs it and the tap does nothing.
                        intent.data = Uri.parse(item.url)
                        context.startActivity(intent)
                    } catch (ex: Exception) {
                        Crashlytics.logException(ex)
                    }
                }
            })

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    class SocialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val iconView: ImageView = itemView.findViewById(R.id.imSocial)

        fun getIconView(): ImageView {
            return iconView
        }
    }
}
