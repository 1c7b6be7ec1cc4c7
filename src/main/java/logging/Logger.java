/*
 * Logs errors to the Android log.
 */
package logging;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void error(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
