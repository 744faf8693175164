package io.alderix.sdk.model.persist;

import io.realm.RealmObject;

/**
 * A monitored region: an iBeacon uuid and major, as the backend lists them.
 */
public class MonitoringRegion extends RealmObject {
    /**
     * A region is a uuid plus a major with no minor; the tests expect one ranged region per listed
     * major.
     */
    private String uuid;
    private int major;

    /**
     * Realm needs a public no-argument constructor to create instances when reading.
     */
    public MonitoringRegion() {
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
}
