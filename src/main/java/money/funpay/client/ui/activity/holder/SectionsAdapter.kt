/*
 * Flattens the sections into one list of rows when the adapter is built and serves that list to a
 * RecyclerView. Each Row records a view type, its section and, for body rows, its child.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read that list by position. The
 * list is fixed after init, and the sections passed in are not read again. The view type picks the
 * layout to inflate, and the holder class that results decides what onBindViewHolder fills in.
 */
package money.funpay.client.ui.activity.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import money.funpay.client.R
import money.funpay.client.adapter.SocialAdapter

/**
 * Shows the sections as one flat list. MAIN_HEADER is the place header, END_HEADER the "how it
 * works" pager, and every other section is its title row followed by one row per child.
 */
class SectionsAdapter(activity: Context, sections: ArrayList<Section>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val context: Context = activity

    private val headerViewType: Int = 0
    private val titleViewType: Int = 1
    private val textViewType: Int = 2
    private val socialViewType: Int = 3
    private val promoViewType: Int = 4

    /**
     * child is null for header, pager and title rows. Only text and social rows carry a child, and
     * onBindViewHolder relies on that with !!.
     */
    private class Row(val viewType: Int, val section: Section, val child: ChildCategory?)

    private val rows = ArrayList<Row>()

    /**
     * Example: the sections MAIN_HEADER, "Hashtags" with two children, and END_HEADER give the
     * rows header, title, text, text, promo, five in all. A section with an empty childList still
     * gets its title row.
     */
    init {
        for (section in sections) {
            when (section.title) {
                "MAIN_HEADER" -> rows.add(Row(headerViewType, section, null))
                "END_HEADER" -> rows.add(Row(promoViewType, section, null))
                else -> {
                    rows.add(Row(titleViewType, section, null))
                    for (child in section.childList) {
                        // Only kind "link" becomes a social row. Any other kind, including one
                        // this adapter does not know, becomes a plain text row.
                        if (child.kind == "link")
                            rows.add(Row(socialViewType, section, child))
                        else
                            rows.add(Row(textViewType, section, child))
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].viewType
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // textViewType has no branch of its own and is served by else, as is any type not listed.
        return when (viewType) {
            headerViewType -> PlaceViewHolder(inflater.inflate(R.layout.item_details_header, parent, false))
            promoViewType -> PromoViewHolder(inflater.inflate(R.layout.item_promo, parent, false))
            titleViewType -> TitleViewHolder(inflater.inflate(R.layout.item_section_title, parent, false))
            socialViewType -> SocialViewHolder(inflater.inflate(R.layout.item_section_social, parent, false))
            else -> TextViewHolder(inflater.inflate(R.layout.item_section_text, parent, false))
        }
    }

    /**
     * Binding dispatches on the holder's class rather than on row.viewType. The two agree because
     * onCreateViewHolder built each holder from the same type. PlaceViewHolder needs the section's
     * places, which only the (title, places) constructor sets, so a MAIN_HEADER section built with
     * a child list fails here on !!.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder) {
            is PlaceViewHolder -> holder.bind(context, row.section.places!!)
            is PromoViewHolder -> holder.bind(context, ParentWrapper(row.section))
            is TitleViewHolder -> holder.titleView.text = row.section.title
            is TextViewHolder -> holder.textView.text = row.child!!.text
            is SocialViewHolder -> {
                // A new SocialAdapter is made on every bind, so a recycled holder never keeps the
                // adapter of the row it showed before.
                val adapter = SocialAdapter(context)
                holder.socialView.adapter = adapter
                adapter.setLinks(row.child!!.links)
            }
        }
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvSectionTitle)
    }

    class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.tvSectionText)
    }

    class SocialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val socialView: RecyclerView = itemView.findViewById(R.id.recycSocial)
    }
}
