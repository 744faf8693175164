/*
 * Builds one in-memory beacon from three sources: a stored PersistentBeacon, an AltBeacon ranging
 * result or a backend TaggedBeacon. All three pass through a private constructor for the shared
 * identity fields. Equality and hashing use only major and minor, so beacons with different uuids
 * or lastSeen values count as one element of a set or one map key. Only the stored and backend
 * sources carry geofence position and radius, and only the backend source carries tags.
 */
package io.alderix.sdk.model;

import io.alderix.sdk.model.persist.PersistentBeacon;

/**
 * A beacon around the user: a real iBeacon seen by ranging, or a virtual beacon watched as a
 * geofence. Its identity is the major/minor key; lastSeen changes while it sits in sets.
 */
public class Beacon {
    private String uuid;
    private int major;
    private int minor;
    private String name;
    /**
     * Starts empty rather than null, and is only replaced by a non-null array, so getTags never
     * returns null.
     */
    private String[] tags = new String[0];
    private boolean geofence;
    private double lat;
    private double lng;
    private float radius;
    /**
     * Milliseconds as given by the caller. It is mutable so that a beacon held in a set can be
     * refreshed without changing its identity.
     */
    private long lastSeen;

    public Beacon(PersistentBeacon beacon) {
        // Stored beacons hold no tags, so this one keeps the empty array.
        this(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getName(), beacon.getLastSeen());
        geofence = beacon.isGeofence();
        lat = beacon.getLat();
        lng = beacon.getLng();
        radius = beacon.getRadius();
    }

    public Beacon(org.altbeacon.beacon.Beacon beacon, long lastSeen) {
        // Id1 supplies the uuid, and id2 and id3 the major and minor. For a ranged beacon geofence
        // stays false and position and radius stay zero.
        this(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt(),
                beacon.getBluetoothName(), lastSeen);
    }

    public Beacon(TaggedBeacon beacon, long lastSeen) {
        this(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getName(), lastSeen);
        // A reply that omits tags leaves the empty default in place.
        if (beacon.getTags() != null) {
            tags = beacon.getTags();
        }
        geofence = beacon.isGeofence();
        lat = beacon.getLat();
        lng = beacon.getLng();
        radius = beacon.getRadius();
    }

    private Beacon(String uuid, int major, int minor, String name, long lastSeen) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.name = name;
        this.lastSeen = lastSeen;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getMajorMinorKey() {
        // For example, major 200 and minor 3 give "200:3".
        return major + ":" + minor;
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

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only major and minor and ignores uuid, name, tags and lastSeen, which matches
        // hashCode.
        return o instanceof Beacon && ((Beacon) o).major == major && ((Beacon) o).minor == minor;
    }

    @Override
    public int hashCode() {
        // For 100:1 this gives 31*100+1 = 3101. Different pairs can collide, since 0:31 and 1:0
        // both give 31, which only costs hashing performance.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return "Beacon{" + uuid + " " + getMajorMinorKey() + " " + name + (geofence ? " geofence" : "") + "}";
    }
}
