/*
 * Shows a paged list of places for the stored city, with a search over it and the user's
 * promotional code above it. Pages come from loadPlaces, which uses the count of places already
 * held as the offset, appends each answer to places and gives the adapter a fresh copy. The
 * end-of-list scroll listener and each moment the page becomes visible both call it, and the
 * loading flag keeps one page request in flight. searchPlaces replaces what the adapter shows with
 * a single answer but leaves places alone. Every request goes into disposables, which is cleared
 * when the view or the fragment is destroyed.
 */
package money.funpay.client.ui.errors

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_places.*

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.adapter.PlacesAdapter
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Places
import money.funpay.client.ui.view.EndlessScrollListener

class PlacesFragment : ErrorFragment(), PlacesAdapter.OnPlaceClickListener {


    private lateinit var adapter: PlacesAdapter

    /**
     * every page loaded so far, in order; its size is the offset of the next page request, so it
     * must only grow by appended answers
     */
    private var places = ArrayList<Places>()

    private var totalCount = 0

    /**
     * holds the running requests so they can be cancelled together; clear leaves it usable for
     * later requests
     */
    private val disposables = CompositeDisposable()

    // A page request is on its way: another one would ask for the same offset
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        FirebaseAnalytics.getInstance(activity!!).setCurrentScreen(activity!!, "place", "place")
        return inflater.inflate(R.layout.fragment_places, container, false)
    }

    @SuppressLint("InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        adapter = PlacesAdapter(activity!!)
        adapter.setClickListener(this)

        recycListPlaces.adapter = adapter

        val linearLayoutManager = LinearLayoutManager(context)
        recycListPlaces.layoutManager = linearLayoutManager

        // keeps a single scroll listener on the list, so reaching its end starts one load
        recycListPlaces.clearOnScrollListeners()

        // loads the next page when the list is scrolled to its end
        recycListPlaces.addOnScrollListener(EndlessScrollListener({loadPlaces("")}, linearLayoutManager))

        tvPromocode.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(activity!!, R.style.AlertDialogCustom)
            val dialogView = activity!!.layoutInflater.inflate(R.layout.dialog_exit, null)
            // back or an outside touch cannot cancel the dialog, so the button wired below is the
            // way to close it
            dialogBuilder.setView(dialogView).setCancelable(false)


            val text = dialogView.findViewById<TextView>(R.id.tv_wrap_show_promo)
            text.text = getString(R.string.your_promotional_code)

            val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
            tvMessage.text = getString(R.string.your_promotional_code_message)

            val okButton = dialogView.findViewById<TextView>(R.id.tvSignOut)
            okButton.text = getString(R.string.your_promotional_code_ok)

            val dialog: Dialog = dialogBuilder.create()
            dialog.show()

            dialogView.findViewById<TextView>(R.id.tvSignOut).setOnClickListener{
                dialog.dismiss()
            }
        }
        // the code is fetched only when none is stored; the stored form already has its space, so
        // it is shown unchanged
        if(FunPayApp.instance.getCode().isEmpty()) {
            disposables.add(ApiClient.createApi().getUserinfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // shows the code split after its first four characters
                    val generatedCode = it.code.substring(0,4) + " " + it.code.substring(4 , it.code.length)
                    tvPromocode.text = generatedCode
                    // the spaced form is what gets saved, e.g. ABCD1234 is saved and shown as ABCD
                    // 1234
                    FunPayApp.instance.saveCode(generatedCode)
                }, {
                    // the fragment may be detached when the answer arrives, in which case
                    // activity!! throws and the error is only logged
                    try {
                        Snackbar.make(progressBarPlaces, getErrorMessage(activity!!, it), Snackbar.LENGTH_LONG).show()
                    } catch (ex: Exception) {
                        Log.e("my", "Error " + ex.message)
                    }
                }
                ))
        }
        else {
            tvPromocode.text = FunPayApp.instance.getCode()
        }

    }


    /**
     * appends the next page; the query goes with each page request, and a call made while a page
     * is loading is ignored
     */
    private fun loadPlaces(query: String) {
        if (loading) return
        loading = true

        // the offset is places.size, e.g. with 20 places held the request asks from position 20;
        // doFinally clears loading on success, error or disposal, so a cancelled request does not
        // block later loads
        disposables.add(ApiClient.createApi().getPlace(FunPayApp.instance.getCity().id, places.size, query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = false }
            .subscribe(Consumer {
                recycListPlaces.visibility = View.VISIBLE
                rlMessagePlaces.visibility = View.GONE
                totalCount = it.total_count
                places.addAll(it.places!!)
                // the adapter gets a new list each time: an entry made with Places(true) first,
                // then every place held, so with 40 loaded it shows 41 items
                val newList = ArrayList<Places>()
                newList.add(Places(true))
                newList.addAll(places)
                adapter.setPlaces(newList)
                progressBarPlaces.visibility = View.GONE

                // an empty answer with nothing held before shows the message view
                if (places.isEmpty()) {
                    rlMessagePlaces.visibility = View.VISIBLE
                }
            }, Consumer {
                try {
                    Snackbar.make(progressBarPlaces, getErrorMessage(activity!!, it), Snackbar.LENGTH_LONG).show()
                    rlMessagePlaces.visibility  = View.VISIBLE
                    progressBarPlaces.visibility = View.GONE
                    recycListPlaces.visibility  = View.GONE
                } catch (ex: Exception) {
                    Log.e("my", "Error " + ex.message)
                }
            }))

    }




    fun searchPlaces( query: String) {
        if (query.trim().isEmpty()) {
            loadPlaces("")
        }
        else {
            // cancels any page load or earlier search still running, so an older answer cannot
            // overwrite this one; a cancelled page load resets loading through its doFinally
            if(!disposables.isDisposed){
                disposables.clear()
            }
            disposables.add(ApiClient.createApi().searchPlaces(FunPayApp.instance.getCity().id, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400L, TimeUnit.MILLISECONDS)
                .subscribe(Consumer {
                    recycListPlaces.visibility  = View.VISIBLE
                    // search results replace the adapter's list without the Places(true) entry and
                    // without touching places, so the next page load still uses the paged offset
                    // and redraws the whole accumulated list
                    adapter.setPlaces(it.places!!)
                    progressBarPlaces.visibility  = View.GONE
                    if (it.places!!.isEmpty()) {
                        rlMessagePlaces.visibility  = View.VISIBLE
                    } else {
                        rlMessagePlaces.visibility   = View.GONE
                    }
                }, Consumer {
                    try {
                        Snackbar.make(progressBarPlaces, getErrorMessage(activity!!, it), Snackbar.LENGTH_LONG).show()
                        rlMessagePlaces.visibility  = View.VISIBLE
                        progressBarPlaces.visibility = View.GONE
                        recycListPlaces.visibility  = View.GONE
                    } catch (ex: Exception) {
                        Log.e("my", "Error " + ex.message)
                    }
                }))
        }

    }

    override fun onDestroy() {
        if(!disposables.isDisposed){
            disposables.clear()
        }
        super.onDestroy()
    }

    /**
     * each time the page becomes visible, another page is requested from places.size onward,
     * unless one is already loading
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            loadPlaces("")
        }
    }

    override fun onDestroyView() {
        // The pager may destroy this page's view long before the fragment: requests still on
        // their way are cancelled with the views their answers would touch
        disposables.clear()
        super.onDestroyView()
    }

}
