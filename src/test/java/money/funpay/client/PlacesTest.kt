/*
 * Drives the Places tab of MainActivity through Robolectric for a signed-in user and checks its
 * list, header, search and the intents that open the details screens. Three of the four tests
 * start from openPlaces, which signs in, opens the tab with a tab switch while the first page
 * loads, and waits for that page before returning the activity and its list. The city test skips
 * openPlaces: it stores a city expected to have no places and a cached code before launching
 * MainActivity.
 */
package money.funpay.client

import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import money.funpay.client.model.Category
import money.funpay.client.model.Locations
import money.funpay.client.ui.activity.DetailsActivity
import money.funpay.client.ui.activity.DetailsCategoryActivity
import money.funpay.client.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PlacesTest : AppTestBase() {

    /**
     * Returns the text of the TextView with this id in the row at position as a String, so
     * assertEquals compares it with string literals.
     */
    private fun RecyclerView.text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    private fun openPlaces(): Pair<MainActivity, RecyclerView> {
        signInAnna()
        // The tab left and shown again while its first page is on its way
        val main = mainPickingTabsWhileLoading(1, 0)
        val list = main.findViewById<RecyclerView>(R.id.recycListPlaces)
        // 21 rows are the header row at position 0, which holds the category list, plus the first
        // 20 places; every caller relies on this count before it scrolls, searches or taps.
        waitFor { list.adapter?.itemCount == 21 }
        return main to list
    }

    @Test
    fun placesTabShowsPromoHeaderAndPagesOnScroll() {
        val (main, list) = openPlaces()
        // Scrolling far past the end loads the next page: 26 rows are the header plus 25 places.
        list.scrollBy(0, 100000)
        waitFor { list.adapter!!.itemCount == 26 }
        val promo = main.findViewById<TextView>(R.id.tvPromocode)
        // The code is waited for because it arrives after the list. app.getCode must give the same
        // value, so showing it also stores it.
        waitFor { promo.text.isNotEmpty() }
        assertEquals("1234 5678", promo.text.toString())
        assertEquals("1234 5678", app.getCode())
        // Tapping the code opens a dialog, and its tvSignOut view is expected to close it.
        promo.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tvSignOut).performClick()
        assertFalse(dialog.isShowing)

        // The header row's nested list holds 14 categories.
        assertEquals(14, list.row(0).findViewById<RecyclerView>(R.id.recycCategory).adapter!!.itemCount)
        // Whole rates print without ".0"
        assertEquals("Cafe Luna", list.text(1, R.id.tvNamePlaces))
        // Place rows start at position 1 because position 0 is the header.
        assertEquals("1 like = 0.5 ₽", list.text(1, R.id.tvExchangePlaces))
        assertEquals("1 like = 1 ₽", list.text(2, R.id.tvExchangePlaces))

        // Tapping the place in row 2 starts DetailsActivity with id 102 as a long extra. If the
        // extra were missing it would read as the default 0 and the check would fail.
        list.row(2).performClick()
        val details = follow(DetailsActivity::class.java)
        assertEquals(102L, details.intent.getLongExtra("id", 0))
        val info = details.findViewById<RecyclerView>(R.id.recycInfo)
        // The details list has no adapter until the place has loaded, so the test waits for one.
        waitFor { info.adapter != null }
        assertEquals("1 like = 1 ₽", info.text(0, R.id.tvExchangeDetails))
    }

    @Test
    fun cityWithoutPlacesShowsMessageAndCachedCode() {
        signInAnna()
        // Saved before launch so that MainActivity opens on this city and not on Anna's usual one.
        app.saveCity(Locations("4", "Астана", Locations.Geometry(), true))
        app.saveCode("9999 0000")
        val main = launch(MainActivity::class.java)
        val message = main.findViewById<View>(R.id.rlMessagePlaces)
        waitFor { message.visibility == View.VISIBLE }
        // One row is left when the city has no places, while rlMessagePlaces is shown.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recycListPlaces).adapter!!.itemCount)
        // The code saved with saveCode before launch is what tvPromocode is expected to show.
        assertEquals("9999 0000", main.findViewById<TextView>(R.id.tvPromocode).text.toString())
    }

    @Test
    fun searchFromToolbarFiltersPlaces() {
        val (main, list) = openPlaces()
        // The search action makes searchBoolBar visible, and its menu holds the SearchView.
        shadowOf(main).clickMenuItem(R.id.action_search)
        val bar = main.findViewById<Toolbar>(R.id.searchBoolBar)
        assertEquals(View.VISIBLE, bar.visibility)
        val search = bar.menu.findItem(R.id.action_filter_search).actionView as SearchView
        // The query has upper case and a trailing space, yet four places match, so matching
        // ignores case and the outer spaces. Passing false submits nothing, so the filter follows
        // the typed text alone.
        search.setQuery("CAFE ", false)
        waitFor { list.adapter!!.itemCount == 4 }
        // With itemCount 4 and names from position 0, the search results carry no header row.
        assertEquals(listOf("Cafe Luna", "Cafe Sol", "Cafe Nord", "Cafe Mia"), (0..3).map { list.text(it, R.id.tvNamePlaces) })
    }

    @Test
    fun categoryFromHeaderListsItsPlaces() {
        val (_, list) = openPlaces()
        val categories = list.row(0).findViewById<RecyclerView>(R.id.recycCategory)
        // Tapping the first category in the header starts DetailsCategoryActivity with a Category
        // parcel. nextStarted returns that intent so the test can launch the screen from it.
        categories.row(0).findViewById<View>(R.id.rlCategory).performClick()
        val started = nextStarted(DetailsCategoryActivity::class.java)
        assertEquals("cafe", started.getParcelableExtra<Category>("category")!!.type)
        // Launching from the started intent hands the screen the same category extra.
        val category = launchLeftWhileLoading(DetailsCategoryActivity::class.java, started)
        val places = category.findViewById<RecyclerView>(R.id.recyclerCategory)
        // 8 cafe places are expected. Position 7 is the eighth and last row, so this list starts
        // with places, not with a header.
        waitFor { places.adapter!!.itemCount == 8 }
        // The title is the localized string for type cafe.
        assertEquals(category.getString(R.string.category_cafe),
            category.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title.toString())
        assertEquals("Пекарня Хлеб", places.text(7, R.id.tvNamePlaces))
    }
}
