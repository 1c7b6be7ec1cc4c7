/*
 * Lets the user pick a position by panning a map under a fixed pin, then returns that position to
 * the caller. The start position arrives as the "CURRENT_LATITUDE" and "CURRENT_LONGITUDE" extras,
 * and the server's default is used for any value that is missing. A camera listener copies the map
 * centre into the two current fields. The accept menu item validates those fields and sends them
 * back under the same extra names with RESULT_OK.
 */
package com.belrenia.core.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.cyvibex.adhoc.enfermeriablog.R;

import app.incidence.IncidenceStorage;
import app.incidence.IncidenceApi;
import app.incidence.ServerSettings;
import app.incidence.ToolbarStyler;

import validation.CoordinatesValidator;

public class IncidenceMapActivity extends AppCompatActivity {

    /**
     * A value of 0.0 counts as "not given" in onMapReady, and the field then holds the latest
     * camera centre.
     */
    private Double currentLatitude = 0.0;
    private Double currentLongitude = 0.0;

    private GoogleMap map;
    private MapFragment mapFragment;

    /**
     * Below API 23 the permission is granted at install, so only newer devices need the runtime
     * check.
     */
    private boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
               || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing until both the permission and the map are present. It is called from onMapReady
     * and after a grant.
     */
    private void enableMyLocation() {
        if (!hasLocationPermission()) {
            return;
        }

        if (map != null) {
            if (hasLocationPermission()) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ToolbarStyler.applyStyle(this, toolbar);

        ImageView mapIcon = findViewById(R.id.map_pin);
        mapIcon.setColorFilter(IncidenceApi.getInstance().getSession().getColor());

        currentLatitude = getIntent().getDoubleExtra("CURRENT_LATITUDE", 0.0);
        currentLongitude = getIntent().getDoubleExtra("CURRENT_LONGITUDE", 0.0);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady.
        if (map == null) {
            mapFragment.getMapAsync(this::onMapReady);
        }
    }

    private void onMapReady(GoogleMap map) {
        this.map = map;
        if (map == null) {
            return;
        }

        enableMyLocation();

        // Without a given position, start at the server's default position
        ServerSettings serverSettings = IncidenceStorage.getInstance().getSettings();
        // For example, extras (0.0, -3.7) start at the server's latitude and -3.7.
        Double latitude = currentLatitude != 0.0 ? currentLatitude : serverSettings.getLatitude();
        Double longitude = currentLongitude != 0.0 ? currentLongitude : serverSettings.getLongitude();

        CameraPosition camera = new CameraPosition.Builder()
            .target(new LatLng(latitude, longitude))
            .zoom(14.0f)
            .build();
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        // Keeps the current fields in step with every pan, so accepting returns the centre under
        // the pin.
        this.map.setOnCameraChangeListener(this::onCameraChanged);
    }

    private void onCameraChanged(CameraPosition camera) {
        currentLatitude = map.getCameraPosition().target.latitude;
        currentLongitude = map.getCameraPosition().target.longitude;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.incidence_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If validation fails, nothing is returned and the call falls through to the superclass.
        if (item.getItemId() == R.id.accept) {
            if (CoordinatesValidator.isValid(currentLatitude, currentLongitude, this)) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("CURRENT_LATITUDE", currentLatitude);
                returnIntent.putExtra("CURRENT_LONGITUDE", currentLongitude);
                setResult(RESULT_OK, returnIntent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks only the first result, for any request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation();
        }
    }
}
