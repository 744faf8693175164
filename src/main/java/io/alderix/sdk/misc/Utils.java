package io.alderix.sdk.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small helpers shared by the SDK.
 */
public class Utils {
    private static final String PREFERENCES = "io.alderix.sdk.device";
    private static final String DEVICE_ID = "device_id";
    /**
     * Absolute tolerance: values 0.0000005 apart count as equal, values 0.000002 apart do not.
     */
    private static final double EPSILON = 0.000001;

    private Utils() { }

    /**
     * A random id made on the first launch and kept in the app's own preferences, so it stays
     * the same across launches and credential changes.
     */
    public static synchronized String getUniqueID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the new value is visible to later reads
            // at once.
            preferences.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public static long getUtcInMillis() {
        return System.currentTimeMillis();
    }

    public static boolean areApproximatelyEqual(double a, double b) {
        // The comparison is strict, so a difference of exactly EPSILON is not equal.
        return Math.abs(a - b) < EPSILON;
    }
}
