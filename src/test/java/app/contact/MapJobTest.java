package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;

@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

    private static Marker marker(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> java.util.Objects.equals(title, m.getTitle())).findFirst().get();
    }

    /** C16: markers and tracks (own and from the external source, hidden ones left out), fitted camera, type picker, marker and info-window taps. */
    @Test
    public void mapShowsMarkersAndTracksAndOpensLinkedContent() throws Exception {
        HomeApp home = HomeApp.open();
        MapFragment2 page = (MapFragment2) home.load("enf013");
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap[] delivered = new GoogleMap[1];
        mapFragment.getMapAsync(m -> delivered[0] = m);
        home.idle();
        GoogleMap map = delivered[0];

        assertEquals(3, map.getMarkers().size());
        assertEquals("Abierta 24 h", marker(map, "Farmacia").getSnippet());
        assertEquals(2, map.getPolylines().size());
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.latitude > 40.408 && target.latitude < 40.4153);
        assertTrue(target.longitude > -3.6935 && target.longitude < -3.6845);
        assertEquals(1, map.getMapType());

        shadowOf(home.activity).clickMenuItem(R.id.map_type);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        shadowOf(picker).clickOnItem(3);
        assertEquals(4, map.getMapType());

        assertTrue(map.clickMarker(marker(map, null)));
        home.idle();
        assertTrue(home.shown("enf012") instanceof GalleryFragment);
        map.clickInfoWindow(marker(map, "Consulta"));
        home.idle();
        assertTrue(home.shown("enf002") instanceof ContactFragment);
    }
}
