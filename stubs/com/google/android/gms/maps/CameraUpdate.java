/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move made by
 * CameraUpdateFactory, applied by the stand-in GoogleMap. As in the real map, fitting bounds needs
 * the map's size, so it fails with IllegalStateException before the map view is laid out.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, from the current one and the map's size in dp.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) return position;
        if (bounds == null) return new CameraPosition(target, zoom, current.tilt, current.bearing);
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");

        // Largest zoom (256 dp tiles, Web Mercator) at which the bounds fit inside the padding.
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double lngSpan = (ne.longitude - sw.longitude) / 360.0;
        double latSpan = (mercator(ne.latitude) - mercator(sw.latitude)) / (2 * Math.PI);
        double fit = Math.min(Math.max(1, width - 2 * padding) / 256.0 / lngSpan,
                Math.max(1, height - 2 * padding) / 256.0 / latSpan);
        float fitZoom = (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2)));
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        return new CameraPosition(center, fitZoom, 0, 0);
    }

    private static double mercator(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }
}
