/*
 * Drives the notifications, favourites and recent screens of MainActivity from the drawer, plus
 * two store checks: an app loaded again after it changed goes to the top of the recent list, and
 * apps in a version 1 database survive the upgrade made through DBHelper. list reads the list view
 * of the fragment now shown, tap clicks a row through its adapter and idles the main screen, and
 * homeRow finds the home app's row by title. The app store and the catalogue answers are shared by
 * the tests of one JVM, so the test that changes the catalogue puts it back.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.MainScreen.click;
import static support.MainScreen.shown;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.CyvibexApi;
import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.DBHelper;
import com.google.gson.JsonArray;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.CatalogueServer;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

/** Notifications, favourites and recent lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobTest {

    private static ListView list(MainActivity main) {
        return shown(main).getView().findViewById(R.id.listView);
    }

    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The row view comes from the adapter, not the list's children, so a row that is not laid
        // out can still be tapped; idle runs what the click posts.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        MainScreen.idle();
    }

    /** The row of the home app (the store keeps what earlier tests of this JVM put there), or -1. */
    private static int homeRow(ListView list) {
        // Each row is inflated from the adapter and matched on its exact title; the first match
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.textView);
            if (title.getText().toString().equals("Enfermería Blog")) return i;
        }
        return -1;
    }

    @Test
    public void notificationWithContentOpensItInTheHomeScreen() throws Exception {
        MainActivity main = MainScreen.open();
        click(main, R.id.buttonNotifications);
        // The catalogue gives three notifications; the third is not enabled, so it is not a
        // clickable row.
        StandIns.waitFor(() -> list(main).getAdapter().getCount() == 3);
        assertFalse(list(main).getAdapter().isEnabled(2));

        // Row 1 has content, which opens inside MainActivity as a ContentFragment showing enf004
        // rather than starting an activity.
        tap(list(main), 1);
        StandIns.waitFor(() -> HomeApp.shown(main, "enf004") != null);
        assertTrue(shown(main) instanceof ContentFragment);
    }

    @Test
    public void favouriteFromTheAppMenuIsListedOpensAndIsRemovedFromItsMenu() throws Exception {
        MainActivity main = MainScreen.open();
        // Adding from the options menu marks the app as favourite in AppList at once.
        shadowOf(main).clickMenuItem(R.id.menu_favorite_add);
        assertTrue(AppList.getInstance().getApp("enfermeriablog").isFavorite());

        click(main, R.id.buttonFavorites);
        ListView list = list(main);
        // homeRow must find the app here; a -1 would make tap ask the adapter for a row that does
        // not exist.
        int row = homeRow(list);
        tap(list, row);
        Intent app = MainScreen.nextStarted(main);
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("enfermeriablog", app.getStringExtra("APP_PUBLIC_ID"));

        // The options button opens a popup whose add item is hidden for a favourite; its remove
        // item is clicked through the listener the popup holds.
        list.getAdapter().getView(row, null, list).findViewById(R.id.buttonOptions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.menu_favorite_add).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_favorite_remove));
        MainScreen.idle();
        // homeRow reads the adapter again, so -1 shows the list was refreshed after the removal.
        assertEquals(-1, homeRow(list));
        assertFalse(AppList.getInstance().getApp("enfermeriablog").isFavorite());
    }

    @Test
    public void recentListsTheLoadedAppsAndOpensOne() throws Exception {
        MainActivity main = MainScreen.open();
        click(main, R.id.buttonRecent);
        ListView list = list(main);
        tap(list, homeRow(list));
        assertEquals("enfermeriablog", MainScreen.nextStarted(main).getStringExtra("APP_PUBLIC_ID"));
    }

    /** An app the server sends again because it changed moves to the top of the recent list. */
    @Test
    public void aChangedAppReloadedMovesToTheTopOfTheRecentList() throws Exception {
        // Only StandIns is started; the loads go through CyvibexApi directly, without
        // MainActivity.
        StandIns.start();
        App[] loaded = new App[1];
        CyvibexApi.getInstance().loadApp("@farmaciacentro", RuntimeEnvironment.getApplication(), (e, app) -> loaded[0] = app);
        StandIns.waitFor(() -> loaded[0] != null);
        App stored = AppList.getInstance().getApp("farmaciacentro");
        // The stored copy of farmaciacentro gets lastModificationDate 1, so the app the server
        // sends on the next load differs from it.
        stored.setData(stored.getData().replaceFirst("\"lastModificationDate\":\\s*\\d+", "\"lastModificationDate\": 1"));
        AppList.getInstance().saveAppInfo(stored);
        loaded[0] = null;
        // Loading another app in between puts farmaciacentro out of first place, so the final
        // assertion only passes if the reload moves it up.
        CyvibexApi.getInstance().loadApp("@centrosalud", RuntimeEnvironment.getApplication(), (e, app) -> loaded[0] = app);
        StandIns.waitFor(() -> loaded[0] != null);
        Thread.sleep(2100); // past the two seconds in which a repeated load reuses the stored app
        loaded[0] = null;
        CyvibexApi.getInstance().loadApp("@farmaciacentro", RuntimeEnvironment.getApplication(), (e, app) -> loaded[0] = app);
        StandIns.waitFor(() -> loaded[0] != null);
        assertEquals("farmaciacentro", AppList.getInstance().getRecent().get(0).getPublicId());
    }

    /** Apps stored by the first version of the database are kept when the app upgrades it. */
    @Test
    public void storedAppsAreKeptWhenTheDatabaseIsUpgraded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file named data is removed and rebuilt by hand with the first schema: an app table
        // and one favourite row whose JSON says rgpd is true.
        context.deleteDatabase("data");
        SQLiteDatabase old = context.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE `app` (`public_id` VARCHAR NOT NULL, `data` VARCHAR NOT NULL, `recent` BOOLEAN DEFAULT 1,"
                + " `favorite` BOOLEAN DEFAULT 0, `recent_position` BIGINT, `favorite_position` BIGINT, PRIMARY KEY (`public_id`))");
        old.execSQL("INSERT INTO `app` (`public_id`, `data`, `favorite`) VALUES (?, ?, 1)",
                new Object[] {"centrosalud", "{\"publicId\": \"centrosalud\", \"rgpd\": true}"});
        // Version 1 marks the file as the first schema, so opening it through DBHelper goes
        // through the upgrade.
        old.setVersion(1);
        old.close();

        DBHelper helper = new DBHelper(context);
        try {
            App kept = (App) helper.getAppDao().queryForId("centrosalud");
            assertTrue(kept.getFavorite());
            // The kept app reports no confirmed RGPD despite the JSON, until confirmRGPD is called
            // and the row updated and read back through the DAO.
            assertFalse(kept.hasConfirmedRGPD());
            kept.confirmRGPD();
            helper.getAppDao().update(kept);
            assertTrue(((App) helper.getAppDao().queryForId("centrosalud")).hasConfirmedRGPD());
        } finally {
            // Closing the helper and deleting the file happen even when an assertion fails, so no
            // later test opens this handmade database.
            helper.close();
            context.deleteDatabase("data");
        }
    }

    /** A later load that finds the notifications gone (here when the screen's view is made again) empties the list. */
    @Test
    public void notificationsGoneOnAReloadLeaveTheEmptyText() throws Exception {
        MainActivity main = MainScreen.open();
        click(main, R.id.buttonNotifications);
        StandIns.waitFor(() -> list(main).getAdapter().getCount() == 3);
        // the stand-in answers an empty list from now on (put back at the end)
        Field answer = CatalogueServer.class.getDeclaredField("notifications");
        // The private notifications field of the shared CatalogueServer is swapped by reflection;
        // the finally block restores the kept array.
        answer.setAccessible(true);
        Object kept = answer.get(StandIns.catalogue);
        answer.set(StandIns.catalogue, new JsonArray());
        try {
            Fragment screen = shown(main);
            // commitNow runs each transaction at once, so the view is made again before the wait
            // starts.
            main.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
            StandIns.waitFor(() -> list(main).getAdapter().getCount() == 0);
            MainScreen.idle();
            // Besides an empty adapter, no row views remain and the empty text is visible.
            assertEquals(0, list(main).getChildCount());
            assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.textView).getVisibility());
        } finally {
            answer.set(StandIns.catalogue, kept);
        }
    }
}
