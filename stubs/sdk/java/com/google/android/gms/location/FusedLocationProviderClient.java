// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location), which
// needs the Play services app: it reports the platform LocationManager's last known location
// (GPS, else network), posted to the looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Set<LocationCallback> active = new HashSet<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return new Task<>(lastKnown());
    }

    /** Delivers one update with the last known location, if there is one. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        active.add(callback);
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location location = lastKnown();
                if (active.contains(callback) && location != null) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }
        });
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        active.remove(callback);
        return new Task<>(null);
    }

    private Location lastKnown() {
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
