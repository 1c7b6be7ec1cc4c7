/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps): the stand-in map needs
 * no set-up, so it reports success (0, ConnectionResult.SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
