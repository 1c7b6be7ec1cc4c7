/*
 * Decides whether JSON items are visible on this device from an optional visibility object with
 * platform, locale, date and geolocation rules, and ranks visible items for findClosest.
 * Geolocation rules use the shared location field, which LocationUpdater refreshes every 10
 * seconds once getInstance has received a Context. The singleton is created eagerly, but
 * isLocationEnabled and the updater need that Context first.
 */
package app.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisibilityChecker {
    private static final VisibilityChecker instance = new VisibilityChecker();
    private Timer timer;
    /**
     * Written by LocationUpdater; while it is null, any item with geolocation coordinates is
     * hidden.
     */
    Location location;
    Context context;

    private VisibilityChecker() {
    }

    /**
     * Each non-null Context replaces the stored one and starts polling if no timer is running;
     * passing null only returns the instance.
     */
    public static VisibilityChecker getInstance(Context ctx) {
        if (ctx != null) {
            instance.context = ctx;
            instance.startUpdates();
        }
        return instance;
    }

    /**
     * True only when both fine and coarse permissions are granted and the location mode is not
     * off; a missing setting gives false. Both API-level branches perform the same checks.
     */
    final boolean isLocationEnabled() {
        boolean locationEnabled = false;
        int locationMode = 0;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        if (currentapiVersion > android.os.Build.VERSION_CODES.M) {
            locationEnabled = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            locationEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }

        return locationEnabled;
    }

    /**
     * The null check keeps repeated getInstance calls from stacking timers. new Handler() binds to
     * the calling thread's Looper, so the first call must come from a thread that has one.
     */
    private void startUpdates() {
        if (timer == null) {
            final Handler handler = new Handler();
            timer = new Timer();
            LocationUpdater updater = new LocationUpdater(this, handler);
            // The first run happens immediately, then repeats every 10000 ms.
            timer.schedule(updater, 0, 10000);
        }
    }

    public boolean isVisible(JSONObject visibility) {
        return evaluateVisibility(visibility).visible;
    }

    // The distance ranks visible items: time since the start date plus metres to the target location.
    private VisibilityResult evaluateVisibility(JSONObject visibility) {
        // A missing visibility object means visible with distance 0.
        if (visibility == null) return new VisibilityResult(true, 0);
        boolean isVisible = true;
        long distance = 0;
        JSONObject platform = visibility.optJSONObject("platform");
        // When a platform object is present, only an explicit android value of true keeps the item
        // visible.
        if (platform != null) isVisible = platform.optBoolean("android", false);
        JSONObject locale = visibility.optJSONObject("locale");
        if (isVisible && locale != null && locale.has("code")) {
            // Must match the saved locale code exactly; with nothing saved, only an empty code
            // matches.
            isVisible = locale.optString("code").equals(AppConfig.get().getLocaleCode());
        }
        JSONObject date = visibility.optJSONObject("date");
        if (isVisible && date != null) {
            long now = System.currentTimeMillis();
            // start and end are in seconds and converted to milliseconds; a missing value reads as
            // 0, which the checks treat as unbounded. For example, start 0 with end 0 is visible
            // because now >= 0 and end == 0, while a future start with end 0 is hidden.
            long startDate = date.optLong("start") * 1000L;
            long endDate = date.optLong("end") * 1000L;
            isVisible = (now >= startDate && endDate == 0) || (now >= startDate && now <= endDate) || (startDate == 0 && now <= endDate);
            // With start 0 this adds the whole current epoch time, so dated items without a start
            // rank behind those with one.
            distance += now - startDate;
        }
        JSONObject geolocation = visibility.optJSONObject("geolocation");
        if (isVisible && geolocation != null && geolocation.has("coordinates")) {
            if (location == null) {
                isVisible = false;
                // Without a current fix, a coordinate rule hides the item and gives it a large
                // distance.
                distance = Integer.MAX_VALUE;
            } else {
                JSONObject coordinates = geolocation.optJSONObject("coordinates");
                if (coordinates != null) {
                    Location target = new Location("");
                    target.setLatitude(coordinates.optDouble("lat"));
                    target.setLongitude(coordinates.optDouble("lon"));
                    // distanceTo is in metres. With no radius key the item stays visible and only
                    // the distance counts; being 800 m from a target with radius 500 hides the
                    // item.
                    float distanceTo = location.distanceTo(target);
                    if (geolocation.has("radius")) {
                        isVisible = distanceTo <= geolocation.optDouble("radius");
                    }
                    distance = (long) (distance + distanceTo);
                }
            }
        }
        return new VisibilityResult(isVisible, distance);
    }

    /**
     * Keeps passing items in their original order and returns null for null input; every entry
     * must be a JSON object.
     */
    public JSONArray filterVisible(JSONArray items) {
        if (items == null) return null;
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (isVisible(item.optJSONObject("visibility"))) result.put(item);
        }
        return result;
    }

    /**
     * Picks the visible item with the smallest distance and keeps the first one on ties, because
     * the comparison is strict. Returns null when nothing is visible. Items without rules score 0,
     * the lowest a visible item can have, so the first such item wins.
     */
    public JSONObject findClosest(JSONArray items) {
        if (items == null) return null;
        JSONObject result = null;
        long minDistance = Long.MAX_VALUE;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            VisibilityChecker.VisibilityResult vr = evaluateVisibility(item.optJSONObject("visibility"));
            if (vr.visible && vr.distance < minDistance) {
                result = item;
                minDistance = vr.distance;
            }
        }
        return result;
    }

    /**
     * Drops the timer so that a later getInstance with a Context starts a fresh one;
     * LocationUpdater calls this when location access is off.
     */
    public void stopUpdates() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Pairs the visibility decision with the ranking distance that findClosest compares.
     */
    public class VisibilityResult {
        public boolean visible;
        public long distance;

        public VisibilityResult(boolean visible, long distance) {
            this.visible = visible;
            this.distance = distance;
        }
    }
}
