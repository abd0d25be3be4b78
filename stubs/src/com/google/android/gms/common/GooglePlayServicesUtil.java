/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, written from its callers: the services
 * check, which answers that the services are present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS without looking at the device, unlike Play services.
        return ConnectionResult.SUCCESS;
    }
}
