/*
 * Realm model of a beacon row, built from an in-memory Beacon or a backend TaggedBeacon through
 * one private constructor. The getters and setters are used by Realm and by the JSON proxy. It has
 * no tags field, so tags are dropped when a Beacon is stored and read back. The geofence flag
 * splits rows into the two lists that Database.CustomQueries.findAllBeacons returns.
 */
package io.alderix.sdk.model.persist;

import io.alderix.sdk.model.Beacon;
import io.alderix.sdk.model.TaggedBeacon;
import io.realm.RealmObject;

/**
 * A stored beacon: a last-seen beacon, or a virtual beacon to watch as a geofence.
 */
public class PersistentBeacon extends RealmObject {
    private String uuid;
    private int major;
    private int minor;
    private String name;
    private boolean geofence;
    private double lat;
    private double lng;
    private float radius;
    /**
     * Milliseconds of the last sighting. It stays 0 when the row is built from a TaggedBeacon.
     */
    private long lastSeen;

    /**
     * Realm and the proxy need a no-argument constructor, and both fill the fields through the
     * setters.
     */
    public PersistentBeacon() {
    }

    public PersistentBeacon(Beacon beacon) {
        this(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getName(), beacon.isGeofence(),
                beacon.getLat(), beacon.getLng(), beacon.getRadius());
        // Only this constructor copies lastSeen, because the private constructor leaves it at
        // zero.
        lastSeen = beacon.getLastSeen();
    }

    /**
     * A backend beacon carries no lastSeen, so the stored row starts at 0.
     */
    public PersistentBeacon(TaggedBeacon beacon) {
        this(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getName(), beacon.isGeofence(),
                beacon.getLat(), beacon.getLng(), beacon.getRadius());
    }

    private PersistentBeacon(String uuid, int major, int minor, String name, boolean geofence,
                             double lat, double lng, float radius) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.name = name;
        this.geofence = geofence;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public void setGeofence(boolean geofence) {
        this.geofence = geofence;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
