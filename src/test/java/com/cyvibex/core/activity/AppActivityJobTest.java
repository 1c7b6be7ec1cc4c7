/*
 * Runs AppActivity for apps other than the home one and checks its content, back and up handling,
 * related-app links and file-pick results. The activities come from HomeApp.start or HomeApp.open,
 * which build AppActivity with APP_PUBLIC_ID the way a link does. StandIns.waitFor polls until the
 * app and its page fragment, found by content-id tag, are present.
 */
package com.cyvibex.core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.client.ValueCallbackHolder;
import app.contact.ContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

/** Another app in AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityJobTest {

    @Test
    public void anotherAppShowsItsContentAndUpFinishes() throws Exception {
        StandIns.start();
        AppActivity activity = HomeApp.start("centrosalud").get();
        ContentFragment content = (ContentFragment) MainScreen.shown(activity);
        StandIns.waitFor(() -> content.getApp() != null);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        // A privacy dialog may or may not show for this app; when it shows, it is accepted so that
        // loading can go on.
        if (privacy != null && privacy.isShowing()) privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("csb000") != null);
        assertEquals("centrosalud", content.getApp().getPublicId());

        // The up item of the action bar finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPopsTheContentAndARelatedAppOpensInAnotherAppActivity() throws Exception {
        HomeApp home = HomeApp.open();
        assertNotNull(home.load("enf010"));
        // Back from enf010 returns to enf000 and keeps the activity open.
        home.activity.onBackPressed();
        home.idle();
        assertNotNull(home.shown("enf000"));
        assertTrue(!home.activity.isFinishing());

        // A related app is opened in a new AppActivity, not inside this one.
        home.load("enf020");
        Intent related = MainScreen.nextStarted(home.activity);
        assertEquals(AppActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("@farmaciacentro", related.getStringExtra("APP_PUBLIC_ID"));
    }

    /** A page's file pick answered in AppActivity: a cancelled pick hands the page no files, a pick its file. */
    @Test
    public void filePickHandsThePageItsFileOrNone() throws Exception {
        StandIns.start();
        AppActivity activity = HomeApp.start("centrosalud").get();
        // A one-element array lets the lambda write the value; "none" marks that nothing has
        // arrived yet, so the null check below proves that a call with null took place.
        Object[] received = {"none"};
        ValueCallbackHolder.getInstance().callback = value -> received[0] = value;
        try {
            // A cancelled pick hands the page null rather than an empty array.
            activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
            assertNull(received[0]);
            Uri picked = Uri.parse("content://media/external/images/media/7");
            activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, (Uri[]) received[0]);
        } finally {
            // The callback is cleared so that the holder's instance does not keep it for later
            // tests.
            ValueCallbackHolder.getInstance().callback = null;
        }
    }
}
