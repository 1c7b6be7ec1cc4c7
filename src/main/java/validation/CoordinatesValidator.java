package validation;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;

import com.cyvibex.adhoc.enfermeriablog.R;

import app.incidence.IncidenceStorage;
import app.incidence.ServerSettings;

/**
 * Checks a chosen position against the server's area (its location and radius in metres). When
 * the position is outside, it tells the user itself and returns false.
 */
public abstract class CoordinatesValidator {

    public static boolean isValid(Double latitude, Double longitude, Activity activity) {
        ServerSettings settings = IncidenceStorage.getInstance().getSettings();
        // (0, 0) means "no position"; the caller handles that case itself.
        if ((latitude == 0 && longitude == 0) || settings == null || settings.hasNoRadius()) {
            return true;
        }

        float[] distance = new float[1];
        Location.distanceBetween(settings.getLatitude(), settings.getLongitude(), latitude, longitude, distance);
        if (distance[0] <= settings.getRadius()) {
            return true;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.warningTitle)
                .setMessage(R.string.outOfAreaMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }
}
