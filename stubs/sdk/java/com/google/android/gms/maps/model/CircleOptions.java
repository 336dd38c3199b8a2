// Stand-in for Play services maps' CircleOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * Stores only the circle settings the app uses; the real class also has stroke color, visibility
 * and clickable options.
 */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor;
    private float strokeWidth = 10f;
    private float zIndex;

    public CircleOptions center(LatLng value) {
        center = value;
        return this;
    }

    public CircleOptions radius(double value) {
        radius = value;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float value) {
        zIndex = value;
        return this;
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public float getZIndex() { return zIndex; }
}
