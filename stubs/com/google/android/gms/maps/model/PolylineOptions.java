/*
 * Stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model): a line added to
 * the map; the stand-in map draws no lines, so its points and style are not kept.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
