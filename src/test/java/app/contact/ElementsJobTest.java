/*
 * Checks content elements that act outside a page, plus content links, the nearest-location link
 * and unknown kinds. opened loads an element id, expects null from load because no page is pushed,
 * and returns the intent started in its place. The nearest-location tests steer the choice either
 * through VisibilityChecker's private location field, set by reflection, or through the items'
 * date windows. The last test shifts the default time zone and restores it.
 */
package app.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import app.client.VisibilityChecker;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.GiActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.MainScreen;

@RunWith(RobolectricTestRunner.class)
public class ElementsJobTest {

    private static Intent opened(HomeApp home, String id) {
        assertNull(home.load(id));
        return MainScreen.nextStarted(home.activity);
    }

    /** E-mail, phone, calendar event, related app and incidences open their outside screen without a page. */
    @Test
    public void elementsOpenOutsideScreens() throws Exception {
        HomeApp home = HomeApp.open();
        // The mail element wraps its SEND intent in EXTRA_INTENT, as Intent.createChooser does. To
        // and cc travel as separate arrays.
        Intent mail = opened(home, "enf017").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"lucia@enfermeriablog.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"consultas@enfermeriablog.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        Intent dial = opened(home, "enf018");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34910000001", dial.getDataString());

        Intent event = opened(home, "enf019");
        assertEquals("Jornada de vacunación", event.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end are epoch milliseconds, 14,400,000 ms (four hours) apart.
        assertEquals(1773565200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1773579600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The description is the event text, a blank line, then its link.
        assertEquals("Trae tu cartilla.\n\nhttps://www.enfermeriablog.example/vacunas", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Calle de Atocha 117, Madrid", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        Intent related = opened(home, "enf020");
        assertEquals(AppActivity.class.getName(), related.getComponent().getClassName());
        // A related app opens AppActivity with the public id, '@' included.
        assertEquals("@farmaciacentro", related.getStringExtra("APP_PUBLIC_ID"));

        Intent incidences = opened(home, "enf021");
        assertEquals(GiActivity.class.getName(), incidences.getComponent().getClassName());
        // Incidences open GiActivity with the owner id as an extra.
        assertEquals("demo-owner", incidences.getStringExtra("OWNER_ID"));
    }

    /** The dialog offers its visible buttons, one of which opens content; the action element broadcasts its action. */
    @Test
    public void dialogButtonsOpenContentAndActionIsBroadcast() throws Exception {
        HomeApp home = HomeApp.open();
        assertNull(home.load("enf015"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog uses its own layout: the message is in dialog_message and the buttons are a
        // ListView in dialog_buttons.
        assertEquals("Elige una opción.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        ListView buttons = dialog.findViewById(R.id.dialog_buttons);
        // Only visible buttons are listed; this dialog has two.
        assertEquals(2, buttons.getAdapter().getCount());
        // getView builds the row at index 1, and performClick runs its listener, which opens
        // enf012.
        buttons.getAdapter().getView(1, null, buttons).performClick();
        home.idle();
        assertTrue(home.shown("enf012") instanceof GalleryFragment);

        // Collection starts before enf016 loads, so the broadcast the element sends is captured.
        List<Object> actions = MainScreen.received("ACTION", "ACTION");
        assertNull(home.load("enf016"));
        assertEquals(List.of("ACTION_OPEN_SEARCH_CATEGORIES"), actions);
    }

    /** A content link shows the linked content, the nearest-location link the nearest centre (default without a fix), an unknown kind the message page. */
    @Test
    public void linksResolveAndUnknownKindShowsMessage() throws Exception {
        HomeApp home = HomeApp.open();
        assertTrue(home.load("enf022") instanceof ImageFragment);

        // Clearing VisibilityChecker's location leaves enf023 with no fix, so the default item is
        // shown.
        Field fix = VisibilityChecker.class.getDeclaredField("location");
        fix.setAccessible(true);
        fix.set(VisibilityChecker.getInstance(null), null);
        assertTrue(home.load("enf023") instanceof WebFragment);
        assertTrue(((WebFragment) home.shown("enf023")).getData().optString("text").contains("Centro norte"));

        // A fix at latitude 40.386, longitude -3.716 must select the southern centre. The field is
        // cleared again before asserting, so later loads see no fix.
        Location south = new Location("gps");
        south.setLatitude(40.386);
        south.setLongitude(-3.716);
        fix.set(VisibilityChecker.getInstance(null), south);
        WebFragment nearest = (WebFragment) home.load("enf023");
        fix.set(VisibilityChecker.getInstance(null), null);
        assertTrue(nearest.getData().optString("text").contains("Centro sur"));

        // An unknown element kind falls back to MessageFragment, whose text names the app.
        MessageFragment message = (MessageFragment) home.load("enf027");
        assertEquals("Este contenido no se puede mostrar en esta versión de " + home.activity.getString(R.string.app_name) + ".",
                ((TextView) message.getView().findViewById(R.id.MESSAGE)).getText().toString());
    }

    /** The nearest-location link takes the item whose date window began last, a month apart or not. */
    @Test
    public void nearestLinkRanksDateWindowsByTheirStart() throws Exception {
        HomeApp home = HomeApp.open();
        // Start values are epoch seconds, hence the division by 1000. Item 0 began 30 × 86400 =
        // 2,592,000 s ago and item 1 began 86,400 s ago, so item 1 began last.
        long now = System.currentTimeMillis() / 1000;
        JSONArray items = home.content.getApp().getAllContents().getJSONObject("enf023").getJSONObject("data").getJSONArray("items");
        items.getJSONObject(0).put("visibility", new JSONObject().put("date", new JSONObject().put("start", now - 30 * 86400)));
        items.getJSONObject(1).put("visibility", new JSONObject().put("date", new JSONObject().put("start", now - 86400)));
        WebFragment nearest = (WebFragment) home.load("enf023");
        assertTrue(nearest.getData().optString("text").contains("Centro sur"));
    }

    /** A calendar event opens at the same instants on a device set west of UTC. */
    @Test
    public void calendarEventTimesDoNotShiftWithTheTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // America/Mexico_City is west of UTC. The expected instants stay the same, so the event
        // times must not be read as local wall-clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            Intent event = opened(HomeApp.open(), "enf019");
            assertEquals(1773565200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(1773579600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        } finally {
            // TimeZone.setDefault is process-wide, so the zone is restored even if an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }
}
