package support;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.contact.ContentFragment;

import com.cyvibex.core.activity.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home app `@enfermeriablog` in an AppActivity, loaded from the catalogue stand-in. */
public final class HomeApp {
    public final AppActivity activity;
    public final ContentFragment content;

    private HomeApp(AppActivity activity) {
        this.activity = activity;
        this.content = (ContentFragment) MainScreen.shown(activity);
    }

    public static HomeApp open() throws Exception {
        StandIns.start();
        HomeApp home = new HomeApp(start("@enfermeriablog").get());
        StandIns.waitFor(() -> home.shown("enf000") != null);
        return home;
    }

    /** AppActivity for an app, as a link to it starts one. */
    public static ActivityController<AppActivity> start(String publicId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        intent.putExtra("APP_PUBLIC_ID", publicId);
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** The page shown for a content id (by its tag), or null. */
    public Fragment shown(String id) {
        return shown(activity, id);
    }

    public static Fragment shown(FragmentActivity activity, String id) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(id);
        return f != null && f.isResumed() ? f : null;
    }

    /** Opens a content the way a tap on a link does and runs the looper (the 100 ms action delay included). */
    public Fragment load(String id) {
        content.loadContent(id);
        idle();
        return shown(id);
    }

    public void idle() {
        MainScreen.idle();
    }
}
