/*
 * Drives MainActivity through local broadcasts and checks what each one does: which activity it
 * starts and with which extras, the toolbar title, and which fragment sits in the main container.
 * Each test opens the screen with MainScreen.open, which waits for the home app to load, and then
 * broadcasts through send. The drawer checks call MainScreen.frames, because the drawer animation
 * only advances when computeScroll is called.
 */
package com.cyvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.MainScreen.shown;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contact.ContentFragment;
import app.ui.FavoritesFragment;
import app.ui.QrScannerFragment;
import app.ui.SearchCategoriesFragment;
import app.ui.SearchMapFragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.MainScreen;

/** The local broadcasts MainActivity acts on. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobTest {

    /**
     * Builds an intent carrying one string extra, which is all that every broadcast in these tests
     * needs.
     */
    private static void send(MainActivity main, String action, String key, String value) {
        // sendBroadcastSync runs the registered receivers on this thread before it returns, so the
        // idle that follows only has to drain the work they posted to the main looper.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(action).putExtra(key, value));
        MainScreen.idle();
    }

    @Test
    public void openAppAndScannedQrOpenThatAppInAppActivity() throws Exception {
        MainActivity main = MainScreen.open();
        send(main, "OPEN_APP", "OPEN_APP_PUBLIC_ID", "centrosalud");
        // nextStarted consumes the recorded start, so the later calls in this test see only the
        // starts that come after it.
        Intent app = MainScreen.nextStarted(main);
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("centrosalud", app.getStringExtra("APP_PUBLIC_ID"));

        // The scanned id is expected to reach AppActivity unchanged as APP_PUBLIC_ID, with its
        // leading "@" kept.
        send(main, "VALID_QR_SCANNED", "QR_SCANNED_ID", "@farmaciacentro");
        assertEquals("@farmaciacentro", MainScreen.nextStarted(main).getStringExtra("APP_PUBLIC_ID"));

        // the related-app element of the home content
        ((ContentFragment) shown(main)).loadContent("enf020");
        // loadContent only queues the load, so the looper has to run before the activity start is
        // recorded.
        MainScreen.idle();
        assertEquals("@farmaciacentro", MainScreen.nextStarted(main).getStringExtra("APP_PUBLIC_ID"));
    }

    @Test
    public void appWillShowTitlesTheToolbarAndKeepsTheLocaleButtonOfASingleLanguageHome() throws Exception {
        MainActivity main = MainScreen.open();
        assertEquals("Enfermería Blog", main.getToolbar().getTitle().toString());
        send(main, "APP_WILL_SHOW", "APP_WILL_SHOW_TITLE", "Otra app");
        assertEquals("Otra app", main.getToolbar().getTitle().toString());
        // The home app has a single language, so changing the title must leave the locale button
        // GONE.
        assertEquals(View.GONE, main.findViewById(R.id.buttonLocale).getVisibility());
    }

    @Test
    public void eachActionOpensItsScreen() throws Exception {
        // The permission is granted before the screen opens, since ACTION_OPEN_CAMERA is expected
        // to show QrScannerFragment itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainScreen.open();
        ContentFragment home = (ContentFragment) shown(main);
        // the "ac" content of the home app asks for the search categories
        home.loadContent("enf016");
        MainScreen.idle();
        assertTrue(shown(main) instanceof SearchCategoriesFragment);

        send(main, "ACTION", "ACTION", "ACTION_OPEN_FAVORITES");
        assertTrue(shown(main) instanceof FavoritesFragment);
        send(main, "ACTION", "ACTION", "ACTION_OPEN_RECENT");
        assertTrue(shown(main) instanceof MainActivity.RecentFragment);
        send(main, "ACTION", "ACTION", "ACTION_OPEN_CAMERA");
        assertTrue(shown(main) instanceof QrScannerFragment);
        send(main, "ACTION", "ACTION", "ACTION_OPEN_SEARCH_MAP");
        // The map search is not the container's own fragment but one of its children, so the check
        // searches the child fragment manager.
        assertTrue(shown(main).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchMapFragment));
        send(main, "ACTION", "ACTION", "ACTION_GO_TO_HOME");
        // assertSame: going home must bring back the very ContentFragment shown at start, not a
        // new instance.
        assertSame(home, shown(main));

        NavigationDrawerFragment drawer = MainScreen.drawer(main);
        // The drawer is closed first so that the menu action can be seen to open it; frames runs
        // the closing animation to its end.
        drawer.closeDrawer();
        MainScreen.frames(main);
        assertFalse(drawer.isDrawerOpen());
        send(main, "ACTION", "ACTION", "ACTION_OPEN_MAIN_MENU");
        MainScreen.frames(main);
        assertTrue(drawer.isDrawerOpen());
    }
}
