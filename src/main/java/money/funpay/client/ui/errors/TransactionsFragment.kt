/*
 * Shows the user's transactions as an endlessly scrolling list, fetched page by page from the API.
 * Loading starts when the fragment becomes visible and continues whenever EndlessScrollListener
 * reaches the end. fetchTransactions uses the number of items already held as the offset and
 * appends each page it gets back. The loading flag keeps only one request in flight, and
 * disposables ties requests to the lifetime of the view.
 */
package money.funpay.client.ui.errors

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_transactions.*
import money.funpay.client.R
import money.funpay.client.adapter.TransactionsAdapter
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Transaction
import money.funpay.client.ui.view.EndlessScrollListener

class TransactionsFragment : ErrorFragment() {

    private lateinit var mAdapter: TransactionsAdapter
    /**
     * Total reported by the server with the latest page.
     */
    private var totalCount: Int = 0
    /**
     * Grows by one page with each successful fetch; its size is the offset for the next request.
     */
    private var items: ArrayList<Transaction.Items> = ArrayList()

    private val disposables = CompositeDisposable()
    // A page request is on its way: another one would ask for the same offset
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FirebaseAnalytics.getInstance(activity!!).setCurrentScreen(activity!!, "transactions", "transactions")
        return inflater.inflate(R.layout.fragment_transactions, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAdapter = TransactionsAdapter()
        recycListTransactions.adapter = mAdapter
        val layoutManager = LinearLayoutManager(context)
        recycListTransactions.layoutManager = layoutManager

        // Removes any earlier listeners, so scrolling triggers loads only through the listener
        // added next.
        recycListTransactions.clearOnScrollListeners()

        recycListTransactions.addOnScrollListener(EndlessScrollListener({
            fetchTransactions()
        }, layoutManager))

        btnGidTransactions.setOnClickListener {
            openOnboarding()
        }

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Each time the fragment becomes visible another page is requested, unless one is already
        // loading.
        if (isVisibleToUser) {
            progressBarTransaction.visibility = View.GONE
            fetchTransactions()
        }
    }

    /**
     * With items empty the first call asks for offset 0; if that page holds 20 items, the next
     * call asks for 20. doFinally clears the flag after success, error or disposal, so a failed
     * page can be tried again by scrolling or by coming back to the fragment.
     */
    private fun fetchTransactions() {
        if (loading) return
        loading = true
        disposables.add(ApiClient.createApi()
                .getTransactions(items.size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = false }
                .subscribe({
                    this.totalCount = it.total_count
                    this.items.addAll(it.items)
                    mAdapter.setItems(items)
                    progressBarTransaction.visibility = View.GONE
                    // The empty message appears only when no item has been loaded at all.
                    if (items.isEmpty()) rlMessageTransaction.visibility = View.VISIBLE
                }, { ex ->
                    try {
                        // activity!! or the views may be gone by the time the error arrives; the
                        // catch logs that instead of crashing.
                        Snackbar.make(progressBarTransaction, getErrorMessage(this.activity!!, ex), Snackbar.LENGTH_LONG).show()
                        rlMessageTransaction.visibility = View.VISIBLE
                        progressBarTransaction.visibility = View.GONE
                    } catch (e: Exception) {
                        Log.e("my", "progressBarTransaction" + e.message)
                    }
                })
        )
    }

    override fun onDestroyView() {
        // Requests still on their way are cancelled with the views their answers would touch
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets onCreateOptionsMenu run so it can empty the menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item from the shared menu, so no options show while this fragment takes
        // part in menu creation.
        menu.clear()
    }
}
