package money.funpay.client.ui.activity.holder

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Base of the details rows. Clicks do nothing unless a row overrides onClick.
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
