/*
 * Robolectric tests for the map page and the map card, run against the test double of GoogleMap.
 * Each test obtains the map by registering a getMapAsync callback, storing the map in a
 * one-element array (a lambda cannot assign a local) and idling the looper so the callback has run
 * before the array is read. From there they count markers and polylines, read the camera, switch
 * the map type through the menu picker and click markers or info windows to check which page
 * opens.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;

@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

    /**
     * Uses Objects.equals, so a null title finds the first untitled marker; get() throws
     * NoSuchElementException when no marker matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> java.util.Objects.equals(title, m.getTitle())).findFirst().get();
    }

    /** Markers and tracks (own and from the external source, hidden ones left out), fitted camera, type picker, marker and info-window taps. */
    @Test
    public void mapShowsMarkersAndTracksAndOpensLinkedContent() throws Exception {
        HomeApp home = HomeApp.open();
        MapPageFragment page = (MapPageFragment) home.load("enf013");
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap[] delivered = new GoogleMap[1];
        mapFragment.getMapAsync(m -> delivered[0] = m);
        home.idle();
        GoogleMap map = delivered[0];

        // Three markers and two polylines remain once hidden items and tracks are left out.
        assertEquals(3, map.getMarkers().size());
        assertEquals("Abierta 24 h", marker(map, "Farmacia").getSnippet());
        assertEquals(2, map.getPolylines().size());
        // The fitted camera's target must fall inside this small box around the items rather than
        // on any single point.
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.latitude > 40.408 && target.latitude < 40.4153);
        assertTrue(target.longitude > -3.6935 && target.longitude < -3.6845);
        // The map starts as type 1, the normal map. In the picker, position 0 is checked for that
        // type, and choosing position 3 gives type 4, the hybrid map.
        assertEquals(1, map.getMapType());

        shadowOf(home.activity).clickMenuItem(R.id.map_type);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        shadowOf(picker).clickOnItem(3);
        assertEquals(4, map.getMapType());

        // clickMarker returns true when the app consumes the click; the untitled marker opens the
        // enf012 gallery, and the "Consulta" info window opens the enf002 contact page.
        assertTrue(map.clickMarker(marker(map, null)));
        home.idle();
        assertTrue(home.shown("enf012") instanceof GalleryFragment);
        map.clickInfoWindow(marker(map, "Consulta"));
        home.idle();
        assertTrue(home.shown("enf002") instanceof ContactFragment);
    }

    /** The map of the card page's map card, shown by scrolling to it. */
    private static GoogleMap cardMap(HomeApp home, CardListFragment page) {
        ((RecyclerView) page.getView().findViewById(R.id.itemList)).scrollToPosition(4);
        // The layout pass after scrolling binds the map card at position 4, and only then does its
        // SupportMapFragment exist.
        home.idle();
        // The card's map fragment is registered with the activity's fragment manager, not with the
        // page's child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) home.activity.getSupportFragmentManager().findFragmentById(R.id.FRAGMENT);
        GoogleMap[] delivered = new GoogleMap[1];
        mapFragment.getMapAsync(m -> delivered[0] = m);
        home.idle();
        return delivered[0];
    }

    /** With no camera saved, the map starts on the last fix (here west of Greenwich, tilted 45°); its one marker is then zoomed to in that camera. */
    @Test
    public void mapStartsOnTheLastFixWestOfGreenwich() throws Exception {
        HomeApp home = HomeApp.open();
        // The fix is supplied as the last known location, not as a live update, so the start
        // position comes from the last fix alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) home.activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MapPageFragment page = (MapPageFragment) home.load("enf014");
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap[] delivered = new GoogleMap[1];
        mapFragment.getMapAsync(m -> delivered[0] = m);
        home.idle();

        assertEquals("Farmacia", delivered[0].getMarkers().get(0).getTitle());
        // The camera ends on the marker's latitude (40.408) rather than the fix's (40.4168) but
        // keeps the 45° tilt, so zooming to the marker reuses that camera.
        assertEquals(40.408, delivered[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(45, delivered[0].getCameraPosition().tilt, 0);
    }

    /** A map card leaves out the items and tracks hidden on this platform, as a map page does. */
    @Test
    public void mapCardLeavesOutHiddenItemsAndTracks() throws Exception {
        HomeApp home = HomeApp.open();
        GoogleMap map = cardMap(home, (CardListFragment) home.load("enf007"));

        // Of the items, only "Consulta" survives the platform filter on this card, and no track
        // does.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Consulta", map.getMarkers().get(0).getTitle());
        assertEquals(0, map.getPolylines().size());
    }

    /** Leaving the card page and coming back: the map of the gone view is no longer redrawn on resume. */
    @Test
    public void cardPageReopenedLeavesTheGoneViewsMapAlone() throws Exception {
        HomeApp home = HomeApp.open();
        GoogleMap old = cardMap(home, (CardListFragment) home.load("enf007"));
        Marker drawn = old.getMarkers().get(0);

        assertNotNull(home.load("enf010"));
        // Going back to enf007 rebuilds its view, while the earlier map object is kept for
        // comparison.
        home.activity.onBackPressed();
        home.idle();

        assertNotNull(home.shown("enf007"));
        // The very same Marker instance is still on the old map, showing it was neither cleared
        // nor redrawn on resume.
        assertSame(drawn, old.getMarkers().get(0));
    }
}
