// Stand-in for Play services maps' BitmapDescriptor (com.google.android.gms.maps.model): names the
// asset image (test-facing: getAssetName).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String assetName;

    BitmapDescriptor(String assetName) {
        this.assetName = assetName;
    }

    public String getAssetName() {
        return assetName;
    }
}
