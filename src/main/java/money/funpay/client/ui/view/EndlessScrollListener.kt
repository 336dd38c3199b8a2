package money.funpay.client.ui.view

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls loadMore once the list is scrolled down to its last few rows. After a call it waits until
 * the item count changes (the next page arrived), so each page is asked for only once.
 */
class EndlessScrollListener(private val loadMore: () -> Unit,
                            private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private val threshold = 3

    // The item count at the last loadMore call
    private var requestedCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0)
            return

        val count = layoutManager.itemCount
        if (count != requestedCount && layoutManager.findLastVisibleItemPosition() >= count - threshold) {
            requestedCount = count
            loadMore()
        }
    }
}
