/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play Services, a host
 * program on the phone that is not served as a library. Only the member the app uses.
 */
package com.google.android.gms.common;

/** Result codes of the Play Services availability check. */
public class ConnectionResult {

    /** Play Services are present and usable. */
    public static final int SUCCESS = 0;
}
