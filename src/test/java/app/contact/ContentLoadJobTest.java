/*
 * Tests loading an app end to end. start opens AppActivity for a public id, and StandIns.waitFor
 * polls until a given content id is shown. dialog and click drive the alert dialogs the load
 * raises. setUp calls StandIns.start and clears the stored locale code, and tearDown clears it
 * again. That way a language chosen in one test cannot make another skip its dialog. The tests
 * that need an already loaded app go through HomeApp, whose load and shown follow the content back
 * stack.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.HomeApp.shown;
import static support.HomeApp.start;
import static support.MainScreen.click;
import static support.MainScreen.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.client.AppConfig;
import app.client.CyvibexApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

/** Loading an app (header, theme, root content, load errors), its language, privacy consent, navigation and app menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentLoadJobTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        AppConfig.get().saveLocaleCode("");
    }

    @After
    public void tearDown() {
        AppConfig.get().saveLocaleCode("");
    }

    @Test
    public void loadsAppWithHeaderTitleThemeAndRootContent() {
        AppActivity a = start("@enfermeriablog").get();
        StandIns.waitFor(() -> shown(a, "enf000") != null);
        // The toolbar title is read only once root content enf000 is shown, since the app header
        // sets it.
        assertEquals("Enfermería Blog", a.getToolbar().getTitle().toString());
        View header = MainScreen.shown(a).getView().findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // On the root content the header takes the fixed headerHeight dimension; deeper contents
        // use the toolbar height instead.
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.headerHeight), header.getLayoutParams().height);
        assertNotNull(((ContentFragment) MainScreen.shown(a)).getApp().getTheme());
    }

    @Test
    public void loadErrorsOfferRetryOfflineCopyBrowserAndNotFound() throws Exception {
        // Unknown app: the server answers -120 → "content not found".
        AppActivity unknown = start("@noexiste").get();
        // A -120 answer maps to the contentNotFound message.
        AlertDialog notFound = dialog();
        assertEquals(unknown.getString(R.string.contentNotFound), shadowOf(notFound).getMessage().toString());
        click(notFound, DialogInterface.BUTTON_POSITIVE);

        // An app of another user (-140) → open it in the browser.
        String userId = MainScreen.config("userId", "enfermeria");
        try {
            AppActivity other = start("@otrousuario").get();
            AlertDialog browser = dialog();
            assertEquals(other.getString(R.string.openInBrowserMessage), shadowOf(browser).getMessage().toString());
            click(browser, DialogInterface.BUTTON_POSITIVE);
            // Accepting opens the public page: baseUrl followed by the id with its '@'.
            assertEquals(CyvibexApi.baseUrl + "@otrousuario", MainScreen.nextStarted(other).getDataString());
        } finally {
            MainScreen.config("userId", userId);
        }

        // Server down with a stored copy: the copy is shown and Retry loads again once it is back.
        AppActivity first = start("@enfermeriablog").get();
        StandIns.waitFor(() -> shown(first, "enf000") != null);
        Thread.sleep(2100); // a load of the last 2 s (wall clock) would be reused without asking
        // Nothing listens on port 1 of the loopback address, so every API call fails while the
        // stored copy remains.
        CyvibexApi.apiUrl = "http://127.0.0.1:1/api/v1/";
        AppActivity offline = start("@enfermeriablog").get();
        AlertDialog error = dialog();
        assertEquals(offline.getString(R.string.loadAppError), shadowOf(error).getMessage().toString());
        // The negative button is labelled continueOffline. The stored copy is shown without any
        // button being pressed.
        assertEquals(offline.getString(R.string.continueOffline), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        StandIns.waitFor(() -> shown(offline, "enf000") != null);
        // Counts the "app" requests seen so far. After StandIns.start runs again and Retry is
        // pressed, the count must grow, which proves Retry sends a new request.
        int requests = StandIns.catalogue.received("app").size();
        StandIns.start();
        click(error, DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> StandIns.catalogue.received("app").size() > requests);
    }

    @Test
    public void severalLanguagesAskOnceAndStoreTheChoice() {
        // This app has several languages, so the first start asks; item 1 must be stored as locale
        // code "en".
        AppActivity a = start("@farmaciacentro").get();
        AlertDialog dialog = dialog();
        assertEquals(a.getString(R.string.chooseLanguage), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(1);
        StandIns.waitFor(() -> shown(a, "far100") != null);
        assertEquals("en", AppConfig.get().getLocaleCode());

        AppActivity again = start("@farmaciacentro").get();
        StandIns.waitFor(() -> shown(again, "far100") != null);
        // The second start must raise no new dialog: the latest dialog is still the first one.
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyConsentIsAskedStoredAndDetailsOpenTheBrowser() throws Exception {
        // Clears the stored consent flag by reflection, so the dialog shows even if an earlier run
        // confirmed it. An app not yet stored needs no reset.
        App stored = AppList.getInstance().getApp("centrosalud");
        if (stored != null) {
            field(stored, "rgpdConfirmed", false);
            stored.save();
        }
        ActivityController<AppActivity> controller = start("@centrosalud");
        AppActivity a = controller.get();
        AlertDialog dialog = dialog();
        assertEquals(a.getString(R.string.privacyTitle), shadowOf(dialog).getTitle().toString());
        // No content is shown while consent is unanswered.
        assertTrue(shown(a, "csb000") == null);
        // Neutral opens the privacy details: baseUrl + "rgpd/" + the id without its '@'.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(CyvibexApi.baseUrl + "rgpd/centrosalud", MainScreen.nextStarted(a).getDataString());
        // Pausing and resuming, as on return from the browser, must raise a new consent dialog,
        // because the details button left consent unanswered.
        controller.pause().resume();
        AlertDialog again = dialog();
        assertTrue(again != dialog);
        click(again, DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> shown(a, "csb000") != null);
        // Accepting stores the consent; it is read back through a fresh AppList lookup.
        assertTrue(AppList.getInstance().getApp("centrosalud").hasConfirmedRGPD());
    }

    @Test
    public void contentsStackUpBackPopsDefaultReturnsToRootAndAppMenuRuns() throws Exception {
        HomeApp home = HomeApp.open();
        App app = home.content.getApp();
        assertNotNull(home.load("enf010"));
        // Below the root, the header height equals the toolbar height.
        assertEquals(home.activity.getToolbar().getHeight(), home.content.getView().findViewById(R.id.header).getLayoutParams().height);
        assertNotNull(home.load("enf011"));
        // Each content above the root adds one back-stack entry: enf010 and enf011 give 2.
        assertEquals(2, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        home.activity.onBackPressed();
        home.idle();
        assertNotNull(home.shown("enf010"));
        home.load("enf011");
        // Loading the root id clears the back stack to 0 instead of pushing, from depth 2 as from
        // depth 1.
        assertNotNull(home.load("enf000"));
        assertEquals(0, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(home.load("enf010"));
        assertEquals(1, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(home.load("enf000"));
        assertEquals(0, home.activity.getSupportFragmentManager().getBackStackEntryCount());

        // App menu: favourite on and off (stored), call, browse.
        app.setFavorite(false);
        shadowOf(home.activity).clickMenuItem(R.id.menu_favorite_add);
        assertTrue(AppList.getInstance().getApp("enfermeriablog").isFavorite());
        // After adding, the toolbar offers the remove item instead.
        assertTrue(home.activity.getToolbar().getMenu().findItem(R.id.menu_favorite_remove).isVisible());
        shadowOf(home.activity).clickMenuItem(R.id.menu_favorite_remove);
        assertFalse(AppList.getInstance().getApp("enfermeriablog").isFavorite());
        shadowOf(home.activity).clickMenuItem(R.id.menu_call);
        // Call dials the app's phone number, and browse opens its public page at baseUrl plus the
        // id.
        assertEquals("tel:+34910000001", MainScreen.nextStarted(home.activity).getDataString());
        shadowOf(home.activity).clickMenuItem(R.id.menu_browse);
        assertEquals(CyvibexApi.baseUrl + "@enfermeriablog", MainScreen.nextStarted(home.activity).getDataString());
    }

    /** The content's home button returns to the root content from any depth. */
    @Test
    public void homeButtonReturnsToTheRootContent() throws Exception {
        HomeApp home = HomeApp.open();
        assertNotNull(home.load("enf010"));
        assertNotNull(home.load("enf011"));
        assertEquals(2, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        // The content fragment handles android.R.id.home itself: it returns true and pops from
        // depth 2 straight to 0.
        assertTrue(home.content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        home.idle();
        assertEquals(0, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(home.shown("enf000"));
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
     * setAccessible lets the test write a private field.
     */
    static void field(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** An app without a logo colour still gets its theme. */
    @Test
    public void appWithoutLogoColourIsThemed() throws Exception {
        HomeApp home = HomeApp.open();
        // Builds a second App from the same data minus logoAverageColor, so configureTheme runs
        // without that value.
        JSONObject json = new JSONObject(home.content.getApp().getData());
        json.remove("logoAverageColor");
        App app = new App(json.toString());
        app.configureTheme(home.activity);
        assertNotNull(app.getTheme());
    }
}
