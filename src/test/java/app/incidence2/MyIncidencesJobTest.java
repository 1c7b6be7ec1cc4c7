/*
 * Tests the list of the user's incidences in MainActivity, and holds the helpers that
 * IncidenceDetailJobTest reuses. startMain starts StandIns and MainActivity and waits for the home
 * content; openList taps the drawer item and waits for a newly resumed list fragment to finish
 * loading; create sends an incidence through IncidenceApi and waits for the broadcast that it was
 * sent. The test walks from the empty state through three created incidences to deleting one and
 * then all, checking the rows, the requests sent and the empty-state button along the way.
 */
package app.incidence2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.incidence.Incidence;
import app.incidence.IncidenceApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.core.activity.GiActivity;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.MainScreen;
import support.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MyIncidencesJobTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        controller = startMain();
    }

    @After
    public void tearDown() {
        controller.pause().stop();   // receivers live in the process-wide LocalBroadcastManager
    }

    /** MainActivity against the stand-ins, once its home content has loaded. */
    static ActivityController<MainActivity> startMain() throws Exception {
        StandIns.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.loaded(controller.get());
        return controller;
    }

    /** The drawer's incidences item; returns the list once it has loaded. */
    static MainMenuFragment openList(MainActivity main) {
        // The fragments present before the click are kept so the wait only accepts a fragment
        // added by this click, not one left shown by an earlier openList.
        List<Fragment> before = main.getSupportFragmentManager().getFragments();
        MainScreen.click(main, R.id.buttonIncidences);
        StandIns.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MainMenuFragment && !before.contains(f) && f.isResumed()));
        MainMenuFragment fragment = (MainMenuFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainMenuFragment).findFirst().get();
        // Loading has ended once the progress view is gone; idling the main looper then lets the
        // list lay out its rows.
        StandIns.waitFor(() -> fragment.getView().findViewById(R.id.PROGRESS).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Sends an incidence as the form does (IncidenceApi.sendIncidence); photos are JPEG files made here. */
    static void create(Context context, String type, double latitude, double longitude, String address, int photos)
            throws Exception {
        // Each photo is a blank 40x30 JPEG in the cache directory, passed as a file URL; with
        // photos 0 the list stays empty.
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            File file = File.createTempFile("photo", ".jpg", context.getCacheDir());
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
            urls.add("file://" + file.getAbsolutePath());
        }
        JsonObject typeObject = new JsonObject();
        typeObject.addProperty("id", type);
        // The one-element array lets the receiver and the wait lambda share the flag; the receiver
        // is registered before sending so the broadcast cannot be missed.
        boolean[] sent = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { sent[0] = true; }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("SERVER_DID_SEND_INCIDENCE"));
        IncidenceApi.getInstance().sendIncidence(new Incidence(typeObject, latitude, longitude, "Ana",
                "ana@ejemplo.es", "600000000", "Aviso de " + type, address, urls));
        StandIns.waitFor(() -> sent[0]);
        // Unregistering keeps receivers of earlier calls from piling up in the process-wide
        // manager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Joins title, subtitle and status of each laid-out child row with spaces, giving for example
     * "Alumbrado público #<number> Recibida"; rows not laid out are not read.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.ROW_TITLE)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ROW_SUBTITLE)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ROW_STATUS)).getText());
        }
        return rows;
    }

    /** Long-presses a row and picks an item of its context menu. */
    private static void contextItem(ListView list, int row, int item) {
        // The long press shows the context menu as the latest dialog; item 0 deletes the row and
        // item 1 asks to delete all.
        list.getChildAt(row).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listDeleteDeleteAllAndNewIncidence() throws Exception {
        MainActivity main = controller.get();
        MainMenuFragment fragment = openList(main);
        assertEquals(main.getString(R.string.TITLE), main.getTitle().toString());
        // With nothing created yet the empty-state button shows; tapping it starts GiActivity with
        // the owner id as an extra.
        View empty = fragment.getView().findViewById(R.id.EMPTY_STATE_BUTTON);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        Intent gi = MainScreen.nextStarted(main);
        assertEquals(GiActivity.class.getName(), gi.getComponent().getClassName());
        assertEquals("demo-owner", gi.getStringExtra("OWNER_ID"));

        create(main, "alumbrado", 40.42, -3.69, "", 0);
        create(main, "limpieza", 0, 0, "Calle Mayor 1", 0);
        create(main, "otros", 0, 0, "Plaza Mayor", 0);
        // Reopening the list loads it again with the three new incidences.
        fragment = openList(main);
        ListView list = fragment.getView().findViewById(R.id.LIST);
        List<String> shown = rows(list);
        assertEquals(3, shown.size());
        // Row 0 is the first incidence created, shown with its type label, number and state.
        assertTrue(shown.get(0), shown.get(0).matches("Alumbrado público #\\d+ Recibida"));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.EMPTY_STATE_BUTTON).getVisibility());

        contextItem(list, 0, 0);   // delete
        // Deleting is asynchronous; once done, the remaining rows must be the old rows 1 and 2 in
        // the same order.
        StandIns.waitFor(() -> list.getChildCount() == 2);
        assertEquals(shown.subList(1, 3), rows(list));
        // The last request received by the incidences endpoint carries two ids once one of three
        // is deleted.
        JsonObject request = (JsonObject) StandIns.reports.received("incidences")
                .get(StandIns.reports.received("incidences").size() - 1);
        assertEquals(2, request.getAsJsonArray("ids").size());

        // Delete all asks for confirmation first; pressing the positive button empties the list
        // and the empty-state button shows again.
        contextItem(list, 0, 1);   // delete all, after confirming
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.MESSAGE_DELETE_ALL), String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.EMPTY_STATE_BUTTON).getVisibility());
    }
}
