/*
 * Tests the map screen for a user signed in with Moscow as the city and Russia as the country,
 * with and without a device location. openMap launches MapsActivity and waits for the GoogleMap it
 * was handed. The tests count the markers, and a place marker opens a bottom sheet that leads to
 * DetailsActivity. The second test follows a denied permission and a declined settings request,
 * and checks that the camera bounds come from the city's area.
 */
package money.funpay.client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import money.funpay.client.model.Locations
import money.funpay.client.ui.activity.DetailsActivity
import money.funpay.client.ui.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MapsTest : AppTestBase() {
    private lateinit var maps: MapsActivity
    /**
     * Robolectric's LocationManager shadow, looked up again on each read.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun annaInRussia() {
        signInAnna()
        // The country is saved as temporary and then made persistent, so it is stored before any
        // screen opens.
        app.saveTempCountry(Locations("Россия", "Россия", Locations.Geometry(), false))
        app.persistTempCountry()
    }

    /** Opens the map screen: the map the activity was handed. */
    private fun openMap(): GoogleMap {
        maps = launch(MapsActivity::class.java)
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitFor { map != null }
        return map!!
    }

    /** Lets the bottom sheet's slide run to its end. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The device's own position is the marker tagged "me".
     */
    private fun hasMe(map: GoogleMap) = map.markers.any { it.tag == "me" }

    @Test
    fun nearbyPlacesOnMapAndTheirBottomSheet() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 55.775; longitude = 37.578 })
        val map = openMap()
        // 26 markers, with the own marker present. The test without a location expects 25 and no
        // own marker.
        waitFor { map.markers.size == 26 }
        assertTrue(hasMe(map))

        val sheet = maps.findViewById<View>(R.id.bottom_sheet)
        val behavior = BottomSheetBehavior.from(sheet)
        // The own marker does not consume its click. The marker tagged 0 does, and it fills and
        // expands the sheet.
        assertFalse(map.clickMarker(map.markers.first { it.tag == "me" }))
        assertTrue(map.clickMarker(map.markers.first { it.tag == 0 }))
        settle()
        assertEquals("Кофейня Юг", maps.findViewById<TextView>(R.id.tvNameBotSheet).text.toString())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        sheet.performClick()
        // Tapping the sheet opens the details of the place it shows, id 104.
        assertEquals(104L, nextStarted(DetailsActivity::class.java).getLongExtra("id", 0))
        // A tap elsewhere on the map hides the sheet.
        map.clickMap(LatLng(55.7, 37.6))
        settle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.state)
    }

    @Test
    fun withoutLocationTheWholeCityIsShown() {
        var map = whileLoading { openMap() }
        // Without the permission the activity asks for it with request code 1. Denying it leaves
        // the map without an own marker.
        assertEquals(1, shadowOf(maps).lastRequestedPermission.requestCode)
        maps.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { map.markers.size == 25 }
        assertFalse(hasMe(map))
        // Waits until the city's geometry has been fetched and stored.
        waitFor { app.getCity().geometry.location.lat != 0.0 }
        // The map was ready before the city's area came: it moves to that area once it has it
        assertEquals(LatLng(55.6058, 37.3773), map.cameraUpdate.bounds?.southwest)

        // Moscow's area now stored; permission given but both providers off: settings asked for, declined
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        // Opened again, the map starts at the stored area at once.
        map = openMap()
        val area = map.cameraUpdate.bounds
        assertEquals(LatLng(55.6058, 37.3773), area.southwest)
        assertEquals(LatLng(55.9058, 37.8573), area.northeast)
        waitFor { shadowOf(maps).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(maps).nextStartedActivityForResult
        // With both providers off, the activity asks for the location settings with request code
        // 2. Cancelling falls back to the city's places without an own marker.
        assertEquals(2, asked.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.action)
        shadowOf(maps).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        waitFor { map.markers.size == 25 }
        assertFalse(hasMe(map))
    }
}
