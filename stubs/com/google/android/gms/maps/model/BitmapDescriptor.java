/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker image;
 * the stand-in map draws no markers, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
