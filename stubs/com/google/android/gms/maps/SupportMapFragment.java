/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), an AndroidX
 * Fragment whose view is a stand-in MapView. getMapAsync hands the fragment's stand-in GoogleMap
 * to the callback once the view is created.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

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
