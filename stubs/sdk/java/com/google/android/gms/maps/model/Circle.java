// Stand-in for Play services maps' Circle (com.google.android.gms.maps.model): a circle on the
// stand-in GoogleMap; remove takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> map;

    public Circle(CircleOptions options, List<Circle> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        map.remove(this);
    }
}
