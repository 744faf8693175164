/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 * The answer of a call, handed to the callback once it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back before returning, while Play services delivers the result later, through a
        // handler.
        callback.onResult(mResult);
    }
}
