// Stand-in for Play services maps' PolygonOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only points and visibility, unlike the real class's fill and stroke settings.
 */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private boolean visible = true;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions visible(boolean value) {
        visible = value;
        return this;
    }

    public List<LatLng> getPoints() { return points; }
    public boolean isVisible() { return visible; }
}
