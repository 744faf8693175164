/*
 * Tracks which iBeacons and geofence-backed virtual beacons are present, and reports arrivals,
 * departures and tag changes to a BeaconDiscoveryListener. AltBeacon ranging results and
 * GeofenceManager enter and exit events are each posted to one Handler. There they edit the shared
 * last-seen set, which is persisted to the Database after each change. After each update,
 * processTagChanges collects the tags of every present beacon from a cache filled by ServerAPI
 * getBeaconsAround lookups, and a cache miss starts a lookup whose reply reruns the tag diff.
 * startMonitoring must be called first, since it stores the regions that onBeaconServiceConnect
 * ranges.
 */
package io.alderix.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.Beacon;
import io.alderix.sdk.model.TaggedBeacon;
import io.alderix.sdk.model.TagsChangedSet;
import io.alderix.sdk.model.persist.PersistentBeacon;
import io.alderix.sdk.network.ServerAPI;
import io.alderix.sdk.network.library.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

/**
 * Monitor for ibeacons scanning.
 */
class BootstrapBeaconsMonitor implements RangeNotifier, BeaconConsumer {

    private static final String TAG = BootstrapBeaconsMonitor.class.getSimpleName();
    private BeaconManager mBeaconManager;
    private Context mContext;
    private ServerAPI mServerApi;
    private BeaconDiscoveryListener mRegionStateListener;
    private Database mDatabase;
    private Handler mHandler;
    /**
     * Live set shared by the ranging and geofence callbacks; null until getLastSeenBeacons first
     * loads it from the Database.
     */
    private Set<Beacon> mLastSeenBeacons;
    /**
     * Server-fetched beacons keyed by getMajorMinorKey; the whole map is cleared once CACHE_EXPIRY
     * has passed since mLastTimeFlushed.
     */
    private HashMap<String, Beacon> cachedTagsDB;
    /**
     * Tag set last handed to onTagsChanged, and the baseline for the next diff.
     */
    private TagsChangedSet previousTags;
    /**
     * Starts at 0, so the first processTagChanges call clears the cache and sets the flush time.
     */
    private long mLastTimeFlushed;
    private List<Region> regions;
    private GeofenceManager mGeofenceManager;

    public BootstrapBeaconsMonitor(Context context,
                                   Database database,
                                   ServerAPI api,
                                   BeaconDiscoveryListener regionStateListener) {

        this.mContext = context;
        this.mDatabase = database;
        this.mServerApi = api;
        this.mRegionStateListener = regionStateListener;
        // A Handler built without a Looper binds to the calling thread's looper, so the
        // constructor must run on a thread that has one; the ranging and geofence callbacks post
        // their work here, which serializes their edits of the last-seen set.
        mHandler = new Handler();

        this.cachedTagsDB = new HashMap<String, Beacon>();
        this.previousTags = new TagsChangedSet(-1000L);
        initBeaconManager();
        initGeofenceManager();
    }

    private void initBeaconManager() {
        mBeaconManager = BeaconManager.getInstanceForApplication(mContext);
        // Foreground and background use the same cycle: scan for 1100 ms, then pause for 8000 ms.
        mBeaconManager.setForegroundScanPeriod(Constants.BLUETOOTH_SCAN_PERIOD);
        mBeaconManager.setForegroundBetweenScanPeriod(Constants.BLUETOOTH_SCAN_BETWEEN_PERIOD);

        mBeaconManager.setBackgroundScanPeriod(Constants.BLUETOOTH_SCAN_PERIOD);
        mBeaconManager.setBackgroundBetweenScanPeriod(Constants.BLUETOOTH_SCAN_BETWEEN_PERIOD);

        // Ranging results arrive in didRangeBeaconsInRegion.
        mBeaconManager.setRangeNotifier(this);
        mBeaconManager.setBackgroundMode(false);
        // Adds the layout from Constants so ranging recognizes frames in that format.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(Constants.IBEACONS_LAYOUT));
    }

