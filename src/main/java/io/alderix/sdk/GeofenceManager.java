/*
 * Registers a capped list of virtual beacons as circular geofences with Google Play Services and
 * turns their transition broadcasts back into enter and exit calls on a GeofenceListener. start
 * stores the list, registers the receiver and connects the client, and the list is applied in
 * onConnected because geofencing needs a connected client. mVirtualBeaconMap, keyed by each
 * beacon's major/minor key, is shared: setVirtualBeacons compares against it and rebuilds it, and
 * the receiver looks beacons up in it by geofence request id. stop unregisters the receiver and
 * disconnects.
 */
package io.alderix.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.alderix.sdk.misc.BeaconMajorMinorComparator;
import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.Beacon;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class GeofenceManager implements ResultCallback<Status> {

    protected static final String TAG = GeofenceManager.class.getSimpleName();

    /**
     * Built only in start, so isConnected, stop and the geofencing calls need start to have run
     * first.
     */
    protected GoogleApiClient mGoogleApiClient;
    private PendingIntent mGeofencePendingIntent;

    private Context mContext;
    private GeofenceListener mGeofenceListener;
    /**
     * Held for the whole of setVirtualBeacons while it reads and rebuilds mVirtualBeaconMap and
     * mVirtualBeacons.
     */
    private Object beaconMapLock = new Object();
    /**
     * Maps major/minor key to beacon for the geofences currently registered; the key is also each
     * geofence's request id.
     */
    private LinkedHashMap<String, Beacon> mVirtualBeaconMap;
    /**
     * Latest full list handed over; onConnected reapplies it after every connect.
     */
    private List<Beacon> mVirtualBeacons;
    private GeofenceEventReceiver mBroadcastReceiver;
    /**
     * True between start and stop; the receiver reconnects the client only while it is set.
     */
    private boolean mStarted;

    public GeofenceManager(Context context, GeofenceListener geofenceListener) {
        mContext = context;
        mGeofenceListener = geofenceListener;
        mVirtualBeaconMap = new LinkedHashMap<>();
        mBroadcastReceiver = new GeofenceEventReceiver();
    }

    /**
     * Result callback for adding/removing geofences through GeofencingApi:
     * logs the status when the operation failed
     */
    @Override
    public void onResult(Status status) {
        if (!status.isSuccess()) {
            // Every failing status code takes the default branch and is just logged.
            switch (status.getStatusCode()) {
                default:
                    Log.e(TAG, "onResult status: " + status);
                    break;
            }
        }
    }

    /**
     * Set the list of virtual beacons, keeping at most the first 5 after sorting by major/minor.
     * If the set of beacons or their geolocation info changed, clear all geofences and register them again,
     * otherwise only refresh the stored beacons
     */
    public void setVirtualBeacons(List<Beacon> virtualBeacons) {
        synchronized (beaconMapLock) {
            // Keeps the whole list, which the next line sorts in place, so the list passed in must
            // be modifiable and the caller sees its new order.
            mVirtualBeacons = virtualBeacons;
            Collections.sort(virtualBeacons, new BeaconMajorMinorComparator());
            // subList is a view of the first MAX_GEOFENCE beacons after sorting; with a limit of
            // 5, eight beacons leave the five lowest in major/minor order, while two beacons leave
            // both.
            virtualBeacons = virtualBeacons.subList(0, Math.min(virtualBeacons.size(), Constants.MAX_GEOFENCE));
            if (areVirtualBeaconsGeoLocationsChanged(virtualBeacons)) {
                removeAllVirtualBeacons();
                addVirtualBeacons(virtualBeacons);
            } else {
                // Position and radius are unchanged, so the geofences stay registered and only the
                // stored beacon objects are replaced, keeping their other fields current.
                for (Beacon currentBeacon : virtualBeacons) {
                    mVirtualBeaconMap.put(currentBeacon.getMajorMinorKey(), currentBeacon);
                }
            }
        }
    }

    private boolean areVirtualBeaconsGeoLocationsChanged(List<Beacon> virtualBeacons) {

        // A different count means the registered set cannot match.
        if (virtualBeacons.size() != mVirtualBeaconMap.size()) {
            return true;
        }

        // With equal counts, each new beacon needs a stored entry under the same key with
        // approximately equal lat, lng and radius; stored keys A and B against new A and C have
        // equal sizes, but C is missing, so the result is true.
        for (Beacon currentBeacon : virtualBeacons) {
            String beaconKey = currentBeacon.getMajorMinorKey();
            Beacon potentiallyMatchingBeacon = mVirtualBeaconMap.get(beaconKey);
            if (potentiallyMatchingBeacon == null) {
                return true;
            } else if (!Utils.areApproximatelyEqual(potentiallyMatchingBeacon.getLat(),
                    currentBeacon.getLat())
                    || !Utils.areApproximatelyEqual(potentiallyMatchingBeacon.getLng(),
                    currentBeacon.getLng())
                    || !Utils.areApproximatelyEqual(potentiallyMatchingBeacon.getRadius(),
                    currentBeacon.getRadius())) {
                return true;
            }
        }

        return false;
    }

    private void addVirtualBeacons(List<Beacon> virtualBeacons) {

        // An empty list makes no geofencing call, so after removeAllVirtualBeacons the map simply
        // stays empty.
        if (virtualBeacons.isEmpty()) {
            return;
        }

        List<Geofence> geofences = new LinkedList<>();
        LinkedHashMap<String, Beacon> map = new LinkedHashMap<>();
        for (Beacon cur : virtualBeacons) {
            String key = cur.getMajorMinorKey();
            Log.d(TAG, "key: " + key);
            map.put(key, cur);
            // The request id is the major/minor key, which the receiver later uses to find the
            // beacon; each geofence never expires and reports both enter and exit.
            geofences.add(new Geofence.Builder()
                    .setRequestId(key)
                    .setCircularRegion(
                            cur.getLat(),
                            cur.getLng(),
                            cur.getRadius()
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(Constants.GEOFENCE_NOTIFICATION_RESPONSIVENESS)
                    .build()
            );
        }

        LocationServices.GeofencingApi.addGeofences(
                mGoogleApiClient,
                buildGeofencingRequest(geofences),
                getGeofencePendingIntent()
        ).setResultCallback(this);

        // The map is filled as soon as the request is sent, not when onResult reports the outcome,
        // so a failed add still leaves these beacons in the map.
        mVirtualBeaconMap.putAll(map);
    }

    private void removeAllVirtualBeacons() {
        // Removal by PendingIntent drops every geofence registered with that intent, so the map is
        // emptied to match.
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                getGeofencePendingIntent()
        ).setResultCallback(this);

        mVirtualBeaconMap.clear();
    }

    /**
     * Lazily creates the broadcast PendingIntent delivered on geofence transitions
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // The explicit package keeps the broadcast inside this app, where the receiver registered
        // in start picks it up.
        Intent intent = new Intent(GeofenceEventReceiver.ACTION_GEOFENCE_TRANSITION);
        intent.setPackage(mContext.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT always resolves to the same PendingIntent, so
        // removeGeofences matches what addGeofences registered. From Android 12 it must be marked
        // mutable, so that Play Services can add the transition to it.
        return mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * The beacons are applied only in onConnected, since the geofencing calls need a connected
     * client. A reconnect applies the latest list given here or to setVirtualBeacons.
     */
    public void start(List<Beacon> beacons) {
        // Stored now and applied only once onConnected runs.
        mVirtualBeacons = beacons;
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Resume the new geofences
                        setVirtualBeacons(mVirtualBeacons);
                        Log.i(TAG, "Connected to GoogleApiClient");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.i(TAG, "Connection suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
                    }
                })
                .addApi(LocationServices.API)
                .build();


        // One filter covers provider changes, used to reconnect, and the transition action fired
        // through the geofence PendingIntent.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(GeofenceEventReceiver.ACTION_GEOFENCE_TRANSITION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported; the system provider
            // broadcast and the PendingIntent broadcast, sent with this app's identity, still
            // reach it.
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }

        // Set before connect, so a provider change that arrives while the first connection is
        // pending can already trigger a reconnect.
        mStarted = true;

        mGoogleApiClient.connect();
    }

    public void stop() {
        // Cleared first so the receiver no longer tries to reconnect the client.
        mStarted = false;
        mContext.unregisterReceiver(mBroadcastReceiver);
        mGoogleApiClient.disconnect();
    }

    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /*
     * Provides a builder which is used to create a GeofencingRequest
     */
    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Receives location provider changes (to reconnect the client) and geofence transitions
     * (forwarded to the listener).
     */
    private class GeofenceEventReceiver extends BroadcastReceiver {

        private static final String ACTION_GEOFENCE_TRANSITION = "io.alderix.sdk.ACTION_GEOFENCE_TRANSITION";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // Reconnecting runs onConnected again, which reapplies mVirtualBeacons.
                if (mStarted && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else if (ACTION_GEOFENCE_TRANSITION.equals(action)) {
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                // An error is only logged, and the event is still read below.
                if (geofencingEvent.hasError()) {
                    String errorMessage = "Error while retrieving event, code: " + geofencingEvent.getErrorCode();
                    Log.e(TAG, errorMessage);
                }

                List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
                // getTriggeringGeofences can return null, as for an error event, so it is checked
                // before the loop.
                if (geofences != null) {
                    for (Geofence cur : geofences) {

                        // The transition type belongs to the event, so it is the same for every
                        // geofence in this loop.
                        int transition = geofencingEvent.getGeofenceTransition();
                        String key = cur.getRequestId();
                        // A key that is no longer in the map, as after removeAllVirtualBeacons,
                        // yields null, which is passed to the listener unchanged.
                        Beacon virtualBeacon = mVirtualBeaconMap.get(key);
                        switch (transition) {
                            case Geofence.GEOFENCE_TRANSITION_ENTER:
                                mGeofenceListener.onGeofenceEntered(virtualBeacon);
                                break;
                            case Geofence.GEOFENCE_TRANSITION_EXIT:
                                mGeofenceListener.onGeofenceExited(virtualBeacon);
                                break;
                            default:
                                Log.e(TAG, "Invalid transition type: " + transition);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the beacon found under the triggering geofence's request id, or null when that key
     * is no longer mapped.
     */
    public interface GeofenceListener {

        void onGeofenceEntered(Beacon beacon);

        void onGeofenceExited(Beacon beacon);
    }
}
