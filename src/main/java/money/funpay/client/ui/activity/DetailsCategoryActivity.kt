/*
 * Shows one category, passed in the intent as a Parcelable "category", in a collapsing toolbar and
 * loads its places page by page. Each fetch sends the current city id, the category type, and the
 * number of places loaded so far as the offset. The places field collects every page, so the
 * offset grows as the list grows. The first page is requested in onCreate, and
 * EndlessScrollListener requests the later pages. All subscriptions go into disposables, which
 * onDestroy cancels.
 */
package money.funpay.client.ui.activity

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.View

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_details_category.*

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.adapter.PlacesAdapter
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Category
import money.funpay.client.model.Places
import money.funpay.client.model.PlacesLocation
import money.funpay.client.ui.view.EndlessScrollListener

class DetailsCategoryActivity : BaseActivity(), PlacesAdapter.OnPlaceClickListener {
    /**
     * All places loaded so far. Its size is the offset sent with the next page request.
     */
    private var places = ArrayList<Places>()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_category)
        FirebaseAnalytics.getInstance(this)
                .setCurrentScreen(this, "details_category", "details_category")
        setSupportActionBar(toolbarCategory)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // The caller must put a "category" extra, because its fields are read below without a null
        // check.
        val category = intent.getParcelableExtra<Category>("category")

        // category.name is a string resource id, as the getString call for the toolbar title
        // shows.
        tvNameCategory.setText(category.name)
        tvDecsCategory.setText(category.description)

        Glide.with(this).load(category.imageDrawable).into(imageCategory)

        val adapter = PlacesAdapter(this)

        val manager = LinearLayoutManager(this)
        recyclerCategory.setLayoutManager(manager)
        // Removes old scroll listeners before one endless listener is added, so one scroll does
        // not trigger several loads.
        recyclerCategory.clearOnScrollListeners()
        recyclerCategory.setAdapter(adapter)

        // The first page is requested with offset 0 because places is still empty here.
        fetchCategoryPlaces(category, adapter)
        // Load the next page when the list is scrolled to its end
        recyclerCategory.addOnScrollListener(EndlessScrollListener({ fetchCategoryPlaces(category, adapter) }, manager))

        toolbar_layout.setTitle(getString(category.name))
        toolbar_layout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
        toolbar_layout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar)

        val typeface = Typeface.createFromAsset(assets, "montserrat_bold.ttf")
        toolbar_layout.setCollapsedTitleTypeface(typeface)
        toolbar_layout.setExpandedTitleTypeface(typeface)

        val res = resources
        val conf = res.configuration
        // In right-to-left layouts, the collapsed title is aligned to the end edge.
        if (conf.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            toolbar_layout.setCollapsedTitleGravity(Gravity.END)
        }
    }

    private fun fetchCategoryPlaces(category: Category, adapter: PlacesAdapter) {
        // Example: after a first page of 20 places, the next call sends offset 20.
        disposables.add(ApiClient.createApi().getCategoryInstitutions(FunPayApp.instance.getCity().id, category.type, places.size)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<PlacesLocation> {
                    override fun accept(list: PlacesLocation) {
                        progressBarCategory.visibility = View.GONE
                        // The adapter first gets only the new page, then the full list. The last
                        // setPlaces wins, so the screen shows every loaded place.
                        adapter.setPlaces(list.places!!)
                        places.addAll(list.places!!)
                        val newPlaces = ArrayList<Places>()
                        // The adapter gets a new list holding a copy of the places, not the places
                        // field itself.
                        newPlaces.addAll(places)
                        adapter.setPlaces(newPlaces)

                        // Nothing to show: stop the app bar from being dragged
                        if (places.isEmpty()) {
                            // Dragging is turned off only when no place has been loaded at all, not
                            // for an empty page past the end of a list. It is skipped when the app
                            // bar has no layout params.
                            if (app_bar.getLayoutParams() != null) {
                                // The app bar's behavior is replaced with a new Behavior whose
                                // drag callback always refuses.
                                val params = app_bar.getLayoutParams() as CoordinatorLayout.LayoutParams
                                val behavior = AppBarLayout.Behavior()
                                behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                                    override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                                        return false
                                    }
                                })
                                params.setBehavior(behavior)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        // Failures in the view calls are logged here instead of escaping from the
                        // error handler.
                        try {
                            progressBarCategory.visibility = View.GONE
                            Snackbar.make(progressBarCategory, getErrorMessage(throwable!!), Snackbar.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            Log.e("my", "Error " + e.message)
                        }

                    }
                }))
    }

    /**
     * Disposing stops any page request still running, so its callbacks do not run after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed)
            disposables.dispose()

        super.onDestroy()
    }
}
