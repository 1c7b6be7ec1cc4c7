/*
 * Stand-in for Google Maps' MapView (com.google.android.gms.maps): a plain FrameLayout with a
 * map-like background, holding a stand-in GoogleMap. getMapAsync hands the map to the callback on
 * the main looper once onCreate has run; the view's size goes to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean created;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DC);
    }

    /**
     * A view for a map fragment, which keeps its map across views.
     */
    MapView(Context context, GoogleMap map) {
        this(context, (AttributeSet) null);
        this.map = map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) handler.post(() -> callback.onMapReady(map));
        else pending.add(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(getContext());
        created = true;
        map.setSize(getWidth(), getHeight());
        for (OnMapReadyCallback callback : pending) getMapAsync(callback);
        pending.clear();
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
        if (map != null) map.setSize(w, h);
    }
}
