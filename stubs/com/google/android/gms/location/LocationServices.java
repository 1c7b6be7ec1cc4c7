/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location): gives
 * the fused location client, which here hands on to the LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
