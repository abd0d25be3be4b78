/*
 * Stand-in for Google Play services' ConnectionResult, written from its callers: only the result
 * code the services check compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
