/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
