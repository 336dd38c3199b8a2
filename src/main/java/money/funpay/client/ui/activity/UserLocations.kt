/*
 * Lets the user choose a country and then a city, then finishes sign-in. onCreate fetches a map
 * from country name to that country's locations, turns the keys into a country list and fills the
 * labels from any saved choice. Tapping the country or city row opens a picker screen with request
 * code 120 or 121. The pickers leave the pick in FunPayApp's temporary country and city, and
 * onActivityResult copies it into the labels. Save persists the temporary picks, marks the user
 * authorized and restarts the task at MainActivity.
 */
package money.funpay.client.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_user_locations.*
import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Locations

class UserLocations : BaseActivity(), View.OnClickListener {
    private val disposables = CompositeDisposable()
    /**
     * Filled only by the getCities response. While it is empty the country row does nothing, and
     * the city row looks up its list by the country label's text.
     */
    private var locationsByCountry: Map<String, ArrayList<Locations>> = emptyMap()
    /**
     * Holds one Locations per map key, in the map's iteration order, with the key used for both of
     * its first two fields. The whole list goes to the country picker.
     */
    private val countries: ArrayList<Locations> = ArrayList()

    override fun onClick(v: View) {
        // Every tap, Save included, is refused when there is no network, with a snackbar shown on
        // the tapped view.
        if (!isNetworkAvailable()) {
            Snackbar.make(v, getString(R.string.check_network), BaseTransientBottomBar.LENGTH_LONG).show()
            return
        }
        if (v.id == R.id.rlCountry && locationsByCountry.isNotEmpty()) {
            val intent = Intent(this, ListCountryActivity::class.java)
            intent.putExtra("temp_country", countries)
            startActivityForResult(intent, 120)

        }
        // The lookup key is the trimmed country label, so the label must match a map key exactly.
        // For example, a saved country that is not in the map leaves this row inert.
        if (v.id == R.id.rlCity && locationsByCountry[tvNameCountry.text.trim()] != null) {
            val intent = Intent(this, CityActivity::class.java)
            val city = ArrayList<Locations>()
            // The list is sorted by name and entries with a null name are dropped, so the picker
            // gets only named cities, in name order.
            for (locations in (locationsByCountry[tvNameCountry.text.trim()] as ArrayList<Locations>).sortedWith(compareBy { it.name })) {
                if (locations.name != null) {
                    city.add(locations)
                }
            }
            intent.putExtra("city", city)
            startActivityForResult(intent, 121)
        }
        if (v.id == R.id.btnSave) {
            FunPayApp.instance.persistTempCountry()
            FunPayApp.instance.persistTempCity()
            FunPayApp.instance.setAuthorized()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this screen and the ones before it, so
            // MainActivity becomes the root of the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picking a new country clears the city label and hides Save, so a city must be chosen
        // again before saving.
        if (requestCode == 120 && resultCode == RESULT_OK && FunPayApp.instance.getTempCountry().name.isNotEmpty()) {
            tvNameCountry.text = FunPayApp.instance.getTempCountry().name
            tvNameCity.text = ""
            btnSave.visibility = View.GONE
        }
        if (requestCode == 121 && resultCode == RESULT_OK && FunPayApp.instance.getTempCountry().name.isNotEmpty()) {
            tvNameCity.text = FunPayApp.instance.getTempCity().name
            btnSave.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_locations)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "user_locations", "user_locations")
        val mToolbar = findViewById<Toolbar>(R.id.toolbarUserLocations)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        mToolbar.setNavigationOnClickListener { finish() }
        rlCountry.setOnClickListener(this)
        rlCity.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        // The request runs on an io thread and its result is handled on the main thread, where
        // views may be touched. The disposable is kept so onDestroy can cancel it.
        disposables.add(ApiClient.createApi().getCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ map ->
                    locationsByCountry = map
                    for ((key) in map) {
                        countries.add(Locations(key, key, Locations.Geometry(), false))
                    }
                    // If the map is empty, first() throws NoSuchElementException inside this
                    // callback.
                    tvNameCountry.text = countries.first().name
                    val country = FunPayApp.instance.getCountry()
                    val city = FunPayApp.instance.getCity()
                    // No saved country yet: keep the first one as the temporary choice
                    if (country.name.isEmpty()) {
                        FunPayApp.instance.saveTempCountry(Locations("", countries.first().name, countries.first().geometry, true))
                    } else {
                        tvNameCountry.text = country.name
                    }
                    // A saved city shows Save at once, so the user can confirm without picking
                    // again.
                    if (city.name.isNotEmpty()) {
                        tvNameCity.text = city.name
                        btnSave.visibility = View.VISIBLE
                    }
                    progressBarUserLocations.visibility = View.GONE
                }, { throwable ->
                    progressBarUserLocations.visibility = View.GONE
                    // The message is anchored to the country row, and the progress bar is already
                    // hidden by the line above.
                    Snackbar.make(rlCountry, getErrorMessage(throwable), BaseTransientBottomBar.LENGTH_LONG).show()
                    Log.e("my", "error " + throwable.message)
                }))

    }

    override fun onDestroy() {
        // Disposing cancels a pending getCities request, so its callback never touches the views
        // of a destroyed activity.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onDestroy()
    }
}
