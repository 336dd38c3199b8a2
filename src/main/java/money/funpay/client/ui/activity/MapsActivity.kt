/*
 * Shows a map of the chosen city with a marker for each place, the user's own position and
 * accuracy circle, and a bottom sheet with the details of a tapped place. onCreate asks for the
 * map, checks the location permission and reloads city data when the saved city has no
 * coordinates. The permission and settings outcome either starts LocationHelper, whose callbacks
 * choose between a nearby-places request and an all-city request, or falls back to the all-city
 * request directly. Loaded places become placePoints, whose list positions are stored as marker
 * tags so that a marker click can find its place again. Once the map has loaded, it builds an
 * invisible city rectangle and fits the camera to it or to the user plus nearby places. Network
 * subscriptions and location updates are released in onDestroy.
 */
package money.funpay.client.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.PolyUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_maps.*

import money.funpay.client.FunPayApp
import money.funpay.client.LocationHelper
import money.funpay.client.R
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Locations
import money.funpay.client.model.PlacePoint

import java.util.ArrayList

/**
 * Acts as its own marker-click, map-ready and LocationHelper callback, so all map and location
 * events arrive in this one instance on the main thread.
 */
class MapsActivity : BaseActivity(), GoogleMap.OnMarkerClickListener, OnMapReadyCallback, LocationHelper.LocationCallbacks {

    /**
     * Set only in onMapReady; loadCities checks isInitialized before reusing it.
     */
    private lateinit var map: GoogleMap

    private lateinit var sheetBehavior: BottomSheetBehavior<View>

    /**
     * Null until the first fix arrives; fitCamera and isUserInCity dereference it only after a
     * non-null check in the map-loaded callback.
     */
    private var currentLocation: Location? = null
    private var myMarker: Marker? = null
    /**
     * Always created together with myMarker in drawMyLocation, which is why clearMyLocation
     * removes it only when myMarker is non-null.
     */
    private lateinit var myAccuracy: Circle


    private lateinit var locationProvider: LocationHelper

    /**
     * Id of the place last shown in the bottom sheet, passed as the "id" extra when the sheet is
     * tapped.
     */
    private var selectedPlaceId: Long = 0

    /**
     * Invisible rectangle of the city viewport, created when the map finishes loading and used
     * both for the inside-city test and for the fallback camera bounds.
     */
    private var cityPolygon: Polygon? = null

    /**
     * Read by onMapReady, so it must be assigned in onCreate before the map callback can use it.
     */
    private lateinit var selectedCity: Locations
    private val disposables = CompositeDisposable()

    /**
     * Точки заведений для отображения на карте. Список опеределяется на основе координат телефона
     * или центра города
     */
    private var placePoints: List<PlacePoint> = ArrayList()

    /**
     * A non-null first fix requests places sorted around the user; a null fix requests every place
     * of the city instead, so the map still gets markers without a position.
     */
    override fun onLocationFound(location: Location?) {
        if (location != null) {
            currentLocation = location
            drawMyLocation(location)

            loadNearbyPlacePoints(location, selectedCity)
        } else {
            loadPlacePoints(selectedCity)
        }
    }

    /**
     * Later fixes only move the user's marker and circle; the place list is not reloaded here.
     */
    override fun onLocationChanged(location: Location) {
        currentLocation = location
        //Очищаем старый местер и его точность
        clearMyLocation()
        drawMyLocation(location)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady; map must not be used before that callback.
        mapFragment.getMapAsync(this)

        setSupportActionBar(map_toolbar)
        supportActionBar!!.setTitle("")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        locationProvider = LocationHelper(this, this)
        // Either starts location updates now or waits for onRequestPermissionsResult with request
        // code 1.
        checkLocationPermission()

        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        // The sheet starts hidden and is expanded only by showPlaceDetails.
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottom_sheet.setOnClickListener {
            //Open place details
            val intent = Intent(this@MapsActivity, DetailsActivity::class.java)
            intent.putExtra("id", selectedPlaceId)
            startActivity(intent)
        }

        selectedCity = FunPayApp.instance.getCity()
        // Runs after selectedCity is set, because it compares against that city's id and
        // coordinates.
        loadCities()
    }


    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        // The padding is in pixels and also shrinks the area that newLatLngBounds fits in
        // fitCamera, which is why that call passes zero extra padding.
        map.setPadding(50, 100, 100, 30)
        map.uiSettings.setMapToolbarEnabled(false)
        map.uiSettings.setCompassEnabled(false)
        //Moving camera to center
        val latLng = LatLng(
                selectedCity.geometry.location.lat,
                selectedCity.geometry.location.lng)

