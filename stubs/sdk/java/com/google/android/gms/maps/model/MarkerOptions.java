// Stand-in for Play services maps' MarkerOptions (com.google.android.gms.maps.model): a builder
// holding the values the app sets.
package com.google.android.gms.maps.model;

/**
 * Stores only the marker settings the app sets; the real class also has title, snippet, alpha and
 * draggable options.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float zIndex;
    private boolean flat;
    private float rotation;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float value) {
        zIndex = value;
        return this;
    }

    public MarkerOptions flat(boolean value) {
        flat = value;
        return this;
    }

    public MarkerOptions rotation(float value) {
        rotation = value;
        return this;
    }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getZIndex() { return zIndex; }
    public boolean isFlat() { return flat; }
    public float getRotation() { return rotation; }
}
