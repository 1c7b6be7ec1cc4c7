/*
 * A TimerTask, scheduled by VisibilityChecker, that on each tick posts a request for the fused
 * provider's last known location. A fresh result is written into the checker's shared location
 * field. When location access is off, the task instead clears that field and stops polling.
 */
package app.client;

import android.location.Location;
import android.os.Handler;

import java.util.TimerTask;

class LocationUpdater extends TimerTask {
    final VisibilityChecker checker;
    final Handler handler;

    LocationUpdater(VisibilityChecker checker, final Handler handler) {
        this.checker = checker;
        this.handler = handler;
    }

    /**
     * A null result leaves the previous value. A fix younger than 300 seconds is kept and an older
     * one clears the field; for example, a fix 299 s old stays and one 301 s old gives null.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            long now = System.currentTimeMillis();
            long deviceTime = location.getTime();
            if ((now - deviceTime) < 300 * 1000L) {
                checker.location = location;
            } else {
                checker.location = null;
            }
        }
    }

    private void requestLocation() {
        if (checker.isLocationEnabled()) {
            try {
                // Exceptions while requesting are ignored, which leaves the previous location in
                // place.
                com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(checker.context)
                        .getLastLocation()
                        .addOnSuccessListener(location -> updateLocation(location));
            } catch (Exception e) {
            }
        } else {
            checker.location = null;
            checker.stopUpdates();
        }
    }


    @Override
    public void run() {
        // Timer ticks run on the timer's own thread; posting moves the request onto the thread of
        // the Handler created in startUpdates.
        handler.post(() -> requestLocation());

    }
}