    private void initGeofenceManager() {
        mGeofenceManager = new GeofenceManager(mContext, new GeofenceManager.GeofenceListener() {
            @Override
            public void onGeofenceEntered(final Beacon virtualBeacon) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stamps the virtual beacon so getVirtualBeaconToBeKept sees it as the
                        // newest geofence beacon.
                        virtualBeacon.setLastSeen(Utils.getUtcInMillis());

                        // This is the live set, so the edits below change mLastSeenBeacons
                        // directly before setLastSeenBeacons persists it.
                        Set<Beacon> lastSeenBeacons = getLastSeenBeacons();
                        mRegionStateListener.onBeaconDiscovered(virtualBeacon);

                        // fetch new virtual beacons
                        refreshBeaconsAround(virtualBeacon, null);

                        // Added before the checkout so the entered beacon is the one kept, while
                        // every other geofence beacon is reported lost with implied true.
                        lastSeenBeacons.add(virtualBeacon);

                        // turn off previous virtual beacons
                        checkOutVirtualBeaconsExcept(virtualBeacon, lastSeenBeacons);

                        setLastSeenBeacons(lastSeenBeacons);

                        processTagChanges();
                    }
                });

            }

            @Override
            public void onGeofenceExited(final Beacon virtualBeacon) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Set<Beacon> lastSeenBeacons = getLastSeenBeacons();
                        // Reported with implied false, unlike virtual beacons replaced by a newer
                        // one or by real beacons.
                        mRegionStateListener.onBeaconLost(virtualBeacon, false);
                        lastSeenBeacons.remove(virtualBeacon);
                        setLastSeenBeacons(lastSeenBeacons);
                        processTagChanges();
                    }
                });

            }
        });
    }

    /**
     * Loads the persisted beacons once, then returns the same mutable set on every call, so
     * callers must pass it back to setLastSeenBeacons to persist their edits.
     */
    private synchronized Set<Beacon> getLastSeenBeacons() {
        if (mLastSeenBeacons == null) {
            Set<Beacon> beacons = new HashSet<Beacon>();
            for (PersistentBeacon cur: mDatabase.getAll(PersistentBeacon.class))
                beacons.add(new Beacon(cur));

            mLastSeenBeacons = beacons;
        }

        return mLastSeenBeacons;
    }

    /**
     * Stores the set as the live one and writes a PersistentBeacon copy of every member through
     * mDatabase.set; synchronized on this, like the getter and processTagChanges.
     */
    private synchronized void setLastSeenBeacons(Set<Beacon> beacons) {
        this.mLastSeenBeacons = beacons;
        Set<PersistentBeacon> persistentBeacons = new HashSet<PersistentBeacon>();
        for (Beacon beacon: beacons) {
            persistentBeacons.add(new PersistentBeacon(beacon));
        }
        mDatabase.set(PersistentBeacon.class, persistentBeacons);
    }

    public void startMonitoring(List<Region> regions) {
        Log.d(TAG, "Monitoring: " + Arrays.toString(regions.toArray()));
        // Stored before bind because onBeaconServiceConnect, triggered by the binding, iterates
        // these regions.
        this.regions = regions;
        this.mBeaconManager.bind(this);

        AldeRixSDKManager.Log("Started monitoring: " + regions.size());
        // Geofences start from the beacons this Database query returns, separately from ranging.
        List<PersistentBeacon> beacons = mDatabase.CustomQueries.findAllBeacons(true);
        final List<Beacon> list = convertPersistentBeacons(beacons);
        mGeofenceManager.start(list);

        Intent intent = new Intent(mContext, BackgroundService.class);
        mContext.startService(intent);
    }

    @Override
    public void onBeaconServiceConnect() {
        // The loop sits inside the try, so a RemoteException on one region leaves the remaining
        // regions unranged.
        try {
            for (Region region: regions) {
                LogManager.d(TAG, "Region monitoring activated for region %s", region);
                mBeaconManager.startRangingBeaconsInRegion(region);

                // Switches to background mode only when the manager reports the mode as never set.
                if (mBeaconManager.isBackgroundModeUninitialized())
                    mBeaconManager.setBackgroundMode(true);
            }
        } catch (RemoteException e) {
            LogManager.e(e, TAG, "Can't set up region monitoring");
        }
    }

    /**
     * These BeaconConsumer methods delegate to the stored Context, which AltBeacon uses to bind
     * its scanning service.
     */
    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        mContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return mContext.bindService(intent, serviceConnection, i);
    }

    /**
     * Called by AltBeacon with the ranged beacons; updates the seen beacons
     * and then processes beacon tag changes.
     */
    @Override
    public void didRangeBeaconsInRegion(final Collection<org.altbeacon.beacon.Beacon> seenBeacons,
                                        Region region) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each converted beacon carries the current time as lastSeen; duplicates collapse
                // according to Beacon's equality.
                Set<Beacon> currentlySeenRealBeacons = convertAltBeacons(seenBeacons);
                Set<Beacon> lastSeenBeacons = getLastSeenBeacons();

                Log.v(TAG, "Currently seen beacons: " + currentlySeenRealBeacons);

                // Discovered means seen minus last seen: with last seen {A, B, V} and seen {A, C},
                // this gives {C}, which is announced and added.
                Set<Beacon> discoveredBeacons = new HashSet<Beacon>();
                discoveredBeacons.addAll(currentlySeenRealBeacons);
                discoveredBeacons.removeAll(lastSeenBeacons);
                if (!discoveredBeacons.isEmpty()) {
                    Log.v(TAG, "New beacons detected: " + discoveredBeacons);
                    for (Beacon cur : discoveredBeacons) {
                        Log.i(TAG, "BROADCAST ENTER REGION");
                        mRegionStateListener.onBeaconDiscovered(cur);
                    }
                    lastSeenBeacons.addAll(discoveredBeacons);
                }

                // check dropped real beacons
                Set<Beacon> lostRealBeacons = new HashSet<Beacon>();
                // Losses are collected first and removed after the loop, because removing from
                // lastSeenBeacons while iterating it would throw ConcurrentModificationException.
                // In the example, A gets a fresh lastSeen, V is skipped as a geofence, and B is
                // dropped only if last seen more than 30,000 ms ago.
                for (Beacon beacon : lastSeenBeacons) {
                    if (beacon.isGeofence()) continue;
                    if (currentlySeenRealBeacons.contains(beacon)) {
                        // Updates the stored object, not the fresh copy, since later expiry checks
                        // read the stored one.
                        beacon.setLastSeen(System.currentTimeMillis());
                        Log.i(TAG, "Beacon still visible, updating last seen time. lastSeen: " + beacon.getLastSeen());
                    } else {
                        long missingTime = System.currentTimeMillis() - beacon.getLastSeen();
                        if (missingTime > Constants.BEACON_EXPIRY) {
                            Log.i(TAG, "Beacon lost for over " + Constants.BEACON_EXPIRY + "ms, dropping. lastSeen: " + beacon.getLastSeen());
                            lostRealBeacons.add(beacon);
                        } else {
                            Log.i(TAG, "Waiting " + Constants.BEACON_EXPIRY + "ms before dropping lost beacon. lastSeen: " + beacon.getLastSeen());
                        }
                    }
                }
                Log.v(TAG, "Beacons missing: " + lostRealBeacons);
                // Expired real beacons leave with implied false.
                checkOutBeacons(lostRealBeacons, lastSeenBeacons, false);

                // With A and C present this returns null, so V and every other geofence beacon are
                // checked out as implied.
                Beacon activeVirtualBeacon = getVirtualBeaconToBeKept(lastSeenBeacons);
                checkOutVirtualBeaconsExcept(activeVirtualBeacon, lastSeenBeacons);

                // Persists after all edits, then diffs tags against the updated set.
                setLastSeenBeacons(lastSeenBeacons);
                processTagChanges();
            }
        });
    }

    /**
     * Returns null when any real beacon is present, or else the geofence beacon with the greatest
     * lastSeen. On a tie the first one iterated stays, and with no geofence beacons the result is
     * null.
     */
    private Beacon getVirtualBeaconToBeKept(Set<Beacon> activeBeacons) {
        if (containsRealBeacons(activeBeacons))
            return null;
        Beacon latestVirtualBeacon = null;
        for (Beacon beacon : activeBeacons) {
            if (beacon.isGeofence()) {
                if (latestVirtualBeacon == null || latestVirtualBeacon.getLastSeen() < beacon.getLastSeen())
                    latestVirtualBeacon = beacon;
            }
        }
        return latestVirtualBeacon;
    }

    private boolean containsRealBeacons(Set<Beacon> beacons) {
        for (Beacon beacon: beacons)
            if (!beacon.isGeofence()) return true;
        return false;
    }

    /**
     * Collects the tags of all seen beacons from the cache keyed by minor/major,
     * fetching missing beacons from the server, and reports tag changes.
     */
    private synchronized void processTagChanges() {
        // This local copy shadows the field; the field is replaced only when a change is reported.
        TagsChangedSet previousTags = new TagsChangedSet(this.previousTags);
        TagsChangedSet currentTags = new TagsChangedSet(Utils.getUtcInMillis());

        // With CACHE_EXPIRY at 10,800,000 ms, a cache last flushed more than three hours ago is
        // emptied, which forces fresh lookups.
        if (System.currentTimeMillis() - mLastTimeFlushed > Constants.CACHE_EXPIRY) {
            cachedTagsDB.clear();
            mLastTimeFlushed = System.currentTimeMillis();
        }

        // Works on a copy so the unchecked remainder can be handed to refreshBeaconsAround as a
        // queue.
        LinkedList<Beacon> list = new LinkedList<Beacon>(getLastSeenBeacons());

        while (!list.isEmpty()) {
            final Beacon cur = list.removeFirst();
            String key = cur.getMajorMinorKey();
            // Returns at the first miss without reporting, because the lookup's response reruns
            // this method over the whole set.
            if (!this.cachedTagsDB.containsKey(key)) {
                // cache miss hit the network
                refreshBeaconsAround(cur, list);
                return;
            }

            // cache hit
            Beacon beacon = this.cachedTagsDB.get(key);
            Collections.addAll(currentTags.getTags(), beacon.getTags());
        }

        // Compares only the tag collections, so a new timestamp alone reports nothing.
        if (!previousTags.getTags().equals(currentTags.getTags())) {
            mRegionStateListener.onTagsChanged(previousTags, currentTags);
            this.previousTags = currentTags;
        }
    }

    /**
     * Asks the server for beacons within BEACONS_AROUND_RADIUS of the given major and minor. list
     * is the queue of unchecked beacons, is read only on a 404, and may be null.
     */
    private void refreshBeaconsAround(final Beacon beacon, final LinkedList<Beacon> list) {
        mServerApi.getBeaconsAround(beacon.getMajor(),
                beacon.getMinor(),
                Constants.BEACONS_AROUND_RADIUS,
                new ResponseListener<TaggedBeacon[]>() {
                    @Override
                    public void onResponse(int responseCode, TaggedBeacon[] taggedBeacons) {
                        // The asked beacon is cached first, without tags, so a response that
                        // leaves it out does not make the next diff ask again.
                        cachedTagsDB.put(beacon.getMajorMinorKey(), beacon);
                        // Neighbours are cached too, so later beacons in the same diff hit the
                        // cache; each is built with 0L as its time argument.
                        for (TaggedBeacon cur : taggedBeacons) {
                            Beacon cachedBeacon = new Beacon(cur, 0L);
                            cachedTagsDB.put(cachedBeacon.getMajorMinorKey(), cachedBeacon);
                            Log.d(TAG, "Beacon: " + cur);
                        }

                        // Geofence entries from the response go to
                        // GeofenceManager.setVirtualBeacons before tags are diffed again.
                        processVirtualBeacons(taggedBeacons);

                        // Reruns the diff from scratch, and any remaining miss triggers the next
                        // lookup.
                        processTagChanges();
                    }
                    private void processVirtualBeacons(TaggedBeacon[] taggedBeacons) {
                        List<PersistentBeacon> vBeacons = new LinkedList<PersistentBeacon>();
                        for (TaggedBeacon cur: taggedBeacons)
                            if (cur.isGeofence())
                                vBeacons.add(new PersistentBeacon(cur));
                        List<Beacon> virtualBeacons = convertPersistentBeacons(vBeacons);
                        mGeofenceManager.setVirtualBeacons(virtualBeacons);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A 404 means the server doesn't know this beacon: it is cached without
                        // tags, so the next diff does not ask again, and the lookup moves on to the
                        // next pending beacon. Any other error ends the chain, leaving tags
                        // unreported until the next call.
                        if (volleyError instanceof ServerError && ((ServerError) volleyError).networkResponse.statusCode == 404) {
                            cachedTagsDB.put(beacon.getMajorMinorKey(), beacon);
                            if (list != null && !list.isEmpty()) {
                                // No diff runs on this path; tags are reported only after a later
                                // successful response reruns processTagChanges.
                                refreshBeaconsAround(list.removeFirst(), list);
                            }
                            Log.w(TAG, "Unrecognized beacon: " + beacon);
                        } else
                            Log.e(TAG, "Could not fetch nearby beacons", volleyError);
                    }
                });
    }

    /**
     * implied is true only when checkOutVirtualBeaconsExcept checks out virtual beacons;
     * real-beacon expiry and geofence exit pass false.
     */
    public interface BeaconDiscoveryListener {
        void onBeaconDiscovered(Beacon beacon);
        void onBeaconLost(Beacon beacon, boolean implied);
        void onTagsChanged(TagsChangedSet previousTags, TagsChangedSet currentTags);
    }

    /**
     * Helper method which converts AltBeacon beacons to AldeRix beacons
     */
    private Set<Beacon> convertAltBeacons(Iterable<org.altbeacon.beacon.Beacon> beacons) {
        Set<Beacon> list = new HashSet<Beacon>();
        for (org.altbeacon.beacon.Beacon cur : beacons) {
            list.add(new Beacon(cur, System.currentTimeMillis()));
        }
        return list;
    }

    public List<Beacon> convertPersistentBeacons(Iterable<PersistentBeacon> persistentBeacons) {
        List<Beacon> beacons = new LinkedList<Beacon>();
        for (PersistentBeacon cur : persistentBeacons) {
            beacons.add(new Beacon(cur));
        }
        return beacons;
    }

    /**
     * A null activeVirtualBeacon checks out every geofence beacon. Candidates go to a separate
     * list because checkOutBeacons removes them from lastSeenBeacons.
     */
    public void checkOutVirtualBeaconsExcept(Beacon activeVirtualBeacon,
                                             Set<Beacon> lastSeenBeacons) {
        List<Beacon> virtualBeaconsToCheckout = new ArrayList<Beacon>();

        for (Beacon currentBeacon: lastSeenBeacons) {
            if (currentBeacon.isGeofence()) {
                if (activeVirtualBeacon != null && currentBeacon.equals(activeVirtualBeacon))
                    continue; // keep this one
                virtualBeaconsToCheckout.add(currentBeacon);
            }
        }
        checkOutBeacons(virtualBeaconsToCheckout, lastSeenBeacons, true);
    }

    /**
     * Notifies the listener of each beacon before removing them all from lastSeenBeacons; null or
     * empty input does nothing.
     */
    private void checkOutBeacons(Collection<Beacon> beaconsToCheckOut,
                                 Set<Beacon> lastSeenBeacons,
                                 boolean impliedCheckout) {
        if (beaconsToCheckOut == null || beaconsToCheckOut.isEmpty()) return;

        for (Beacon currentBeacon : beaconsToCheckOut) {
            Log.i(TAG, "BROADCAST EXIT REGION - implied: " + impliedCheckout + " name: " + currentBeacon.getName());
            mRegionStateListener.onBeaconLost(currentBeacon, impliedCheckout);
        }
        lastSeenBeacons.removeAll(beaconsToCheckOut);
    }

}
