/*
 * Wraps the fused location provider and passes device positions to a LocationCallbacks listener.
 * startLocationUpdates first asks for the cached last location and then subscribes to
 * high-accuracy updates. Both paths share lastLocation: while it is null a result goes to
 * onLocationFound, and once it is set later results go to onLocationChanged. stopLocationUpdates
 * removes the same callback object, so it must be called on the instance that started the updates.
 */
package money.funpay.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

class LocationHelper(context: Context, private val callbacks: LocationCallbacks) {

    /**
     * Decides only which callback fires; later fixes in the else branch do not update it.
     */
    private var lastLocation: Location? = null
    /**
     * Intervals are in milliseconds: about every 10 s by preference, and never faster than every 5
     * s.
     */
    val locationRequest: LocationRequest =
        LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10000)
            .setFastestInterval(5000)
    private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            if (locationResult == null) {
                Log.d("LocResult", "null")
                return
            }
            // The first fix goes to onLocationFound, later ones to onLocationChanged
            if (lastLocation == null) {
                callbacks.onLocationFound(locationResult.lastLocation)
                lastLocation = locationResult.lastLocation
            } else {
                val newLocation: Location = locationResult.lastLocation
                callbacks.onLocationChanged(newLocation)
            }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
            super.onLocationAvailability(locationAvailability)
        }
    }

    /**
     * The lint check is suppressed, so the caller must hold location permission before calling
     * this.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // The cached location can arrive as null. lastLocation then stays null, so the first live
        // update is still reported through onLocationFound.
        fusedClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                callbacks.onLocationFound(location)
                lastLocation = location
            }
        })
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    fun stopLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    interface LocationCallbacks {
        fun onLocationChanged(location: Location)
        fun onLocationFound(location: Location?)
    }
}
