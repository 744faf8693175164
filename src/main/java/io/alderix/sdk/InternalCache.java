/*
 * Holds a single preference entry in a private SharedPreferences file. init must run before any
 * getter or setter, because sPreferences stays null until then.
 */
package io.alderix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value cache of the SDK: the fingerprint of the credentials it last ran with.
 */
class InternalCache {
    private static final String PREFERENCES = "io.alderix.sdk.cache";
    private static final String CONFIG_FINGERPRINT = "config_fingerprint";
    private static SharedPreferences sPreferences;

    private InternalCache() { }

    static void init(Context context) {
        sPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String getConfigFingerprint() {
        // Null when nothing has been stored yet, or after clearAll.
        return sPreferences.getString(CONFIG_FINGERPRINT, null);
    }

    static void setConfigHash(String hash) {
        // Writes the same key the getter reads, and apply saves it asynchronously.
        sPreferences.edit().putString(CONFIG_FINGERPRINT, hash).apply();
    }

    static void clearAll() {
        sPreferences.edit().clear().apply();
    }
}
