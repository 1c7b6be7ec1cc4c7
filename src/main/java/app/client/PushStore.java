/*
 * Persists one pending push message and the push token in two private SharedPreferences files.
 * savePushMessage overwrites any earlier message. popPushMessage reads the message once and clears
 * the file, so each saved message is returned at most once.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;

public class PushStore {
    private final Context context;

    public PushStore(Context context) {
        this.context = context;
    }

    public PushMessage popPushMessage() {
        // The MESSAGE key marks a pending message; CONTENT and INCIDENCE fall back to empty
        // strings.
        SharedPreferences preferences = context.getSharedPreferences("PUSH_STORE",Context.MODE_PRIVATE);
        if (!preferences.contains("MESSAGE")) return null;

        PushMessage message = new PushMessage(
                preferences.getString("MESSAGE", ""),
                preferences.getString("CONTENT", ""),
                preferences.getString("INCIDENCE", "")
        );
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing with the synchronous commit before returning means a second pop returns null.
        editor.clear();
        editor.commit();

        return  message;
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    public String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("TOKEN_STORE",Context.MODE_PRIVATE);
        return preferences.getString("KEY_TOKEN","");
    }

    /**
     * commit writes synchronously, so the message is on disk when this method returns.
     */
    public void savePushMessage(PushMessage message) {
        SharedPreferences preferences = context.getSharedPreferences("PUSH_STORE",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("MESSAGE", message.message);
        editor.putString("CONTENT", message.content);
        editor.putString("INCIDENCE", message.incidence);
        editor.commit();
    }

    public void saveToken(String token) {
        SharedPreferences preferences = context.getSharedPreferences("TOKEN_STORE",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("KEY_TOKEN", token);
        editor.commit();
    }
}
