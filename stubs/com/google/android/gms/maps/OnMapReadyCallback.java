/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): receives the map
 * from getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
