/*
 * Stand-in for Google Maps' MapView (com.google.android.gms.maps): a plain FrameLayout with a
 * map-like background, holding a stand-in GoogleMap. getMapAsync hands the map to the callback on
 * the main looper once onCreate has run; the view's size goes to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap());
    }

    /**
     * A view for a map fragment, which keeps its map across views.
     */
    MapView(Context context, AttributeSet attrs, GoogleMap map) {
        super(context, attrs);
        this.map = map;
        setBackgroundColor(0xFFE8E4DC);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.getMapAsync(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
        map.attach(getContext(), getWidth(), getHeight());
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setSize(w, h);
    }
}