        // Zoom 14 is only the first view; the map-loaded callback replaces it with fitted bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))

        //Hide the bottom sheet
        map.setOnMapClickListener(GoogleMap.OnMapClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        })

        map.setOnMarkerClickListener(this)
        //Draw the city bounds and fit the camera
        map.setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback {
            cityPolygon = createCityPolygon(selectedCity)
            if (currentLocation == null) {
                fitCamera(false)
            } else {
                // The user-plus-places view is used only when the user is inside the city
                // rectangle; otherwise the whole city is shown.
                fitCamera(isUserInCity())
            }
        })
    }

    /**
     * Returning false for the user's own marker lets the map apply its default click handling; any
     * other marker is treated as a place and the event is consumed.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker?.tag == "me") {
            return false
        }
        // The tag is the marker's position in placePoints, set in addPlaceMarkers.
        val index = marker?.tag as Int
        showPlaceDetails(index)
        return true
    }

    /**
     * Наполняем BottomSheet инфой о месте
     */
    private fun showPlaceDetails(index: Int) {
        val placePoint = placePoints[index]
        selectedPlaceId = placePoint.id
        //Chosen Point
        tvCategoryBotSheet.text = placePoint.type_name
        tvNameBotSheet.text = placePoint.name
        tvAddressBotSheet.text = placePoint.address

        // phone is a list; an empty list hides the phone row, and the map row is then shown only
        // if the address has text.
        if (placePoint.phone.isEmpty()) {
            tvPhoneBotSheet.text = ""
            tvPhoneBotSheet.visibility = View.GONE

            if (placePoint.address.trim().isEmpty() && placePoint.phone.isEmpty()) {
                viewMap.visibility = View.GONE
            } else {
                viewMap.visibility = View.VISIBLE
            }
        } else {

            // Only the first number is shown, with spaces around the area-code brackets removed,
            // e.g. "+7 (495) 123" becomes "+7(495)123".
            tvPhoneBotSheet.text = placePoint.phone[0]
                    .trim()
                    .replace(" (", "(")
                    .replace(") ", ")")

            // A number that is only whitespace still hides the row.
            if (tvPhoneBotSheet.text.toString().trim().isEmpty()) {
                tvPhoneBotSheet.visibility = View.GONE
            } else {
                tvPhoneBotSheet.visibility = View.VISIBLE
            }
        }

        tvLikesBotSheet.text = placePoint.balance.toString()
        // INVISIBLE keeps the layout space of the likes view, so the other sheet views do not
        // shift when the balance is zero.
        if (placePoint.balance == 0) {
            tvLikesBotSheet.visibility = View.INVISIBLE
        } else {
            tvLikesBotSheet.visibility = View.VISIBLE
        }

        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * A latitude of exactly 0.0 is taken to mean the saved city has no geometry yet; any other
     * value skips the request.
     */
    private fun loadCities() {
        if (selectedCity.geometry.location.lat != 0.0) {
            return
        }

        disposables.add(ApiClient.createApi().getCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Map<String, ArrayList<Locations>>> { map ->
                    val cities = map.getValue(FunPayApp.instance.getCountry().name)
                    val filteredCities = cities.filter { locations ->
                        locations.id == selectedCity.id
                    }
                    selectedCity = filteredCities[0]
                    // Saving the full city means the next launch passes the latitude check and
                    // skips this request.
                    FunPayApp.instance.saveCity(selectedCity)
                    // A map that became ready before the city's area came is set up again for it
                    if (this::map.isInitialized) onMapReady(this.map)
                }, Consumer<Throwable> { e ->
                    showError(e)
                }))
    }

    /**
     * Corners are added as NE, SE, SW, NW, where SE takes the south latitude with the east
     * longitude and NW the north latitude with the west longitude, giving a closed rectangle. It
     * is kept invisible because it serves only for containment and bounds.
     */
    private fun createCityPolygon(city: Locations): Polygon {
        val polygonOpts = PolygonOptions()
        polygonOpts.add(LatLng(city.geometry.viewport.northeast.lat,
                city.geometry.viewport.northeast.lng))
        polygonOpts.add(LatLng(city.geometry.viewport.southwest.lat,
                city.geometry.viewport.northeast.lng))
        polygonOpts.add(LatLng(city.geometry.viewport.southwest.lat,
                city.geometry.viewport.southwest.lng))
        polygonOpts.add(LatLng(city.geometry.viewport.northeast.lat,
                city.geometry.viewport.southwest.lng))
        polygonOpts.visible(false)

        return map.addPolygon(polygonOpts)
    }

    /**
     * Подгружаем все места из города по отображаемому городу
     */
    private fun loadPlacePoints(city: Locations) {
        // Fallback used when there is no location, the permission is denied or the settings dialog
        // is cancelled.
        disposables.add(ApiClient.createApi()
                .getPlacePoints(city.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<PlacePoint>> { list ->
                    placePoints = list
                    addPlaceMarkers()
                }, Consumer<Throwable> { e ->
                    showError(e)
                }))
    }

    /**
     * Sends the user's coordinates with the city id; fitCamera takes the first entries of this
     * list as the nearest places.
     */
    private fun loadNearbyPlacePoints(location: Location, city: Locations) {
        disposables.add(ApiClient.createApi()
                .getPlacePointsWithMe(city.id, location.latitude, location.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<PlacePoint>> { list ->
                    placePoints = list
                    addPlaceMarkers()
                }, Consumer<Throwable> { e ->
                    showError(e)
                }))
    }

    /**
     * Учитывается сколько точек найдено и исходя из этого вычисляется зум
     */
    private fun fitCamera(isUserInCity: Boolean) {
        // Needs currentLocation non-null, which the caller ensures before passing true.
        if (isUserInCity && placePoints.isNotEmpty()) {
            // The loop below is inclusive, so this value is the last index: 1 place gives 0 and
            // one place, 2 places give 1 and two places, 5 places give 2 and three places.
            val allowedPlacesAmount: Int = if (placePoints.size <= 2) {
                placePoints.size - 1
            } else {
                2
            }

            //составляем маршрут из своего местоположения и трёх первых заведений
            val polyBounds = PolygonOptions()
            polyBounds.add(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))

            //собираем последовательность из координат ближайших мест
            for (i in 0..allowedPlacesAmount) {
                polyBounds.add(LatLng(placePoints[i].lat, placePoints[i].lng))
            }

            // The invisible polygon is added only to read back its points for the bounds.
            val boundsPolygon = map.addPolygon(polyBounds.visible(false))
            val boundsToShow = buildBounds(boundsPolygon.points)
            val cu = CameraUpdateFactory.newLatLngBounds(boundsToShow, 0)
            map.animateCamera(cu)
        } else {
            // Relies on cityPolygon having been created just before in the map-loaded callback.
            val boundsToShow = buildBounds(cityPolygon!!.points)
            val cu = CameraUpdateFactory.newLatLngBounds(boundsToShow, 0)
            map.animateCamera(cu)
        }
    }

    /**
     * With geodesic false, the rectangle's edges are treated as straight lines on the map
     * projection rather than great circles.
     */
    private fun isUserInCity(): Boolean {
        //Проверка на местоположения в пределах города
        return PolyUtil.containsLocation(
                LatLng(
                        currentLocation!!.latitude,
                        currentLocation!!.longitude),
                cityPolygon?.points,
                false)
    }

    /**
     * Выстраиваем рамку по точкам
     */
    private fun buildBounds(points: List<LatLng>): LatLngBounds {
        val boundsBuilder = LatLngBounds.builder()
        for (point in points) {
            boundsBuilder.include(point)
        }

        return boundsBuilder.build()
    }

    /**
     * Функция добавления маркеров на карту по точкам
     */
    private fun addPlaceMarkers() {
        // Each marker's tag equals the index of its point, so placePoints must stay the list that
        // was drawn for onMarkerClick to resolve the right place.
        var index = 0
        for (point in placePoints) {
            val marker: Marker = map.addMarker(MarkerOptions()
                    .position(LatLng(point.lat, point.lng))
                    .icon(BitmapDescriptorFactory.fromAsset("markers/${point.type}_marker.png"))
                    .anchor(0.5f, 0.5f)
                    .zIndex(0f))
            marker.tag = index
            index++
        }

    }

    /**
     * Функция для отображения моего маркера при изменении, ну и вообще
     */
    private fun drawMyLocation(location: Location) {
        // Inside with, position, icon and the other calls are MarkerOptions builder calls on the
        // receiver, and this is the options object passed to addMarker.
        with(MarkerOptions()) {
            position(LatLng(location.latitude, location.longitude))
            icon(BitmapDescriptorFactory.fromAsset("markers/my_marker.png"))
            anchor(0.525f, 0.525f)
            // flat with rotation set to the bearing turns the icon with the direction of travel,
            // drawn above place markers by zIndex 1.
            flat(true)
            rotation(location.bearing)
            zIndex(1.0f)
            myMarker = map.addMarker(this)
            // The "me" tag is how onMarkerClick tells this marker from place markers.
            myMarker?.setTag("me")
        }

        // Marker accuracy
        with(CircleOptions()) {
            center(LatLng(location.latitude, location.longitude))
            // The circle radius is the fix's accuracy in metres, drawn below the user's marker but
            // above place markers.
            radius(location.accuracy.toDouble())
            // The eight-digit colour is in AARRGGBB form, so the leading byte sets a low alpha and
            // a mostly transparent fill.
            fillColor(Color.parseColor("#1Aa096e6"))
            strokeWidth(0.0f)
            zIndex(0.8f)
            myAccuracy = map.addCircle(this)
        }
    }

    /**
     * Функция удаление старого местера
     */
    private fun clearMyLocation() {
        if (myMarker != null) {
            myMarker!!.remove()
            myAccuracy.remove()
        }
    }

    /**
     * Проверяем разрешение на геолокацию
     */
    private fun checkLocationPermission() {
        val locationPermission = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)

        // Request code 1 is matched in onRequestPermissionsResult.
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            /**
             * Запрос на доступ геолокации
             */
            ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    1)
        } else {
            startLocationUpdates()
        }
    }

    /**
     * Функция запроса геолокации
     */
    private fun startLocationUpdates() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The settings dialog is requested only when both the GPS and network providers are off;
        // either one being on is enough to start the helper.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestLocationSettings()
        } else {
            locationProvider.startLocationUpdates()
        }
    }

    /**
     * Функция, триггарит после запроса разрешения
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        when (requestCode) {
            1 -> when {
                //запрос GPS
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> startLocationUpdates()

                else ->
                    //places
                    loadPlacePoints(selectedCity)
            }
        }
    }

    /**
     * Системный диалог запроса геолокации
     */
    private fun requestLocationSettings() {
        val apiClient = GoogleApiClient
                .Builder(this)
                .addApi(LocationServices.API)
                .build()
        apiClient.connect()

        val locationSettingsRequestBuilder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationProvider.locationRequest)
        // Asks the settings dialog to be shown whenever a change is needed.
        locationSettingsRequestBuilder.setAlwaysShow(true)

        val pendingResult = LocationServices.SettingsApi
                .checkLocationSettings(apiClient, locationSettingsRequestBuilder.build())

        pendingResult.setResultCallback(ResultCallback<LocationSettingsResult> { result ->
            // The client was connected for this one check only
            apiClient.disconnect()
            val status = result.status
            // Only a status that can be resolved opens the system dialog, which answers through
            // onActivityResult with code 2; other statuses take no further action here.
            if (status.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                result.status.startResolutionForResult(this@MapsActivity, 2)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2 ->
                when (resultCode) {
                    // After the user turns location on, updates start directly without re-checking
                    // the providers.
                    Activity.RESULT_OK ->
                        locationProvider.startLocationUpdates()

                    // Declining falls back to loading every place in the city.
                    Activity.RESULT_CANCELED ->
                        loadPlacePoints(selectedCity)

                    else -> {
                    }
                }


            else -> {
            }
        }

    }

    private fun showError(throwable: Throwable) {
        // The snackbar is anchored to the bottom sheet view.
        Snackbar
                .make(bottom_sheet, getErrorMessage(throwable), Snackbar.LENGTH_LONG)
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping updates and disposing subscriptions keeps callbacks from touching the map or
        // views after the activity is gone.
        locationProvider.stopLocationUpdates()
        disposables.dispose()
    }
}
