/*
 * Wraps one Realm instance per call to open and offers whole-class reads, replace-all writes and
 * clears, with each write run in its own transaction. The inner CustomQueries reads through the
 * same instance via getAll and filters the rows in memory.
 */
package io.alderix.sdk;

import android.content.Context;

import io.alderix.sdk.model.persist.PersistentBeacon;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's local store of regions and last-seen beacons, kept in Realm.
 */
class Database {
    private final Realm mRealm;

    /**
     * An inner, non-static instance, so its queries run against this Database's Realm.
     */
    public final CustomQueries CustomQueries = new CustomQueries();

    private Database(Realm realm) {
        mRealm = realm;
    }

    public static Database open(Context context) {
        return new Database(Realm.getInstance(context));
    }

    public <T extends RealmObject> List<T> getAll(Class<T> clazz) {
        return mRealm.allObjects(clazz);
    }

    /**
     * Replaces every stored object of the class with the given ones, in one transaction.
     */
    public <T extends RealmObject> void set(Class<T> clazz, Collection<? extends T> objects) {
        mRealm.beginTransaction();
        // Clearing comes before copying, so an empty collection leaves the class empty, and both
        // steps commit together.
        mRealm.clear(clazz);
        for (T object : objects) {
            mRealm.copyToRealm(object);
        }
        mRealm.commitTransaction();
    }

    public <T extends RealmObject> void clear(Class<T> clazz) {
        mRealm.beginTransaction();
        mRealm.clear(clazz);
        mRealm.commitTransaction();
    }

    public class CustomQueries {
        public List<PersistentBeacon> findAllBeacons(boolean geofence) {
            List<PersistentBeacon> beacons = new ArrayList<>();
            for (PersistentBeacon cur : getAll(PersistentBeacon.class)) {
                // Each call keeps rows with one flag value only: true gives the virtual geofence
                // beacons, false the ranged ones.
                if (cur.isGeofence() == geofence) {
                    beacons.add(cur);
                }
            }
            return beacons;
        }
    }
}
