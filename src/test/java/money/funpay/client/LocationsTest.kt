/*
 * Tests the location screens: picking a country and then a city from UserLocations and saving
 * them, and the city list's search filter with its empty state and dialog. Each picker is launched
 * with the intent that UserLocations started. Its answer is then handed back by hand with
 * receiveResult, because Robolectric only records started activities and does not run them.
 */
package money.funpay.client

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import money.funpay.client.adapter.LocationsAdapter
import money.funpay.client.model.Locations
import money.funpay.client.ui.activity.CityActivity
import money.funpay.client.ui.activity.ListCountryActivity
import money.funpay.client.ui.activity.MainActivity
import money.funpay.client.ui.activity.UserLocations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LocationsTest : AppTestBase() {

    /**
     * The tap goes to the row's rel_city view, not to the row itself.
     */
    private fun RecyclerView.clickRow(position: Int) = row(position).findViewById<View>(R.id.rel_city).performClick()

    /**
     * Lays out each row in turn to read its name, so every row is bound, not only the ones on
     * screen.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.row(it).findViewById<TextView>(R.id.tv_name).text.toString()
    }

    @Test
    fun choosesCountryAndCityAndSaves() {
        // Only a session token is saved. The country and city are chosen during the test.
        app.saveUser(money.funpay.client.model.Token().apply { token = "session-anna" })
        val locations = launchLeftWhileLoading(UserLocations::class.java)
        val country = locations.findViewById<TextView>(R.id.tvNameCountry)
        // The country name comes from the backend, so the test waits until it is shown.
        waitFor { country.text.isNotEmpty() }
        assertEquals("Россия", country.text.toString())

        locations.findViewById<View>(R.id.rlCountry).performClick()
        val started = nextStarted(ListCountryActivity::class.java)
        val countries = launch(ListCountryActivity::class.java, started)
        val countryList = countries.findViewById<RecyclerView>(R.id.recycListCountry)
        assertEquals(listOf("Россия", "Казахстан"), names(countryList))
        countryList.clickRow(1)
        assertEquals(Activity.RESULT_OK, shadowOf(countries).resultCode)
        // The result carries no data, so UserLocations must take the chosen country from somewhere
        // other than the result intent.
        shadowOf(locations).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals("Казахстан", country.text.toString())

        locations.findViewById<View>(R.id.rlCity).performClick()
        val cityIntent = nextStarted(CityActivity::class.java)
        val cities = launch(CityActivity::class.java, cityIntent)
        val cityList = cities.findViewById<RecyclerView>(R.id.recycListCity)
        assertEquals(listOf("Алматы", "Астана"), names(cityList))
        cityList.clickRow(0)
        // Picking a city finishes CityActivity at once.
        assertTrue(cities.isFinishing)
        shadowOf(locations).receiveResult(cityIntent, Activity.RESULT_OK, null)
        assertEquals("Алматы", locations.findViewById<TextView>(R.id.tvNameCity).text.toString())

        locations.findViewById<View>(R.id.btnSave).performClick()
        // Saving marks the user as authorized and stores the chosen country and city. Almaty has
        // id "3" in the backend data.
        assertTrue(app.isAuthorized())
        assertEquals("Казахстан", app.getCountry().name)
        assertEquals("3", app.getCity().id)
        val main = follow(MainActivity::class.java)
        // The toolbar shows the city name with one space on each side. Tapping it leads back to
        // UserLocations.
        assertEquals(" Алматы ", main.tvCityToolbar.text.toString())
        main.tvCityToolbar.performClick()
        nextStarted(UserLocations::class.java)
    }

    @Test
    fun citySearchShowsEmptyStateAndItsDialog() {
        val moscow = Locations("1", "Москва", Locations.Geometry(), false)
        val cities = arrayListOf(moscow, Locations("2", "Санкт-Петербург", Locations.Geometry(), false))
        app.saveTempCity(moscow)
        val intent = android.content.Intent(app, CityActivity::class.java).putExtra("city", cities)
        val city = launch(CityActivity::class.java, intent)
        val list = city.findViewById<RecyclerView>(R.id.recycListCity)
        // Launching with the saved temporary city marks that city as checked in the very list
        // passed in.
        assertTrue(cities[0].check)
        val adapter = list.adapter as LocationsAdapter
        adapter.filter.filter("санкт")
        // Filtering runs asynchronously, so the count is waited for. The lower-case "санкт"
        // matches "Санкт-Петербург", so the match ignores case.
        waitFor { adapter.itemCount == 1 }
        adapter.filter.filter("nowhere")
        waitFor { adapter.itemCount == 0 }
        // With no match, the message block shows and the list container is hidden.
        assertEquals(View.VISIBLE, city.findViewById<View>(R.id.rlMessage).visibility)
        assertEquals(View.GONE, city.findViewById<View>(R.id.nsContainer).visibility)
        city.findViewById<View>(R.id.btnShowDialogDelow).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // btnShowDialog stays disabled while the dialog is open and is enabled again once the
        // dialog is closed.
        assertFalse(city.findViewById<View>(R.id.btnShowDialog).isEnabled)
        dialog.findViewById<View>(R.id.tvClose).performClick()
        assertTrue(city.findViewById<View>(R.id.btnShowDialog).isEnabled)
        // Back to all cities, a tap checks only the one tapped
        adapter.filter.filter("")
        waitFor { adapter.itemCount == 2 }
        // A new list after the empty query is shown once
        adapter.updateLocations(cities)
        assertEquals(2, adapter.itemCount)
        list.clickRow(1)
        // Only the tapped city stays checked, and Moscow's earlier check is cleared. The tap also
        // stores that city as the temporary city.
        assertEquals(listOf(false, true), cities.map { it.check })
        assertEquals("Санкт-Петербург", app.getTempCity().name)
    }
}
