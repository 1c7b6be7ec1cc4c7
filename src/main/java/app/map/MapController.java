/*
 * Draws a page's map items as markers and its tracks as polylines on a Google map, then moves the
 * camera to take them all in. The data constructor and update() filter items and tracks through
 * the visibility checker, append those of external map contents, and ask the host fragment for the
 * map asynchronously. onMapReady installs the marker click listeners, places the camera from a
 * saved position or the last known location, and then calls fitMapToMarkers. setupCamera creates
 * markerData and must run before fitMapToMarkers, which clears it and refills it with one entry
 * per marker for the click handlers to read.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contact.ContentFragment;

import app.client.JsonUtils;
import app.client.VisibilityChecker;

import com.cyvibex.adhoc.enfermeriablog.R;
import util.ColorUtils;

public class MapController {

    /**
     * Set only by update(); setupCamera then turns on zoom controls, turns off all gestures and
     * the location button, and uses zoom 10 instead of 12.
     */
    private Boolean refreshed = false;

    /**
     * Page JSON; its "mapType" picks the map type and its "contentId" appears in log messages.
     */
    private JSONObject data;
    /**
     * Each item is read for "geolocation" with "lat" and "lon", plus optional "title", "msg" and
     * "link".
     */
    private JSONArray items;
    /**
     * Each track holds "points" as [lat, lon] pairs plus optional "lineWidth" and "color"; may be
     * null, which fitMapToMarkers checks for.
     */
    private JSONArray tracks;
    /**
     * Raw map from each Marker returned by addMarker to the item JSON it was built from; recreated
     * in setupCamera.
     */
    private Map markerData;
    private ContentFragment navigator;
    /**
     * Becomes true only once a non-null map arrives, after which requestMap asks for no further
     * map.
     */
    private Boolean mapLoaded = false;
    private SupportMapFragment host;
    /**
     * Camera move kept when animating fails, played once by the map-loaded callback.
     */
    private CameraUpdate pendingUpdate;
    private GoogleMap map;
    private Context context;
    /**
     * Filled by saveCameraPosition; when set, setupCamera restores it instead of using the device
     * location.
     */
    private CameraPosition cameraPosition;

    /**
     * Stores references only: no map is requested and items and tracks stay unset until update()
     * is called.
     */
    public MapController(Context context, SupportMapFragment host, ContentFragment navigator) {
        this.context = context;
        this.host = host;
        this.navigator = navigator;
    }

    public MapController(Context context, SupportMapFragment host, JSONObject data, ContentFragment contentFragment) {
        this.context = context;
        this.host = host;
        this.navigator = contentFragment;
        this.data = data;

        // A missing "items" key gives an empty array, while "tracks" is passed on even when
        // absent.
        items = data.has("items") ? VisibilityChecker.getInstance(contentFragment.getActivity().getApplicationContext()).filterVisible(data.optJSONArray("items")) : new JSONArray();
        tracks = VisibilityChecker.getInstance(contentFragment.getActivity().getApplicationContext()).filterVisible(data.optJSONArray("tracks"));

        // External items and tracks are appended after filtering, so they do not pass through the
        // visibility checker.
        loadExternalSources(data.optJSONArray("externalDataSources"));

        requestMap();
    }

    /**
     * Returns true only when both fine and coarse location are granted and the system location
     * mode is not off; a missing mode setting gives false.
     */
    private boolean hasLocationPermission() {
        boolean locationPermissionGranted;
        int locationMode = 0;

        // Releases above M call Context.checkSelfPermission directly; all others go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            locationPermissionGranted = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                            context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        } else {
            locationPermissionGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }

        try {
            locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            return false;
        }

        return locationPermissionGranted && locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Each entry is a content id looked up through the app; ids with no content are skipped,
     * content of kind "mp" has its items and tracks appended, and any other kind is only logged.
     */
    private void loadExternalSources(JSONArray externalDataSources) {
        if (externalDataSources != null) {
            for (int i = 0; i < externalDataSources.length(); i++) {
                JSONObject content = navigator.getApp().getContent((String) externalDataSources.opt(i), false);

                if (content != null) {
                    if (content.optString("kind").equals("mp")) {
                        JSONObject contentData = content.optJSONObject("data");

                        if (contentData.has("items")) {
                            // Creates the target lazily so appending works even when the page
                            // itself had no such array.
                            if (this.items == null) this.items = new JSONArray();

                            JSONArray items = contentData.optJSONArray("items");
                            for (int j = 0; j < items.length(); j++) {
                                this.items.put(items.opt(j));
                            }
                        }

                        if (contentData.has("tracks")) {
                            if (this.tracks == null) this.tracks = new JSONArray();

                            JSONArray tracks = contentData.optJSONArray("tracks");
                            for (int j = 0; j < tracks.length(); j++) {
                                this.tracks.put(tracks.opt(j));
                            }
                        }
                    } else {
                        Log.e("ERROR", String.format("Trying to get external datasource from %s that is not a map: %s", data.optString("contentId"), content.optString("contentId")));
                    }
                }
            }
        }
    }

    private void requestMap() {
        if (!mapLoaded) {
            // Runs onMapReady later, on the map callback.
            host.getMapAsync(handle -> onMapReady(handle));
        }
    }

    /**
     * A marker with only a link navigates at once and returns true, which consumes the click so no
     * info window opens; for example title "", msg "" and link "x" loads "x". Any title or message
     * returns false and leaves the default info window behaviour.
     */
    private boolean handleMarkerClick(Marker marker) {
        JSONObject markerData = (JSONObject) this.markerData.get(marker);

        String title = JsonUtils.nullToEmpty(markerData.optString("title"));
        String msg = JsonUtils.nullToEmpty(markerData.optString("msg"));
        String link = JsonUtils.nullToEmpty(markerData.optString("link"));

        if (title.isEmpty() && msg.isEmpty() && !link.isEmpty()) {
            navigator.loadContent(link);
            return true;
        }

        return false;
    }

    /**
     * Clicking a marker's info window opens its link, if it has one.
     */
    private void openMarkerLink(Marker marker) {
        JSONObject markerData = (JSONObject) this.markerData.get(marker);

        String link = JsonUtils.nullToEmpty(markerData.optString("link"));

        if (!link.isEmpty()) navigator.loadContent(link);
    }

    private void onMapReady(GoogleMap mapHandle) {
        this.map = mapHandle;

        // With a null map, mapLoaded stays false so a later update() asks again, and setupCamera
        // and fitMapToMarkers return at once.
        if (map != null) {
            mapLoaded = true;

            map.setOnMarkerClickListener(marker -> handleMarkerClick(marker));
            map.setOnInfoWindowClickListener(marker -> openMarkerLink(marker));
        }

        setupCamera();
        fitMapToMarkers();
    }

    /**
     * Button handler for the location-unavailable dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called from the map-loaded callback; clearing pendingUpdate makes it play only once.
     */
    private void animatePendingCamera() {
        if (pendingUpdate != null) {
            map.animateCamera(pendingUpdate, 600, null);
            pendingUpdate = null;
        }
    }

    public int getMapType() {
        // 0 while no map has arrived, which is GoogleMap's "none" map type.
        return map != null ? map.getMapType() : 0;
    }

    /**
     * As in the constructor, items and tracks from this data are run through the visibility filter.
     */
    public void update(JSONObject data, ContentFragment contentFragment) {
        // From now on setupCamera shows a fixed view with zoom controls and zoom 10.
        refreshed = true;
        this.data = data;
        this.navigator = contentFragment;
        this.items = data.has("items") ? VisibilityChecker.getInstance(contentFragment.getActivity().getApplicationContext()).filterVisible(data.optJSONArray("items")) : new JSONArray();
        this.tracks = VisibilityChecker.getInstance(contentFragment.getActivity().getApplicationContext()).filterVisible(data.optJSONArray("tracks"));

        loadExternalSources(data.optJSONArray("externalDataSources"));

        // Once the map has loaded this requests nothing, so the new data is drawn on the next
        // fitMapToMarkers, for example from onResume.
        requestMap();
    }

    public void onLowMemory() {
        // Passes the low-memory signal on to the map fragment.
        if (host != null) host.onLowMemory();
    }

    /**
     * setup the camera
     */
    public void setupCamera() {
        if (map == null) {
            return;
        }

        // Created before any early return below, so whenever map is set, markerData exists for
        // fitMapToMarkers to clear.
        markerData = new HashMap();

        if (hasLocationPermission()) {
            // The my-location layer is shown only with permission granted and location turned on.
            map.setMyLocationEnabled(true);
        }

        if( refreshed){
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            // In normal mode the my-location button appears only when location can be used.
            if (hasLocationPermission()){
                map.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }

        CameraUpdate cameraUpdate = null;

        // did we already record the camera position, just set that
        if (cameraPosition != null) {
            // A saved position wins over the device location.
            cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        }
        else {
            // otherwise use the last known location
            Criteria criteria = new Criteria();
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            String provider = null;
            if (locationManager != null) {
                // With enabledOnly true, only enabled providers are returned; null, as when there
                // is no location service, leads to the dialog below.
                provider = locationManager.getBestProvider(criteria, true);
            }
            if (provider != null) {
                // Without permission the camera is left where it is and the method returns before
                // reading any location.
                if (!hasLocationPermission()) {
                    return;
                }

                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null)
                {
                    // A fix at 0,0 (no position) leaves the camera unchanged, as does a missing
                    // fix.
                    if (location.getLatitude() != 0 || location.getLongitude() != 0){
                        final double latitude = location.getLatitude();
                        final double longitude = location.getLongitude();
                        LatLng lc = new LatLng(latitude, longitude);

                        // Zoom 12 normally, 10 after update(); the view is tilted 45 degrees with
                        // bearing 0.
                        float zoom = 12;

                        if(refreshed) {
                            zoom = 10;
                        }

                        cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(lc, zoom, 45, 0));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // No usable provider: the user is told location is unavailable and the camera
                // stays put.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.locationUnavailableTitle)
                        .setMessage(R.string.locationUnavailableMessage)
                        .setPositiveButton(android.R.string.yes, (dialog1, which) -> dismissDialog(dialog1, which))
                        .show();
                return;
            }
        }

        // Every path that leaves cameraUpdate null has already returned, so it is set here.
        map.moveCamera(cameraUpdate);
    }

    public void onResume() {
        // Needs a loaded map; redraws markers and tracks so data from a later update() appears.
        if (map != null && host != null) {
            host.onResume();
            fitMapToMarkers();
        }
    }

    public void saveCameraPosition() {
        if (map != null) {
            // The saved position is restored by the next setupCamera.
            cameraPosition = map.getCameraPosition();
        }
    }

    public void setMapType(int type) {
        // Needs a loaded map, since map stays null until onMapReady. fitMapToMarkers sets the type
        // again from the data on each call.
        map.setMapType(type);
    }

    public void fitMapToMarkers() {
        if (map == null) {
            return;
        }
        // All overlays and marker entries are removed first so repeated calls do not duplicate
        // them.
        map.clear();
        markerData.clear();

        // Starts from integer extremes so the first point replaces them; one item at lat 40, lon
        // -3 gives north = south = 40 and east = west = -3.
        double mostNorth = Integer.MIN_VALUE;
        double mostSouth = Integer.MAX_VALUE;
        double mostEast = Integer.MIN_VALUE;
        double mostWest = Integer.MAX_VALUE;

        for (int i = 0; i < items.length(); i ++) {
            JSONObject markerContent = items.optJSONObject(i);

            // Each item has its own try, so an item without "geolocation" is logged and skipped
            // while the rest are still drawn.
            try {
                JSONObject geolocation = markerContent.optJSONObject("geolocation");
                LatLng location = new LatLng(
                    geolocation.optDouble("lat"),
                    geolocation.optDouble("lon")
                );

                MarkerOptions markerOptions = new MarkerOptions().position(location);

                String title = JsonUtils.nullToEmpty(markerContent.optString("title"));
                if (!title.isEmpty()) {
                    markerOptions.title(title);
                }

                String msg = JsonUtils.nullToEmpty(markerContent.optString("msg"));
                if (!msg.isEmpty()) {
                    markerOptions.snippet(msg);
                }

                // Hue 0 gives the red default marker.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0.0F));

                Marker marker = map.addMarker(markerOptions);

                // Keyed by the Marker object so the click handlers can find the item behind it.
                markerData.put(marker, markerContent);

                mostNorth = Math.max(location.latitude, mostNorth);
                mostSouth = Math.min(location.latitude, mostSouth);
                mostEast = Math.max(location.longitude, mostEast);
                mostWest = Math.min(location.longitude, mostWest);

            } catch (Exception ex) {
                Log.e("ERROR", "Error on load map marker: " + ex.getLocalizedMessage());
            }
        }

        if (tracks != null) {
            for (int i = 0 ; i < tracks.length(); i ++) {
                JSONObject track = tracks.optJSONObject(i);
                List<LatLng> polylineInput = new ArrayList<>();
                JSONArray pointsJSON = track.optJSONArray("points");

                for (int j = 0; j < pointsJSON.length(); j++) {
                    JSONArray coords = pointsJSON.optJSONArray(j);

                    LatLng point = new LatLng(
                            coords.optDouble(0), coords.optDouble(1)
                    );

                    polylineInput.add(point);

                    // Track points widen the same bounds as the markers, so the camera frames
                    // both.
                    mostNorth = Math.max(point.latitude, mostNorth);
                    mostSouth = Math.min(point.latitude, mostSouth);
                    mostEast = Math.max(point.longitude, mostEast);
                    mostWest = Math.min(point.longitude, mostWest);
                }

                // Width in pixels is lineWidth, default 3, times screen density; for example, 3 at
                // density 2.0 gives 6.
                float weight = track.optInt("lineWidth", 3) * context.getResources().getDisplayMetrics().density;

                int color;

                // An explicit "color" string is parsed; otherwise the theme picks a colour by the
                // track's index.
                if (track.optString("color", null) != null) {
                    color = ColorUtils.parseColor(track.optString("color", "#000000"));
                }
                else {

                    color = navigator.getApp().getTheme().getTrackColor(i);
                }

                PolylineOptions polylineOptions = new PolylineOptions()
                        .geodesic(true)
                        .width(weight)
                        .color(color)
                        .addAll(polylineInput);

                map.addPolyline(polylineOptions);
            }
        }

        // The north-east and south-west extremes span every marker and track point.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(mostNorth, mostEast))
                .include(new LatLng(mostSouth, mostWest))
                .build();

        // Animating to bounds can throw before the map has been laid out; the catch then keeps
        // pendingUpdate and plays it once the map has loaded.
        try {

            // A single item would give bounds of one point, so the camera centres on it at zoom 17
            // instead.
            if (items.length() == 1) {
                JSONObject geolocation = items.optJSONObject(0).optJSONObject("geolocation");
                pendingUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                        geolocation.optDouble("lat"), geolocation.optDouble("lon")
                ), 17f);
            }
            else {
                // Leaves 50 pixels of padding around the bounds.
                pendingUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
            }

            map.animateCamera(pendingUpdate, 600, null);
            pendingUpdate = null;

        } catch (Exception ex) {
            // animate later through the map callback
            map.setOnMapLoadedCallback(() -> animatePendingCamera());
        }

        // "sa" and "hy" map to GoogleMap's satellite (2) and hybrid (4) types; anything else,
        // including a missing key, gives normal (1).
        switch (data.optString("mapType", "")) {
            case "sa":
                map.setMapType(2);
                break;
            case "hy":
                map.setMapType(4);
                break;
            default:
                map.setMapType(1);
                break;
        }
    }

}
