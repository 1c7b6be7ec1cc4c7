package app.permissions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the camera permission has already been asked for, so it is asked only once.
 */
public class CameraPermission {

    private SharedPreferences preferences;

    public CameraPermission(Context context) {
        preferences = context.getSharedPreferences("camera_permission", Context.MODE_PRIVATE);
    }

    public boolean wasRequested() {
        return preferences.getBoolean("requested", false);
    }

    public void setRequested(boolean requested) {
        preferences.edit().putBoolean("requested", requested).apply();
    }
}
