/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 * The result of a failed connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
