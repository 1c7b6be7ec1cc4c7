/*
 * Stand-in for Google Maps' MapFragment (com.google.android.gms.maps), a framework
 * android.app.Fragment whose view is a stand-in MapView. getMapAsync hands the fragment's stand-in
 * GoogleMap to the callback once the view is created.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        map.getMapAsync(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView mapView = new MapView(inflater.getContext(), null, map);
        mapView.onCreate(savedInstanceState);
        return mapView;
    }
}
