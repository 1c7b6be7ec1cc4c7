/*
 * Checks how SplashActivity hands over to MainActivity: not before its delay; after a load that
 * takes long, with a loading dialog shown until the load ends, even when the load fails; and at
 * once when no publicId is configured. setUp calls StandIns.start before every test. The test that
 * points CyvibexApi.apiUrl at a local socket calls StandIns.start again in finally, so the tests
 * after it do not keep that socket's URL.
 */
package com.cyvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import app.client.CyvibexApi;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import support.MainScreen;
import support.StandIns;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void splashOpensMainActivityAfterTwoSecondsAndHomeShows() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After only 1000 ms of looper time nothing has been started yet; nextStarted then waits
        // until MainActivity is started.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = MainScreen.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = MainScreen.loaded(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        assertNotNull(main.getToolbar());
    }

    @Test
    public void lateDataShowsTheLoadingDialogUntilTheLoadEnds() throws Exception {
        Thread.sleep(2100); // past the client's reuse of an app loaded in the last 2 s
        // Port 0 takes any free port. The socket accepts the splash's request but never answers
        // it, so the load stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            // accept blocks for at most 10 s, and throws if the splash never connects.
            silent.setSoTimeout(10000);
            CyvibexApi.apiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/api/v1/";
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Socket request = silent.accept();
            // 2500 ms passes the splash delay, yet nothing is started while the load is still
            // pending.
            ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertNull(shadowOf(splash).getNextStartedActivity());
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());

            request.close(); // the load fails: the main screen opens all the same
            MainScreen.nextStarted(splash);
            // The dialog is gone once the main screen has been started.
            assertFalse(loading.isShowing());
        } finally {
            StandIns.start();
        }
    }

    @Test
    public void withoutPublicIdTheMainScreenOpensAtOnce() throws Exception {
        // config returns the old value, which finally writes back so the other tests keep their
        // publicId.
        String publicId = MainScreen.config("publicId", "");
        try {
            // Only create is run, not setup: with an empty publicId, MainActivity is already
            // started during onCreate.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            MainScreen.config("publicId", publicId);
        }
    }
}
