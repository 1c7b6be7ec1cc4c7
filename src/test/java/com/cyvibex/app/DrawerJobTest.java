/*
 * Checks the drawer of MainActivity and what its buttons and config.properties keys change: the
 * screen each button shows, which buttons are hidden, the drawer lock, back handling, app-in-app,
 * the language dialog and a configuration change. config records the value each key had before
 * this test first changed it, and restoreConfig writes all of them back after every test and
 * clears the saved locale, so no test sees another test's settings. Taps go through
 * MainScreen.click, which runs the main looper afterwards. Drawer state is checked after
 * MainScreen.frames, because the drawer animation only moves when computeScroll is called.
 */
package com.cyvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.MainScreen.click;
import static support.MainScreen.drawer;
import static support.MainScreen.shown;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contact.ContentFragment;
import app.incidence2.MainMenuFragment;
import app.ui.FavoritesFragment;
import app.ui.NotificationsFragment;
import app.ui.QrScannerFragment;
import app.ui.SearchCategoriesFragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.GiActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    /**
     * Maps each key to the value it had before this test first changed it; the value is null when
     * the key was absent.
     */
    private final Map<String, String> changed = new HashMap<>();

    private void config(String key, String value) throws Exception {
        // putIfAbsent keeps the earliest old value. If "menu" is set to "false" and then to
        // "true", the value from before "false" is still the one restored.
        changed.putIfAbsent(key, MainScreen.config(key, value));
    }

    @After
    public void restoreConfig() throws Exception {
        // A null old value removes the key again, because MainScreen.config treats null as
        // removal.
        for (Map.Entry<String, String> e : changed.entrySet()) MainScreen.config(e.getKey(), e.getValue());
        // Clears the saved locale, which localeButtonOpensTheLanguageDialog sets to "en".
        app.client.AppConfig.get().saveLocaleCode("");
    }

    /** The drawer opens by itself on the first launch, the toggle opens it, each button shows its screen. */
    @Test
    public void drawerButtonsShowTheirScreens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainScreen.open();
        ContentFragment home = (ContentFragment) shown(main);
        assertTrue(drawer(main).isDrawerOpen());

        // A drawer button also closes the drawer; frames lets the closing animation finish before
        // the drawer state is asserted.
        click(main, R.id.buttonSearch);
        MainScreen.frames(main);
        assertTrue(shown(main) instanceof SearchCategoriesFragment);
        assertFalse(drawer(main).isDrawerOpen());
        click(main, R.id.buttonQr);
        assertTrue(shown(main) instanceof QrScannerFragment);
        click(main, R.id.buttonFavorites);
        assertTrue(shown(main) instanceof FavoritesFragment);
        click(main, R.id.buttonRecent);
        assertTrue(shown(main) instanceof MainActivity.RecentFragment);
        click(main, R.id.buttonNotifications);
        assertTrue(shown(main) instanceof NotificationsFragment);
        click(main, R.id.buttonMain);
        // Inicio returns to the same home instance, and the title that the other screens changed
        // is restored.
        assertSame(home, shown(main));
        assertEquals("Enfermería Blog", main.getToolbar().getTitle().toString());

        Toolbar toolbar = main.getToolbar();
        // The toolbar's navigation button is found as the ImageButton child whose drawable is the
        // navigation icon, and it is clicked the way a user would.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        MainScreen.frames(main);
        assertTrue(drawer(main).isDrawerOpen());

        // opened by the user once, the drawer no longer opens by itself
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreen.idle();
        assertFalse(drawer(again).isDrawerOpen());
    }

    @Test
    public void buttonsAndDrawerFollowTheConfig() throws Exception {
        // These keys are set before MainScreen.open, so they are in place when the screen is
        // created.
        config("hideQrButton", "true");
        config("pushNotificationsEnabled", "false");
        config("giOwner", "");
        config("menu", "false");
        MainActivity main = MainScreen.open();
        assertEquals(View.GONE, main.findViewById(R.id.buttonQr).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonNotifications).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonIncidences).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSearch).getVisibility());
        assertFalse(drawer(main).isDrawerOpen());
        // With "menu" set to "false" the drawer is not only closed but locked closed, so a swipe
        // cannot open it either.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawerLayout)).getDrawerLockMode(GravityCompat.START));
    }

    /** Incidences -> the user's incidences list, whose "new" opens GiActivity for the configured owner. */
    @Test
    public void incidencesButtonListsIncidencesAndNewOpensGiActivity() throws Exception {
        MainActivity main = MainScreen.open();
        click(main, R.id.buttonIncidences);
        // waitFor polls until the list fragment is in the container, rather than checking after a
        // single idle.
        StandIns.waitFor(() -> shown(main) instanceof MainMenuFragment);

        main.navigateToNewIncidence();
        Intent gi = MainScreen.nextStarted(main);
        assertEquals(GiActivity.class.getName(), gi.getComponent().getClassName());
        // This test changes no key, so OWNER_ID must carry the giOwner of the unchanged
        // config.properties.
        assertEquals("demo-owner", gi.getStringExtra("OWNER_ID"));
    }

    /**
     * The secondary button opens the configured content (defaultContentId) in the home screen; after
     * another screen, Inicio shows that page again, and back the home's root.
     */
    @Test
    public void secondaryButtonOpensTheConfiguredContent() throws Exception {
        MainActivity main = MainScreen.open();
        // Search is shown first, so the secondary button is seen to bring the configured page into
        // the home screen from another screen.
        click(main, R.id.buttonSearch);
        click(main, R.id.buttonSecondary);
        StandIns.waitFor(() -> HomeApp.shown(main, "enf010") != null);
        assertTrue(shown(main) instanceof ContentFragment);

        click(main, R.id.buttonFavorites);
        click(main, R.id.buttonMain);
        // After Favorites, Inicio shows enf010 again rather than the home root.
        assertTrue(HomeApp.shown(main, "enf010").getView().isAttachedToWindow());
        // Back pops enf010 back to enf000 and leaves the activity running, because closeOnBack is
        // not set here.
        main.onBackPressed();
        MainScreen.idle();
        assertTrue(HomeApp.shown(main, "enf000").getView().isAttachedToWindow());
        assertFalse(main.isFinishing());
    }

    /** closeOnBack: back closes the main screen at once; appInApp: an opened app shows inside it. */
    @Test
    public void closeOnBackAndAppInAppFollowTheConfig() throws Exception {
        config("closeOnBack", "true");
        config("appInApp", "true");
        MainActivity main = MainScreen.open();
        ContentFragment home = (ContentFragment) shown(main);
        // A page below the root is loaded so that closeOnBack is seen to finish the activity even
        // when there is content to go back to.
        home.loadContent("enf010");
        MainScreen.idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());

        LocalBroadcastManager.getInstance(main).sendBroadcastSync(
                new Intent("OPEN_APP").putExtra("OPEN_APP_PUBLIC_ID", "centrosalud"));
        MainScreen.idle();
        // With appInApp set, no activity is started; instead the opened app replaces the home
        // ContentFragment in the container.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(shown(main) instanceof ContentFragment && shown(main) != home);
    }

    /** A home app with several languages shows the locale button, whose tap opens the language dialog. */
    @Test
    public void localeButtonOpensTheLanguageDialog() throws Exception {
        // This publicId gives a home app with several languages, and the cleared locale makes the
        // first load ask for one.
        config("publicId", "farmaciacentro");
        app.client.AppConfig.get().saveLocaleCode("");
        MainActivity main = MainScreen.open();
        View localeButton = main.findViewById(R.id.buttonLocale);
        assertEquals(View.VISIBLE, localeButton.getVisibility());
        // the first load asks for the language
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The list has two entries: the first pick takes item 0, and the pick from the button
        // takes item 1, which is expected to save "en".
        assertEquals(2, first.getListView().getCount());
        shadowOf(first).clickOnItem(0);
        MainScreen.idle();

        click(main, R.id.buttonLocale);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button opens a new dialog instead of reusing the first one.
        assertTrue(dialog != first && dialog.isShowing());
        shadowOf(dialog).clickOnItem(1);
        // Waits until the fragment tagged far100 is in the manager before reading the saved
        // locale.
        StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("far100") != null);
        assertEquals("en", app.client.AppConfig.get().getLocaleCode());
    }

    /** With the menu hidden there is no toggle; a configuration change that reaches the screen keeps it open. */
    @Test
    public void configurationChangeWithTheMenuHidden() throws Exception {
        config("menu", "false");
        MainActivity main = MainScreen.open();
        // Passes the current configuration, so the call reaches the screen without any actual
        // change in it.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        MainScreen.idle();
        assertTrue(shown(main) instanceof ContentFragment);
        assertFalse(main.isFinishing());
    }
}
