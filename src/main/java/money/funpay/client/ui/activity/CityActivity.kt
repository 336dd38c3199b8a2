/*
 * Screen for choosing a city from a list passed in by the caller. onCreate marks the current city
 * in that list and hands the list to LocationsAdapter. The search field in the menu filters the
 * adapter, and the adapter's callbacks either switch between the list and an empty message or
 * finish the screen with RESULT_OK. Either dialog button opens an informational dialog.
 */
package money.funpay.client.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_city.*
import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.adapter.LocationsAdapter
import money.funpay.client.model.Locations

class CityActivity : BaseActivity(), View.OnClickListener, LocationsAdapter.OnLocationClickListener {

    /**
     * Created in onCreate, which runs before the menu and adapter callbacks that dereference it
     * with !!.
     */
    private var adapter: LocationsAdapter? = null
    /**
     * Assigned in onClick before the dialog is shown, so the close handler that cancels it only
     * runs once it is set.
     */
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "city", "city")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        setCustomTitle(R.string.city)

        adapter = LocationsAdapter(this)
        adapter!!.setOnLocationClickListener(this)
        btnShowDialog.setOnClickListener(this@CityActivity)
        btnShowDialogDelow.setOnClickListener(this@CityActivity)
        recycListCity.isNestedScrollingEnabled = false

        if (intent != null) {
            try {
                // A missing extra makes this non-null assignment throw, and the catch logs it,
                // leaving the list with no adapter. Only the first city whose name equals the temp
                // city's name gets check set; with no match, none is marked.
                val cities: ArrayList<Locations> = intent.getParcelableArrayListExtra("city")
                cities.find {
                    FunPayApp().getTempCity().name == it.name
                }?.check = true
                btnShowDialog.visibility = View.VISIBLE
                adapter!!.updateLocations(cities)
                recycListCity.adapter = adapter
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }
        }
    }

    override fun onEmptyStateChanged(isEmpty: Boolean) {
        // Exactly one of the list container and the message is visible, and the lower dialog
        // button appears only together with the message.
        nsContainer.visibility = if (isEmpty) View.GONE else View.VISIBLE
        rlMessage.visibility = if (isEmpty) View.VISIBLE else View.GONE
        btnShowDialogDelow.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_search_city, menu)
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = searchItem.actionView as SearchView
            searchView.queryHint = getString(R.string.search)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    // False lets SearchView handle submit itself; filtering already happens as the
                    // text changes.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // The query is trimmed and lowercased, so "  Ab " filters on "ab".
                    adapter!!.filter.filter(newText.trim().toLowerCase())
                    return true
                }
            })
        } catch (ex: Exception) {
            Log.e("my", "error " + ex.message)
            Crashlytics.logException(ex)
        }

        // True keeps the menu shown even if inflation or the search setup failed.
        return true
    }

    override fun onLocationSelected(position: Int) {
        // The result Intent carries no extras, so the caller only learns that a selection was
        // made.
        setResult(RESULT_OK, Intent())
        finish()
    }

    @SuppressLint("InflateParams")
    override fun onClick(v: View?) {
        // Disabling the button stops repeated taps from stacking dialogs; the close text and the
        // cancel listener both enable it again.
        btnShowDialog.isEnabled = false
        val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_city, null)
        viewInflated.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            btnShowDialog.isEnabled = true
            dialog.cancel()
        }
        builder.setView(viewInflated)
        dialog = builder.create()
        dialog.setOnCancelListener { btnShowDialog.isEnabled = true }
        dialog.show()
    }
}
