/*
 * Lists the countries passed in the intent as the Serializable "temp_country" list, and marks the
 * one whose name matches the app's temp country. Tapping a row saves that country as the temp
 * country and returns RESULT_OK. Without an intent or that extra, the activity finishes at once.
 */
package money.funpay.client.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_select_country.*

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.adapter.LocationsAdapter
import money.funpay.client.model.Locations

class ListCountryActivity : BaseActivity(), LocationsAdapter.OnLocationClickListener {
    /**
     * Taps are resolved by adapter position into this list, so it must be the same list the
     * adapter shows.
     */
    private var countries = ArrayList<Locations>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "country", "country")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        setCustomTitle(R.string.country)

        if (intent != null) {
            val passed = intent.getSerializableExtra("temp_country") as ArrayList<Locations>?
            if (passed != null) {
                // Mark the currently chosen country
                val current = passed.find {
                    it.name == FunPayApp().getTempCountry().name
                }

                // Only the first country with a matching name is marked. If none matches, no
                // country is marked.
                current?.check = true

                countries = passed
                val adapter = LocationsAdapter(this)
                adapter.updateLocations(passed)
                recycListCountry.adapter = adapter
                adapter.setOnLocationClickListener(this)
            } else {
                finish()
            }
        } else
            finish()
    }

    override fun onLocationSelected(position: Int) {
        // The tapped country becomes the temp country, which UserLocations shows and Save persists
        FunPayApp().saveTempCountry(countries[position])
        // The returned Intent carries no data, so callers read only the result code.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * An empty list needs no handling on this screen.
     */
    override fun onEmptyStateChanged(isEmpty: Boolean) {}
}
