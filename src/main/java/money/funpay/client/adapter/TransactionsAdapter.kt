/*
 * Lists transactions, showing a name, a quantity placed into a string resource and a date label
 * for each. setItems replaces the list and rebinds it, and each row is filled by
 * TransactionViewHolder.bind. Dates read as today or yesterday when they match those days, as day
 * and month within the current year, and as day, month and year otherwise. Month names use the
 * default locale.
 */
package money.funpay.client.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Calendar

import money.funpay.client.R
import money.funpay.client.model.Transaction

class TransactionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: ArrayList<Transaction.Items>

    init {
        items = ArrayList<Transaction.Items>()
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createHolder only makes TransactionViewHolder.
        bind(holder as TransactionViewHolder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clears the list, copies the given items in, then rebinds all rows.
     */
    fun setItems(viewModels: ArrayList<Transaction.Items>) {
        items.clear()
        items.addAll(viewModels)
        notifyDataSetChanged()
    }

    fun createHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return TransactionViewHolder(view)
    }

    fun bind(holder: TransactionViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val quantityView: TextView = itemView.findViewById(R.id.tvQuantity)
        private val nameView: TextView = itemView.findViewById(R.id.tvNameTransactions)
        private val dateView: TextView = itemView.findViewById(R.id.tvDate)

        fun bind(item: Transaction.Items) {
            try {
                val context: Context = dateView.context

                nameView.text = item.name
                // created_at is converted to a Long and read as seconds since the epoch.
                dateView.text = formatDate(item.created_at.toLong(), context)
                // The quantity is inserted into the negative_quantity format string.
                quantityView.text = context.getString(R.string.negative_quantity, item.quantity)

            } catch (e: Exception) {

            }
        }

        // Timestamp is in seconds
        private fun formatDate(seconds: Long, context: Context): String? {
            // Seconds are multiplied by 1000 for the millisecond APIs; for example, 86400 becomes
            // 86,400,000. The checks run in order: today, then yesterday, then same year.
            val now = Calendar.getInstance()
            val date = Calendar.getInstance()
            date.setTimeInMillis(seconds * 1000)
            return when {
                DateUtils.isToday(seconds * 1000) -> context.getString(R.string.today)
                isYesterday(seconds * 1000) -> context.getString(R.string.yesterday)
                // Only the year is compared, so any other day in the current year, future days
                // included, gets the short "d MMMM" form.
                now.get(Calendar.YEAR) == date.get(Calendar.YEAR) -> {
                    return java.text.SimpleDateFormat("d MMMM", java.util.Locale.getDefault()).format(date.time)
                }
                else -> java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale.getDefault()).format(date.time)
            }
        }

        /**
         * Calendar.add moves now back one day across month and year boundaries; on the first of a
         * month it becomes the previous month's last day. Only year, month and day are then
         * compared, so the time of day is ignored.
         */
        private fun isYesterday(millis: Long): Boolean {
            val now = Calendar.getInstance()
            val date = Calendar.getInstance()
            date.setTimeInMillis(millis)
            now.add(Calendar.DAY_OF_MONTH, -1)
            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                    && (now.get(Calendar.MONTH) == date.get(Calendar.MONTH))
                    && now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH))
        }
    }
}
