/*
 * Prepares the module's shared singletons from an Activity, then optionally fetches server
 * defaults. The request client gets the application context and session, while the storage
 * singleton gets the activity itself as its context. The image loader is set up with a
 * placeholder, a 300 ms fade-in and memory plus disk caching, and the preferences library is built
 * on the default shared preferences. The defaults request reads the session and context that init
 * has just stored, so it is issued last.
 */
package app.incidence;

import android.app.Activity;
import android.content.Context;

import com.cyvibex.adhoc.enfermeriablog.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.koushikdutta.async.future.FutureCallback;

public abstract class AppStarter {

    /**
     * A null session keeps any session stored by an earlier call. A null callback skips the
     * defaults request, so no server settings get loaded.
     */
    public static void initialize(Activity activity, UserSession session, FutureCallback<Boolean> callback) {
        IncidenceApi.getInstance().init(activity.getApplicationContext(), session);
        IncidenceStorage.getInstance().setContext(activity);
        // Only configures ImageLoader once per process; a second call skips building options.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .showImageOnLoading(R.drawable.image_placeholder)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                    .defaultDisplayImageOptions(options)
                    .build();
            ImageLoader.getInstance().init(config);
        }
        new com.pixplicity.easyprefs.library.Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        if (callback != null) {
            IncidenceApi.getInstance().loadDefaults(callback);
        }
    }
}
