/*
 * Drives the incidence detail screen from the incidence list in MainActivity. setUp sends two
 * incidences through the helpers of MyIncidencesJobTest and reopens the list so both rows show;
 * open taps a row and builds the detail activity from the intent that tap started. reply fills and
 * sends the reply form, waits until the form is usable again or a real alert shows, and returns
 * that alert's message or null. The main test covers the shown fields, photos, notes, map, a reply
 * that goes through, an unreachable server, and a reply to the second incidence, whose replies are
 * disabled.
 */
package app.incidence2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.incidence.IncidenceApi;
import app.incidence.IncidenceList;

import com.belrenia.core.activities.IncidenceDetailActivity;
import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.JsonObject;

import java.util.List;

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
public class IncidenceDetailJobTest {

    private ActivityController<MainActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        controller = MyIncidencesJobTest.startMain();
        MainActivity main = controller.get();
        MyIncidencesJobTest.openList(main);
        MyIncidencesJobTest.create(main, "alumbrado", 40.42, -3.69, "Calle Mayor 1", 2);
        MyIncidencesJobTest.create(main, "otros", 0, 0, "Plaza Mayor", 0);
        // The list is opened again after both incidences are sent so its rows include them: row 0
        // is the one with a location and two photos, row 1 the one at 0,0 with none.
        list = MyIncidencesJobTest.openList(main).getView().findViewById(R.id.LIST);
    }

    @After
    public void tearDown() {
        // Stopping MainActivity after each test keeps what it registered from reaching the next
        // test.
        controller.pause().stop();
    }

    /** Taps a row of the list and builds the detail screen it starts. */
    private IncidenceDetailActivity open(int row) {
        // The item id passed equals the row; the tap must start the detail activity, whose intent
        // nextStarted takes from MainActivity.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = MainScreen.nextStarted(controller.get());
        return Robolectric.buildActivity(IncidenceDetailActivity.class, intent).setup().get();
    }

    private static String text(IncidenceDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the reply went through or no alert is showing, otherwise the showing
     * alert's message; the send button must already be enabled.
     */
    private static String reply(IncidenceDetailActivity detail, String note) {
        ((EditText) detail.findViewById(R.id.reply_input)).setText(note);
        assertTrue(detail.findViewById(R.id.send_button).isEnabled());
        detail.findViewById(R.id.send_button).performClick();
        // The wait ends when the input is enabled again or a real alert shows; ProgressDialog is a
        // subclass of AlertDialog, so it is excluded to keep the wait from ending while the send
        // is still running.
        StandIns.waitFor(() -> detail.findViewById(R.id.reply_input).isEnabled()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A progress dialog or a dismissed alert counts as no message, which is why a successful
        // reply returns null even though some dialog is the latest.
        return dialog instanceof android.app.ProgressDialog || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void detailShowsTheIncidenceAndRepliesGetTheirOutcomes() {
        IncidenceDetailActivity detail = open(0);
        assertEquals("Alumbrado público", text(detail, R.id.title));
        assertTrue(text(detail, R.id.number).matches("#\\d+"));
        assertEquals("Recibida", text(detail, R.id.state_label));
        // Four fields are joined with spaces and compared in one assertion; the address is the one
        // passed to create in setUp.
        assertEquals("Ana ana@ejemplo.es 600000000 Calle Mayor 1", text(detail, R.id.user_name) + " "
                + text(detail, R.id.user_email) + " " + text(detail, R.id.user_phone) + " " + text(detail, R.id.address));
        ImageView photo = detail.findViewById(R.id.photo_2);   // the uploaded landscape picture replaces the square placeholder
        // The photo loads asynchronously; the wait ends once the shown bitmap is wider than tall,
        // as the 40x30 JPEGs made by create are.
        StandIns.waitFor(() -> {
            android.graphics.Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            return shown.getWidth() > shown.getHeight();
        });
        // Only two photos were sent, so the third slot stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.photo_3).getVisibility());
        LinearLayout notes = detail.findViewById(R.id.notes_container);
        assertEquals(1, notes.getChildCount());
        assertEquals("Hemos recibido tu incidencia. Gracias.", ((TextView) notes.getChildAt(0).findViewById(R.id.note_text)).getText().toString());
        // The one-element array lets the lambda hand the map back; idling the main looper runs the
        // getMapAsync callback and places the marker.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.42, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(17, map[0].getCameraPosition().zoom, 0);

        // A reply that goes through returns null and shows as the second note, and the last
        // addNote request received carries its text.
        assertEquals(null, reply(detail, "Sigue apagada"));
        assertEquals(2, notes.getChildCount());
        assertEquals("Sigue apagada", ((TextView) notes.getChildAt(1).findViewById(R.id.note_text)).getText().toString());
        List<Object> sent = StandIns.reports.received("addNote");
        assertEquals("Sigue apagada", ((JsonObject) sent.get(sent.size() - 1)).get("note").getAsString());

        String apiUrl = IncidenceApi.apiUrl;
        IncidenceApi.apiUrl = "http://127.0.0.1:1/api/v1/";   // the server cannot be reached
        // A failed reply shows the reply_error alert and keeps the typed text and an enabled
        // button so it can be sent again.
        assertEquals(detail.getString(R.string.reply_error), reply(detail, "Otra vez"));
        assertEquals("Otra vez", ((EditText) detail.findViewById(R.id.reply_input)).getText().toString());
        assertTrue(detail.findViewById(R.id.send_button).isEnabled());
        // Dismissing the alert matters because reply reads the latest dialog, and a showing error
        // alert would be taken as the next reply's outcome.
        ShadowDialog.getLatestDialog().dismiss();

        // apiUrl is a static field, so it is put back before the next request reaches the server.
        IncidenceApi.apiUrl = apiUrl;
        IncidenceDetailActivity refused = open(1);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.no_location).getVisibility());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.no_photos).getVisibility());
        // For the second incidence the reply shows reply_disabled and the form is hidden
        // afterwards.
        assertEquals(refused.getString(R.string.reply_disabled), reply(refused, "¿Hay novedades?"));
        assertEquals(View.GONE, refused.findViewById(R.id.reply_form).getVisibility());
    }

    /** An incidence the server lists with no notes yet: a sent reply shows as its first note. */
    @Test
    public void replyShowsOnAnIncidenceWithoutNotes() {
        // The notes are cleared in place in the IncidenceList singleton, so the detail screen
        // built next starts with its notes container hidden.
        IncidenceList.getInstance().getIncidence(0).getPublicNotes().clear();
        IncidenceDetailActivity detail = open(0);
        LinearLayout notes = detail.findViewById(R.id.notes_container);
        assertEquals(View.GONE, notes.getVisibility());
        assertEquals(null, reply(detail, "Sigue apagada"));
        assertEquals(1, notes.getChildCount());
        assertEquals(View.VISIBLE, notes.getVisibility());
    }
}
