/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps): makes the camera
 * moves the stand-in GoogleMap applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Needs no prior MapsInitializer set-up in this stub, unlike Google Maps, whose factory throws
 * until the maps library is initialized.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, 0, bounds, padding);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom, null, 0);
    }
}
