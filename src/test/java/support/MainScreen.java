package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.client.AppConfig;
import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity as the splash opens it, with the home app loaded from the catalogue stand-in. */
public final class MainScreen {
    private MainScreen() {
    }

    public static MainActivity open() throws Exception {
        StandIns.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.waitFor(() -> shown(main) instanceof ContentFragment && ((ContentFragment) shown(main)).getApp2() != null);
        idle();
        return main;
    }

    /** The screen in the main container. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps a view (a drawer button, a row ...) and runs the looper. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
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
