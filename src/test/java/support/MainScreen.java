package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.AppConfig;
import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.app.NavigationDrawerFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * MainActivity as the splash opens it, with the home app loaded from the catalogue stand-in; and the taps,
 * waits and looper runs that the screen tests share.
 */
public final class MainScreen {
    private MainScreen() {
    }

    private static ActivityController<MainActivity> controller;

    public static MainActivity open() throws Exception {
        StandIns.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return loaded(controller.get());
    }

    /** Another activity covers the main screen (the last one opened) and is closed again. */
    public static void coverAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Waits until the home app's content shows in the main container. */
    public static MainActivity loaded(MainActivity main) {
        StandIns.waitFor(() -> shown(main) instanceof ContentFragment && ((ContentFragment) shown(main)).getApp() != null);
        idle();
        return main;
    }

    /** The screen in the main container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps a view (a drawer button, a row ...) and runs the looper. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a button of a dialog and runs the looper. */
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Waits for the activity this one starts and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for an alert dialog to show and returns it. */
    public static AlertDialog dialog() {
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The values of an extra in the local broadcasts of an action sent from now on. */
    public static List<Object> received(String action, String extra) {
        List<Object> values = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getExtras().get(extra));
            }
        }, new IntentFilter(action));
        return values;
    }

    public static NavigationDrawerFragment drawer(MainActivity main) {
        return (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
    }

    /** Runs animation frames of the drawer (Robolectric draws nothing, so nothing calls computeScroll). */
    public static void frames(MainActivity main) {
        View drawerLayout = main.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 60; i++) {
            drawerLayout.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Sets a key of config.properties for this test (null removes it); returns the old value. */
    public static String config(String key, String value) throws Exception {
        StandIns.start();
        Field f = AppConfig.class.getDeclaredField("properties");
        f.setAccessible(true);
        Properties p = (Properties) f.get(AppConfig.get());
        String old = p.getProperty(key);
        if (value == null) p.remove(key); else p.setProperty(key, value);
        return old;
    }
}
