package com.cyvibex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.HomeApp;
import support.StandIns;

/** S5: another app in AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityJobTest {

    @Test
    public void anotherAppShowsItsContentAndUpFinishes() throws Exception {
        StandIns.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("APP_PUBLIC_ID", "centrosalud");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        StandIns.waitFor(() -> ((ContentFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getApp2() != null);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        if (privacy != null && privacy.isShowing()) privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("csb000") != null);
        assertEquals("centrosalud", ((ContentFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getApp2().getPublicId());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPopsTheContentAndARelatedAppOpensInAnotherAppActivity() throws Exception {
        HomeApp home = HomeApp.open();
        assertNotNull(home.load("enf010"));
        home.activity.onBackPressed();
        home.idle();
        assertNotNull(home.shown("enf000"));
        assertTrue(!home.activity.isFinishing());

        home.load("enf020");
        Intent related = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("@farmaciacentro", related.getStringExtra("APP_PUBLIC_ID"));
    }
}
