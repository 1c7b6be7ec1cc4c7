/*
 * Starts GiActivity with an OWNER_ID extra after launchHomeApp has set up StandIns and the home
 * app. A known owner makes the screen start IncidenceActivity and fill the IncidenceApi session
 * with the owner's id and colour. An unknown owner shows an error dialog; confirming it finishes
 * the screen without starting anything. A recreated screen keeps its owner. launchHomeApp is
 * static so NewIncidenceJobTest can reuse it.
 */
package com.belrenia.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;

import app.incidence.IncidenceApi;

import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.model.App;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.MainScreen;
import support.StandIns;
import util.ActivityUtil;

@RunWith(RobolectricTestRunner.class)
public class IncidenceStartJobTest {
    @Before
    public void setUp() throws Exception {
        launchHomeApp();
    }

    /** The stand-ins, and the home app as AppActivity leaves it for GiActivity. */
    static void launchHomeApp() throws Exception {
        // StandIns.start runs before prepareLaunch reads the app definition from a JSON file.
        StandIns.start();
        // The path is relative to the working directory, and the file is read as UTF-8.
        ActivityUtil.prepareLaunch(new App(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/catalogue/apps/enfermeriablog.json")), "UTF-8")));
    }

    private GiActivity start(String owner) {
        Intent intent = new Intent().putExtra("OWNER_ID", owner);
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(GiActivity.class, intent).setup().get();
    }

    @Test
    public void knownOwnerOpensTheFormAndUnknownOwnerShowsAnError() {
        GiActivity gi = start("demo-owner");
        assertEquals(IncidenceActivity.class.getName(), MainScreen.nextStarted(gi).getComponent().getClassName());
        assertEquals("demo-owner", IncidenceApi.getInstance().getSession().getId());
        assertEquals(Color.parseColor("#1e88e5"), IncidenceApi.getInstance().getSession().getColor());   // the app's logo colour

        GiActivity unknown = start("nobody");
        AlertDialog dialog = MainScreen.dialog();
        assertTrue(dialog.isShowing());
        MainScreen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
        // After the error, no activity is started.
        assertEquals(null, shadowOf(unknown).getNextStartedActivity());
    }

    /** Rotated while starting, the screen keeps its owner and goes on to the form. */
    @Test
    public void recreatedScreenKeepsItsOwner() {
        ActivityController<GiActivity> controller = Robolectric.buildActivity(GiActivity.class,
                new Intent().putExtra("OWNER_ID", "demo-owner")).setup();
        // recreate destroys the activity and builds a new one from the same intent, so the owner
        // must come through again.
        controller.recreate();
        GiActivity gi = controller.get();
        assertFalse(gi.isFinishing());
        assertEquals(IncidenceActivity.class.getName(), MainScreen.nextStarted(gi).getComponent().getClassName());
        assertEquals("demo-owner", IncidenceApi.getInstance().getSession().getId());
    }
}
