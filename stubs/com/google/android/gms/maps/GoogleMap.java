/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which needs Play services to
 * render. It keeps the markers, polylines, camera, map type and listeners in memory and draws
 * nothing. As in the real map, listeners run later on the main looper: the camera-change listener
 * after each camera move, and the map-loaded callback (with a first camera change) once
 * the map's view has a size; the my-location listener gets the last known location when the
 * my-location layer is on. Taps, which the real map takes from the user, come from clickMarker,
 * clickInfoWindow and clickMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface CancelableCallback {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private int width;
    private int height;
    private boolean loaded;
    private Context context;

    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Moves at once, as moveCamera does.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final int getMapType() {
        return mapType;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        float density = context.getResources().getDisplayMetrics().density;
        camera = update.apply(camera, Math.round(width / density), Math.round(height / density));
        handler.post(this::cameraChanged);
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        postMyLocation();
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Runs once, when the map's view first has a size (at once if it already has).
     */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) handler.post(this::mapLoaded);
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        postMyLocation();
    }

    public final List<Marker> getMarkers() {
        return markers;
    }

    public final List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * The user taps a marker; returns whether the listener consumed the tap.
     */
    public final boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /**
     * The user taps a marker's info window.
     */
    public final void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /**
     * The user taps the map at a point.
     */
    public final void clickMap(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /**
     * Called by MapView and the map fragments: hands the map to the callback on the main looper once
     * a MapView has shown it.
     */
    void getMapAsync(OnMapReadyCallback callback) {
        if (context != null) handler.post(() -> callback.onMapReady(this));
        else pending.add(callback);
    }

    /**
     * Called by MapView.onCreate with its context and size in pixels.
     */
    void attach(Context context, int width, int height) {
        this.context = context;
        setSize(width, height);
        for (OnMapReadyCallback callback : pending) getMapAsync(callback);
        pending.clear();
    }

    /**
     * Called by MapView with its size in pixels.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (!loaded && width > 0 && height > 0) {
            loaded = true;
            handler.post(this::mapLoaded);
            handler.post(this::cameraChanged);
        }
    }

    private void mapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    private void cameraChanged() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    private void postMyLocation() {
        if (!myLocationEnabled || myLocationChangeListener == null) return;
        handler.post(() -> LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null && myLocationEnabled && myLocationChangeListener != null)
                        myLocationChangeListener.onMyLocationChange(location);
                }));
    }
}
