/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, written from its callers: a checked
 * exception the advertising id lookup declares and AdvertisingIdHelper catches.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
