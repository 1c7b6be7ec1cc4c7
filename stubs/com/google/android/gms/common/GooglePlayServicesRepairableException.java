/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException
 * (com.google.android.gms.common): Play services are present but need the user's action.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
