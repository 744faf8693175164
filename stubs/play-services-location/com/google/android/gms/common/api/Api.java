/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 * An API that a client connects to.
 */
package com.google.android.gms.common.api;

public final class Api {
}
