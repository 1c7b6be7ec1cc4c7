package support;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.contact.ContentFragment;

import com.cyvibex.core.activity.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The home app `@enfermeriablog` in an AppActivity, loaded from the catalogue stand-in. */
public final class HomeApp {
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    public final ContentFragment content;

    private HomeApp(ActivityController<AppActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.content = (ContentFragment) activity.getSupportFragmentManager().findFragmentById(
                com.cyvibex.adhoc.enfermeriablog.R.id.fragmentContainer);
    }

    public static HomeApp open() throws Exception {
        StandIns.start();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AppActivity.class);
        intent.putExtra("APP_PUBLIC_ID", "@enfermeriablog");
        HomeApp home = new HomeApp(Robolectric.buildActivity(AppActivity.class, intent).setup());
        StandIns.waitFor(() -> home.shown("enf000") != null);
        return home;
    }

    /** The page shown for a content id (by its tag), or null. */
    public Fragment shown(String id) {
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
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
