// Stand-in for Play services' LocationAvailability (com.google.android.gms.location); the stand-in
// provider never reports one.
package com.google.android.gms.location;

public final class LocationAvailability {
    private LocationAvailability() {
    }
}
