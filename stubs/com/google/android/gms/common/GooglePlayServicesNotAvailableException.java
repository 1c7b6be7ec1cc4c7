/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException
 * (com.google.android.gms.common): Play services are not available.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
