package util;

import com.cyvibex.core.model.App;

/**
 * Hands the current App to the next activity, which has no other way to get the object.
 */
public abstract class ActivityUtil {
    private static App currentApp;

    /**
     * Call before starting the activity that reads getCurrentApp.
     */
    public static void prepareLaunch(App app) {
        currentApp = app;
    }

    public static App getCurrentApp() {
        return currentApp;
    }
}
