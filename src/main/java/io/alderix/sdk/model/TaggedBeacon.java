/*
 * Plain holder for one beacon in the backend's JSON reply. Gson fills its private fields by name,
 * and the getters feed the Beacon and PersistentBeacon constructors.
 */
package io.alderix.sdk.model;

/**
 * A beacon as the backend's "beacons around" returns it; filled by Gson.
 */
public class TaggedBeacon {
    private String uuid;
    private int major;
    private int minor;
    private String name;
    /**
     * Null when the reply omits the field, in which case Beacon keeps its empty array.
     */
    private String[] tags;
    private boolean geofence;
    private double lat;
    private double lng;
    private float radius;

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public String[] getTags() {
        return tags;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getRadius() {
        return radius;
    }
}
