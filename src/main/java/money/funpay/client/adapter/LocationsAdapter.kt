/*
 * A searchable, single-choice list of Locations. updateLocations fills both the master list and
 * the shown list, and getFilter narrows the shown list. Tapping a row checks that location, saves
 * it as the temp city, sets an analytics user property and reports the position to the listener.
 * The check flag lives on the shared Locations objects, so both lists see it. The listener must be
 * set before any tap or filter result arrives.
 */
package money.funpay.client.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.model.Locations

class LocationsAdapter(activity: Context) : RecyclerView.Adapter<LocationsAdapter.LocationViewHolder>(), Filterable {

    /**
     * allLocations is the full source and filteredLocations is what is shown; both hold references
     * to the same objects.
     */
    private val allLocations = ArrayList<Locations>()
    private var filteredLocations = ArrayList<Locations>()
    private val context = activity
    private var listener: OnLocationClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_locations, parent, false)
        return LocationViewHolder(view)
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        // Any exception while binding goes to Crashlytics instead of crashing; the row keeps
        // whatever was set before the failure.
        try {
            val location = filteredLocations[position]
            holder.getName().text = location.name
            holder.getCheck().visibility = if (location.check) View.VISIBLE else View.GONE

            holder.getContainer().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears every flag, including on rows hidden by the filter, before checking
                    // this one. notifyDataSetChanged then redraws the other rows so their
                    // checkmarks disappear.
                    allLocations.forEach { it.check = false }
                    location.check = true
                    holder.getCheck().visibility = View.VISIBLE
                    // The preference helpers use the shared application instance, so a new object is enough here
                    FunPayApp().saveTempCity(location)
                    notifyDataSetChanged()
                    FirebaseAnalytics.getInstance(context).setUserProperty("city", location.name)
                    // position indexes filteredLocations, not allLocations. After filtering by
                    // "mos", position 0 can be an item that sits further down the full list.
                    listener!!.onLocationSelected(position)
                }
            })
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun getItemCount(): Int {
        // The row count follows the filtered list, not the full one.
        return filteredLocations.size
    }

    interface OnLocationClickListener {
        fun onLocationSelected(position: Int)
        fun onEmptyStateChanged(isEmpty: Boolean)
    }

    fun setOnLocationClickListener(click: OnLocationClickListener) {
        this.listener = click
    }

    /**
     * Clearing first means repeated calls replace the data instead of adding to it, and any
     * earlier filter is reset.
     */
    fun updateLocations(viewModels: ArrayList<Locations>) {
        allLocations.clear()
        filteredLocations.clear()
        allLocations.addAll(viewModels)
        filteredLocations.addAll(viewModels)
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterText = constraint.toString()
                // An empty query shows every location. Otherwise matching is a case-insensitive
                // substring test, so "mos" matches "Moscow". This runs on a worker thread: the
                // shown list is only swapped in publishResults, and never shares allLocations.
                val filtered = if (filterText.isEmpty()) {
                    ArrayList(allLocations)
                } else {
                    allLocations.filter { location ->
                        location.name.toLowerCase().contains(filterText.toLowerCase())
                    } as ArrayList<Locations>
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Swaps in the list built by performFiltering. onEmptyStateChanged receives true
                // when the query matched nothing.
                filteredLocations = results.values as ArrayList<Locations>
                notifyDataSetChanged()
                listener!!.onEmptyStateChanged(filteredLocations.isEmpty())
            }
        }
    }

    class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val check: ImageView = itemView.findViewById(R.id.im_check)
        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val containerView: RelativeLayout = itemView.findViewById(R.id.rel_city)
        private val divider: View = itemView.findViewById(R.id.view)

        fun getName(): TextView {
            return nameView
        }

        fun getContainer(): RelativeLayout {
            return containerView
        }

        fun getCheck(): ImageView {
            return check
        }
    }
}
