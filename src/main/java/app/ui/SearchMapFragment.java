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

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import j5.b_2;
import l2.g_2;
import l2.h_2;

import app.client.AppDirectory;
import app.menu.MenuHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchMapFragment extends Fragment implements View.OnClickListener {

    private MapView mapView;
    private CameraPosition cameraPosition;
    private j2.c_2 googleMap;
    private TextView titleView;
    private ImageView logoView;
    private TextView distanceView;
    private ImageButton optionsButton;
    private View infoWindow;
    private Map markerApps;
    private TextView emptyView;
    private j2.a_2 pendingUpdate;
    private App selectedApp = null;
    private Menu menu;

    private boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || r().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {

    }

    private boolean onMenuItemSelected(MenuItem item) {
        return MenuHelper.handleMenuItem(r(), menu, item, selectedApp,
                selectedApp.getDefaultContentId(),null);
    }

    private boolean showMarkerInfo(g_2 marker) {
        selectedApp = (App)markerApps.get(marker);
        infoWindow.setVisibility(View.VISIBLE);
        titleView.setText(selectedApp.getTitle());
        distanceView.setText(selectedApp.getDistance());


        int widthPx = 320;
        int heightPx = 60;
        if (!selectedApp.getImageUrl().isEmpty()) {
            f5.d_2.g().d(String.format(selectedApp.getImageUrl(),
                            widthPx,
                            heightPx
                    )
                    ,
                    logoView, new f5.c_2.b_2()
                            .v(true)
                            .u(true)
                            .A(true)
                            .y(new b_2(100))
                            .t()
            );
        } else {
            logoView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }





        String backgroundColor = selectedApp.getLogoAverageColor();
        if (!backgroundColor.isEmpty()) {
            infoWindow.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        return false;
    }

    private void hideInfoWindow(LatLng latLng) {
        infoWindow.setVisibility(View.GONE);
        selectedApp = null;
    }

    private void onMapReady(j2.c_2 map) {
        googleMap = map;
        if (googleMap != null) {
            googleMap.p(marker -> showMarkerInfo(marker));
            googleMap.n(latLng -> hideInfoWindow(latLng));
            refreshMarkers();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        markerApps = new HashMap();

        if (googleMap != null) {
            if (hasLocationPermission()) {
                googleMap.k(true);
                googleMap.h().b(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]
                        {
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, 1);

            if (cameraPosition != null)
                googleMap.i(
                        j2.b_2.a(cameraPosition)
                );
            else
                moveToCurrentLocation();
        }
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
        optionsButton = (ImageButton) infoWindow.findViewById(R.id.buttonOptions);
        optionsButton.setOnClickListener(this);

        titleView.setMaxLines(1);

        infoWindow.setVisibility(View.GONE);
        infoWindow.setClickable(true);
        infoWindow.setOnClickListener(this);

        mapView = (MapView) v.findViewById(R.id.map);
        try {
            j2.d_2.a(r().getApplicationContext());
        } catch (Exception e) {
        }
        mapView.b(savedInstanceState);
        mapView.a(map -> onMapReady(map));

        return v;
    }

    @Override
    public void r0() {
        super.r0();
        mapView.c();
    }

    @Override
    public void C0() {
        super.C0();
        mapView.e();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (hasLocationPermission()) {
            googleMap.k(true);
        }

        moveToCurrentLocation();
    }

    @Override
    public void H0() {
        super.H0();
        mapView.f();
        refreshMarkers();
    }

    public void refreshMarkers() {
        if (googleMap != null) {
            googleMap.e();

            List apps = AppDirectory.getInstance().getApps();

            if (apps != null && apps.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);


                double north = Integer.MIN_VALUE;
                double east = north;
                double south = Integer.MAX_VALUE;
                double west = south;

                for (Iterator i = apps.iterator(); i.hasNext(); ) {
                    App app = (App) i.next();

                    LatLng latLng = app.getLatLng();

                    if (latLng != null) {
                        g_2 m = googleMap.a(new h_2()
                                .o(latLng)
                                .k(l2.c_2.b(R.drawable.ic_marker))
                        );

                        markerApps.put(m, app);

                        east = Math.max(latLng.a, east);
                        west = Math.min(latLng.a, west);
                        north = Math.max(latLng.b, north);
                        south = Math.min(latLng.b, south);
                    }
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(east, north));
                builder.include(new LatLng(west, south));

                try {
                    pendingUpdate = j2.b_2.b(builder.build(), 50);
                    googleMap.d(pendingUpdate, 600, null);
                    pendingUpdate = null;
                } catch (Exception e) {
                    // retry the camera update once the map reports a camera position
                    googleMap.l(position -> onCameraMoveFinished(position));
                }

            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v instanceof ImageButton) {
            // Inflating the Popup using xml file
            PopupMenu popup = new PopupMenu(r(), v);
            popup.inflate(R.menu.app);
            MenuHelper.prepareMenu(popup.getMenu(), selectedApp);
            menu = popup.getMenu();

            // registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

            popup.show();
        } else {
            final Intent i = new Intent("OPEN_APP");
            i.putExtra("OPEN_APP_PUBLIC_ID", selectedApp.getPublicId());

            c0.a_2
                    .b(r())
                    .e(i);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.d();
    }

    @Override
    public void t0() {
        super.t0();
        if (googleMap != null) cameraPosition = googleMap.f();
    }

    private void onCameraMoveFinished(CameraPosition p) {
        if (pendingUpdate != null) {
            googleMap.d(pendingUpdate, 600, null);
            pendingUpdate = null;
            googleMap.l(null);
        }
    }

    private void moveToCurrentLocation() {
        if (hasLocationPermission()) {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            LocationManager locationManager = (LocationManager) r().getSystemService(Context.LOCATION_SERVICE);

            final String provider = locationManager.getBestProvider(criteria, true);

            if (provider == null) {
                new AlertDialog.Builder(r())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(R.string.dialog_error_gps)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                        .show();
            } else {
                Location loc = locationManager.getLastKnownLocation(provider);

                if (loc != null && loc.getLatitude() > 0 && loc.getLongitude() > 0) {
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());

                    googleMap.i(j2.b_2.a(new CameraPosition(latLng,16,45,0)));
                }
            }

        }
    }

}
