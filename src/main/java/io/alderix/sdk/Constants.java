/*
 * Fixed tuning values shared by the SDK: the parser layout, scan timing, lookup radius, expiry
 * times and geofence settings.
 */
package io.alderix.sdk;

/**
 * Some constants
 */
class Constants {
    private Constants() { }

    public static String IBEACONS_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static String DEFAULT_BASE_URL ="https://app.service.example";
    public static long BLUETOOTH_SCAN_PERIOD = 1100;
    public static long BLUETOOTH_SCAN_BETWEEN_PERIOD = 8000;
    public static int BEACONS_AROUND_RADIUS = 500;
    /**
     * Tag cache lifetime: 10,800,000 ms, or three hours.
     */
    public static long CACHE_EXPIRY = 3 * 60 * 60 * 1000;
    /**
     * A real beacon unseen for over 30,000 ms is dropped.
     */
    public static long BEACON_EXPIRY = 30 * 1000;

    public static final int MAX_GEOFENCE = 5;
    public static final int GEOFENCE_LOITERING_DELAY = 1000;
    public static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS = 20 * 1000;
}
