/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model): makes
 * the marker images, which the stand-in map does not draw.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
