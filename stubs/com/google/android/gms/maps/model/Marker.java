/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on the stand-in
 * map, made from its MarkerOptions. Markers are told apart by identity.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
