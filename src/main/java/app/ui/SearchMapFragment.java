/*
 * Shows the apps returned by CyvibexApi as markers on a Google map, with an info panel in the
 * layout for the tapped marker. Setup runs through two map callbacks: onMapReady stores the map,
 * attaches marker and map click handlers and draws the markers, while the callback from
 * onViewCreated turns on the my-location layer or asks for permission, then restores a saved
 * camera or moves to the device's last known location. markerApps links each marker to its app, so
 * a tap fills the panel and sets selectedApp, which both the options popup and a click on the
 * panel use. The fragment forwards its lifecycle calls to the MapView.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import app.client.CyvibexApi;
import app.menu.MenuHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchMapFragment extends Fragment implements View.OnClickListener {

    private MapView mapView;
    /**
     * Saved in onDestroyView and used by onViewCreated to restore the previous view instead of
     * jumping to the current location.
     */
    private CameraPosition cameraPosition;
    private GoogleMap googleMap;
    private TextView titleView;
    private ImageView logoView;
    private TextView distanceView;
    private ImageButton optionsButton;
    private View infoWindow;
    /**
     * Links each Marker to its App; rebuilt by refreshMarkers, because clearing the map removes
     * the old markers.
     */
    private Map markerApps;
    private TextView emptyView;
    /**
     * Bounds update kept when animating to it fails, so onCameraMoveFinished can apply it later.
     */
    private CameraUpdate pendingUpdate;
    /**
     * App of the last tapped marker; set by showMarkerInfo and cleared by a tap on the map.
     */
    private App selectedApp = null;
    private Menu menu;

    private boolean hasLocationPermission() {
        // Below Android 6.0 (API 23) permissions are granted at install, so the runtime check is
        // skipped and true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {

    }

    private boolean onMenuItemSelected(MenuItem item) {
        return MenuHelper.handleMenuItem(getActivity(), menu, item, selectedApp,
                selectedApp.getDefaultContentId(),null);
    }

    /**
     * Returning false leaves the map's default marker-click behaviour in place as well as showing
     * the panel.
     */
    private boolean showMarkerInfo(Marker marker) {
        selectedApp = (App)markerApps.get(marker);
        infoWindow.setVisibility(View.VISIBLE);
        titleView.setText(selectedApp.getTitle());
        distanceView.setText(selectedApp.getDistance());


        // A fixed size for the image URL's format placeholders, unlike the list rows, which use
        // the list width.
        int widthPx = 320;
        int heightPx = 60;
        if (!selectedApp.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(String.format(selectedApp.getImageUrl(),
                            widthPx,
                            heightPx
                    )
                    ,
                    logoView, new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .displayer(new FadeInBitmapDisplayer(100))
                            .build()
            );
        } else {
            // With no image URL no load starts; the logo view only gets a white background.
            logoView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }





        String backgroundColor = selectedApp.getLogoAverageColor();
        // Only a non-empty colour is applied; otherwise the panel keeps whatever background it had
        // before.
        if (!backgroundColor.isEmpty()) {
            infoWindow.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        return false;
    }

    private void hideInfoWindow(LatLng latLng) {
        // A tap on empty map hides the panel and clears the selection the popup and panel click
        // rely on.
        infoWindow.setVisibility(View.GONE);
        selectedApp = null;
    }

    private void onMapReady(GoogleMap map) {
        googleMap = map;
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(marker -> showMarkerInfo(marker));
            googleMap.setOnMapClickListener(latLng -> hideInfoWindow(latLng));
            refreshMarkers();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        markerApps = new HashMap();

        // This callback uses the googleMap field rather than its argument; that field is set by
        // onMapReady, which onCreateView registered earlier.
        mapView.getMapAsync(map -> {
            if (hasLocationPermission()) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]
                        {
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, 1);

            // A camera saved by onDestroyView takes priority over the device location.
            if (cameraPosition != null)
                googleMap.moveCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition)
                );
            else
                moveToCurrentLocation();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_search_map, container, false);

        titleView = (TextView) v.findViewById(R.id.textView);
        distanceView = (TextView) v.findViewById(R.id.textViewDistance);
        emptyView = (TextView) v.findViewById(R.id.textViewNoResults);
        logoView = (ImageView) v.findViewById(R.id.imageView);
        infoWindow = v.findViewById(R.id.infoWindow);
        // The options button sits inside the info panel, and both use this fragment as their click
        // listener; onClick tells them apart by view type.
        optionsButton = (ImageButton) infoWindow.findViewById(R.id.buttonOptions);
        optionsButton.setOnClickListener(this);

        titleView.setMaxLines(1);

        infoWindow.setVisibility(View.GONE);
        infoWindow.setClickable(true);
        infoWindow.setOnClickListener(this);

        mapView = (MapView) v.findViewById(R.id.map);
        // Initialisation failures are ignored and map creation continues.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
        }
        // MapView must receive the host's lifecycle calls, starting here with onCreate; onResume,
        // onPause, onLowMemory and onDestroy are forwarded below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(map -> onMapReady(map));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any request code and any grant result, re-checking the permission itself;
        // moveToCurrentLocation does nothing without permission.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        moveToCurrentLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Redraws the markers on every resume; it does nothing until onMapReady has set googleMap.
        refreshMarkers();
    }

    public void refreshMarkers() {
        if (googleMap != null) {
            // Clearing the map removes every marker, so the lookup map is emptied with it to keep
            // stale markers out.
            googleMap.clear();
            markerApps.clear();

            List apps = CyvibexApi.getInstance().getApps();

            // A null or empty result shows the no-results text and leaves the map with no markers
            // and no camera change.
            if (apps == null || apps.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);


                // The start values lie outside any coordinate so the first located app overwrites
                // them, e.g. apps at latitude 10 and 20 end with south 10 and north 20.
                double east = Integer.MIN_VALUE;
                double north = east;
                double west = Integer.MAX_VALUE;
                double south = west;

                for (Iterator i = apps.iterator(); i.hasNext(); ) {
                    App app = (App) i.next();

                    LatLng latLng = app.getLatLng();

                    // Apps without a position get no marker and do not widen the bounds.
                    if (latLng != null) {
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                        );

                        markerApps.put(marker, app);

                        north = Math.max(latLng.latitude, north);
                        south = Math.min(latLng.latitude, south);
                        east = Math.max(latLng.longitude, east);
                        west = Math.min(latLng.longitude, west);
                    }
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The north-east and south-west corners together span every marker.
                builder.include(new LatLng(north, east));
                builder.include(new LatLng(south, west));

                try {
                    // Uses 50 px padding and a 600 ms animation. If animating throws, for instance
                    // before the map has been laid out, the reset below is skipped and
                    // pendingUpdate stays set for the listener.
                    pendingUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                    googleMap.animateCamera(pendingUpdate, 600, null);
                    pendingUpdate = null;
                } catch (Exception e) {
                    // retry the camera update once the map reports a camera position
                    googleMap.setOnCameraChangeListener(position -> onCameraMoveFinished(position));
                }

            }
        }

    }

    @Override
    public void onClick(View v) {
        // The options button opens the app menu for selectedApp; any other view, which here is the
        // info panel, broadcasts OPEN_APP for it.
        if (v instanceof ImageButton) {
            // Inflating the Popup using xml file
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.app);
            MenuHelper.prepareMenu(popup.getMenu(), selectedApp);
            menu = popup.getMenu();

            // registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

            popup.show();
        } else {
            final Intent i = new Intent("OPEN_APP");
            // The panel is made visible only by showMarkerInfo, which sets selectedApp first.
            i.putExtra("OPEN_APP_PUBLIC_ID", selectedApp.getPublicId());

            LocalBroadcastManager
                    .getInstance(getActivity())
                    .sendBroadcastSync(i);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Kept in the fragment so the next onViewCreated can restore this view.
        if (googleMap != null) cameraPosition = googleMap.getCameraPosition();
    }

    private void onCameraMoveFinished(CameraPosition p) {
        // Applies the stored update once, then removes the listener so later camera moves are
        // ignored.
        if (pendingUpdate != null) {
            googleMap.animateCamera(pendingUpdate, 600, null);
            pendingUpdate = null;
            googleMap.setOnCameraChangeListener(null);
        }
    }

    private void moveToCurrentLocation() {
        if (hasLocationPermission()) {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // true limits the choice to enabled providers; null means none is enabled, which is
            // reported with an error dialog.
            final String provider = locationManager.getBestProvider(criteria, true);

            if (provider == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(R.string.dialog_error_gps)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                        .show();
            } else {
                Location loc = locationManager.getLastKnownLocation(provider);

                // A fix with latitude or longitude exactly 0 is treated as missing, and the camera
                // stays where it is.
                if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());

                    // Zoom 16, tilt 45 degrees, bearing 0 (north up).
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,16,45,0)));
                }
            }

        }
    }

}
