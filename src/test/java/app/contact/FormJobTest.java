package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.client.CyvibexApi;
import app.ui2.MultiSelectView;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

/** The `cf` form of the home app (enf001): checks, location prompt, submit, result. */
@RunWith(RobolectricTestRunner.class)
public class FormJobTest {

    /**
     * Returns the direct children of formContainer in layout order, so field indexes match the
     * form's field order and the submit button is the last entry.
     */
    static List<View> fields(FormFragment form) {
        ViewGroup container = form.getView().findViewById(R.id.formContainer);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) views.add(container.getChildAt(i));
        return views;
    }

    /**
     * Matches on getClass() == kind rather than instanceof, so a view of a subclass is never
     * returned under its parent's type; list order is kept, so get(0) is the first field of that
     * exact type.
     */
    static <T extends View> List<T> of(List<View> views, Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (View v : views) if (v.getClass() == kind) found.add(kind.cast(v));
        return found;
    }

    /**
     * Only the most recently created dialog is reachable this way, so each step that opens a
     * dialog must read it before the next dialog appears.
     */
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Submits, declines the location prompt and waits for the answer's dialog; the stand-ins start again afterwards. */
    private static void submitDecliningLocation(View submit) throws Exception {
        try {
            // The click first raises the location prompt; declining it with the negative button
            // still sends the form.
            submit.performClick();
            AlertDialog prompt = latest();
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // This waits for a dialog other than the prompt to be showing, which is the one the
            // submission's result opens.
            StandIns.waitFor(() -> latest() != prompt && latest().isShowing());
        } finally {
            StandIns.start();
        }
    }

    @Test
    public void requiredSelectionLimitDeclinedLocationAndSendErrorAreHandled() throws Exception {
        HomeApp home = HomeApp.open();
        // This baseline lets the later assertion show that neither failed validation nor the
        // selection limit sent anything.
        int sent = StandIns.catalogue.received("form").size();
        List<View> views = fields((FormFragment) home.load("enf001"));
        Button submit = (Button) views.get(views.size() - 1);
        // With the required fields empty, submitting shows the fieldRequired message, marks the
        // first text field with an error and leaves the button usable.
        submit.performClick();
        assertEquals(home.activity.getString(R.string.fieldRequired), shadowOf(latest()).getMessage().toString());
        assertNotNull(of(views, EditText.class).get(0).getError());
        assertTrue(submit.isEnabled());

        MultiSelectView topics = of(views, MultiSelectView.class).get(0);
        // Before anything is chosen, the selector shows its "Temas" hint.
        assertEquals("Temas", topics.getSelectedItem());
        topics.performClick();
        AlertDialog choices = latest();
        // Three picks against a limit of two: the third opens the maxSelectionReached dialog,
        // formatted with 2, and the selection keeps only the first two items.
        shadowOf(choices).clickOnItem(0);
        shadowOf(choices).clickOnItem(1);
        shadowOf(choices).clickOnItem(2);
        assertEquals(String.format(home.activity.getString(R.string.maxSelectionReached), 2), shadowOf(latest()).getMessage().toString());
        assertEquals("[Vacunas, Curas]", topics.getSelectedStrings().toString());
        assertEquals(sent, StandIns.catalogue.received("form").size());

        // Declining the location still sends; a server that cannot be reached gives the error and a usable button.
        of(views, EditText.class).get(0).setText("Ana");
        of(views, EditText.class).get(2).setText("Consulta");
        of(views, CheckBox.class).get(0).setChecked(true);
        // This points the client at port 1 of the loopback address, so the request fails to
        // connect and the error path runs.
        CyvibexApi.apiUrl = "http://127.0.0.1:1/api/v1/";
        submitDecliningLocation(submit);
        assertEquals(home.activity.getString(R.string.submitErrorTitle), shadowOf(latest()).getTitle().toString());
        // Dismissing the error re-enables the submit button, so the form can be sent again.
        MainScreen.click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(submit.isEnabled());
    }

    @Test
    public void answersWithLocationAreSentAndTheResultShown() throws Exception {
        HomeApp home = HomeApp.open();
        // The permission is granted and a GPS fix is simulated before the form loads, so accepting
        // the prompt has a location to attach.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) home.activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.41);
        here.setLongitude(-3.69);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        List<View> views = fields((FormFragment) home.load("enf001"));
        List<EditText> texts = of(views, EditText.class);
        texts.get(0).setText("Ana");
        texts.get(2).setText("Me duele el brazo");
        of(views, CheckBox.class).get(0).setChecked(true);
        MultiSelectView topics = of(views, MultiSelectView.class).get(0);
        topics.performClick();
        shadowOf(latest()).clickOnItem(0);
        assertEquals("Tarde", of(views, Spinner.class).get(0).getSelectedItem());
        // Because it is taken after all edits, the form appended by this submit is the entry at
        // index sent.
        int sent = StandIns.catalogue.forms().size();

        ((Button) views.get(views.size() - 1)).performClick();
        AlertDialog prompt = latest();
        assertEquals(home.activity.getString(R.string.geoInfoTitle), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> StandIns.catalogue.forms().size() > sent);
        JsonObject answers = StandIns.catalogue.forms().get(sent).getAsJsonObject("enf001");
        assertEquals("3", answers.get("version").getAsString());
        // One value per field, in field order: the name, the empty second text, the message, the
        // spinner's default, the single chosen topic as a string, the checked box as true, and an
        // empty array for the last field.
        assertEquals("[\"Ana\",\"\",\"Me duele el brazo\",\"Tarde\",\"Vacunas\",true,[]]", answers.get("values").toString());
        // The geo latitude is the one from the simulated fix.
        assertEquals(40.41, answers.getAsJsonObject("geo").get("lat").getAsDouble(), 1e-9);

        StandIns.waitFor(() -> latest() != prompt && latest().isShowing());
        assertEquals(home.activity.getString(R.string.submitSuccess), shadowOf(latest()).getMessage().toString());
        MainScreen.click(latest(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog returns to the enf000 home list.
        assertNotNull(home.shown("enf000"));
    }

    /** A server that takes the form and answers without an error flag gives the success message. */
    @Test
    public void answerWithoutErrorFlagShowsSuccess() throws Exception {
        HomeApp home = HomeApp.open();
        List<View> views = fields((FormFragment) home.load("enf001"));
        of(views, EditText.class).get(0).setText("Ana");
        of(views, EditText.class).get(2).setText("Consulta");
        of(views, CheckBox.class).get(0).setChecked(true);
        of(views, MultiSelectView.class).get(0).performClick();
        shadowOf(latest()).clickOnItem(0);
        CyvibexApi.apiUrl = CyvibexApi.baseUrl + "api/v1/log?"; // the stand-in answers {} there
        submitDecliningLocation(views.get(views.size() - 1));
        assertEquals(home.activity.getString(R.string.submitSuccess), shadowOf(latest()).getMessage().toString());
    }
}
