/*
 * Stand-in for Google Play services' ProviderInstaller (com.google.android.gms.security), which
 * updates the security provider through Play services. This host has no Play services and its
 * provider needs no update, so there is nothing to install.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
