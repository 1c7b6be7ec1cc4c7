package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.client.AppConfig;
import app.client.CyvibexApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import support.HomeApp;
import support.StandIns;

/** C1 load an app (header, theme, root content, load errors), C2 language, C3 privacy, C4 navigation and app menu. */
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

    static ActivityController<AppActivity> start(String publicId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        i.putExtra("APP_PUBLIC_ID", publicId);
        return Robolectric.buildActivity(AppActivity.class, i).setup();
    }

    static AppActivity open(String publicId) {
        return start(publicId).get();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static ContentFragment host(AppActivity a) {
        return (ContentFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static Fragment shown(AppActivity a, String contentId) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(contentId);
        return f != null && f.isResumed() ? f : null;
    }

    static AlertDialog waitForDialog() {
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loadsAppWithHeaderTitleThemeAndRootContent() {
        AppActivity a = open("@enfermeriablog");
        StandIns.waitFor(() -> shown(a, "enf000") != null);
        assertEquals("Enfermería Blog", a.getToolbar().getTitle().toString());
        View header = host(a).getView().findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.headerHeight), header.getLayoutParams().height);
        assertNotNull(host(a).getApp2().getTheme());
    }

    @Test
    public void loadErrorsOfferRetryOfflineCopyBrowserAndNotFound() throws Exception {
        // Unknown app: the server answers -120 → "content not found".
        AppActivity unknown = open("@noexiste");
        AlertDialog notFound = waitForDialog();
        assertEquals(unknown.getString(R.string.contentNotFound), shadowOf(notFound).getMessage().toString());
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An app of another user (-140) → open it in the browser.
        Properties config = field(AppConfig.get(), "properties");
        config.setProperty("userId", "enfermeria");
        try {
            AppActivity other = open("@otrousuario");
            AlertDialog browser = waitForDialog();
            assertEquals(other.getString(R.string.openInBrowserMessage), shadowOf(browser).getMessage().toString());
            click(browser, DialogInterface.BUTTON_POSITIVE);
            assertEquals(CyvibexApi.baseUrl + "@otrousuario", shadowOf(other).getNextStartedActivity().getDataString());
        } finally {
            config.setProperty("userId", "");
        }

        // Server down with a stored copy: the copy is shown and Retry loads again once it is back.
        AppActivity first = open("@enfermeriablog");
        StandIns.waitFor(() -> shown(first, "enf000") != null);
        Thread.sleep(2100); // a load of the last 2 s (wall clock) would be reused without asking
        CyvibexApi.apiUrl = "http://127.0.0.1:1/api/v1/";
        AppActivity offline = open("@enfermeriablog");
        AlertDialog error = waitForDialog();
        assertEquals(offline.getString(R.string.loadAppError), shadowOf(error).getMessage().toString());
        assertEquals(offline.getString(R.string.continueOffline), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        StandIns.waitFor(() -> shown(offline, "enf000") != null);
        int requests = StandIns.catalogue.received("app").size();
        StandIns.start();
        click(error, DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> StandIns.catalogue.received("app").size() > requests);
    }

    @Test
    public void severalLanguagesAskOnceAndStoreTheChoice() {
        AppActivity a = open("@farmaciacentro");
        AlertDialog dialog = waitForDialog();
        assertEquals(a.getString(R.string.chooseLanguage), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(1);
        StandIns.waitFor(() -> shown(a, "far100") != null);
        assertEquals("en", AppConfig.get().getLocaleCode());

        AppActivity again = open("@farmaciacentro");
        StandIns.waitFor(() -> shown(again, "far100") != null);
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyConsentIsAskedStoredAndDetailsOpenTheBrowser() throws Exception {
        App stored = AppList.getInstance().getApp("centrosalud");
        if (stored != null) {
            field(stored, "rgpdConfirmed", false);
            stored.save();
        }
        ActivityController<AppActivity> controller = start("@centrosalud");
        AppActivity a = controller.get();
        AlertDialog dialog = waitForDialog();
        assertEquals(a.getString(R.string.privacyTitle), shadowOf(dialog).getTitle().toString());
        assertTrue(shown(a, "csb000") == null);
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/rgpd/centrosalud"));
        controller.pause().resume();
        AlertDialog again = waitForDialog();
        assertTrue(again != dialog);
        click(again, DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> shown(a, "csb000") != null);
        assertTrue(AppList.getInstance().getApp("centrosalud").hasConfirmedRGPD());
    }

    @Test
    public void contentsStackUpBackPopsDefaultReturnsToRootAndAppMenuRuns() throws Exception {
        HomeApp home = HomeApp.open();
        App app = home.content.getApp2();
        assertNotNull(home.load("enf010"));
        assertEquals(home.activity.getToolbar().getHeight(), home.content.getView().findViewById(R.id.header).getLayoutParams().height);
        assertNotNull(home.load("enf011"));
        assertEquals(2, home.activity.getSupportFragmentManager().getBackStackEntryCount());
        home.activity.onBackPressed();
        home.idle();
        assertNotNull(home.shown("enf010"));
        home.load("enf011");
        assertNotNull(home.load("enf000"));
        assertEquals(0, home.activity.getSupportFragmentManager().getBackStackEntryCount());

        // App menu: favourite on and off (stored), call, browse.
        app.setFavorite(false);
        shadowOf(home.activity).clickMenuItem(R.id.menu_favorite_add);
        assertTrue(AppList.getInstance().getApp("enfermeriablog").isFavorite());
        assertTrue(home.activity.getToolbar().getMenu().findItem(R.id.menu_favorite_remove).isVisible());
        shadowOf(home.activity).clickMenuItem(R.id.menu_favorite_remove);
        assertFalse(AppList.getInstance().getApp("enfermeriablog").isFavorite());
        shadowOf(home.activity).clickMenuItem(R.id.menu_call);
        assertEquals("tel:+34910000001", shadowOf(home.activity).getNextStartedActivity().getDataString());
        shadowOf(home.activity).clickMenuItem(R.id.menu_browse);
        assertEquals(CyvibexApi.baseUrl + "@enfermeriablog", shadowOf(home.activity).getNextStartedActivity().getDataString());
    }

    static void field(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
