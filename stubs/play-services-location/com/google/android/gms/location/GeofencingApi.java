/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 * Keeps the registered geofences with their PendingIntent; sendTransition does Play services'
 * part of telling the app that the device entered or left some of them.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<String, PendingIntent> mGeofences = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
        }
        for (Geofence cur : request.getGeofences()) {
            mGeofences.put(cur.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
        }
        Iterator<PendingIntent> it = mGeofences.values().iterator();
        while (it.hasNext()) {
            if (it.next().equals(pendingIntent)) {
                it.remove();
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized List<String> getRequestIds() {
        return new ArrayList<>(mGeofences.keySet());
    }

    /**
     * Sends the registered PendingIntent of each given geofence for the transition
     * (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT); ids that are not registered are passed over.
     */
    public synchronized void sendTransition(Context context, int transition, String... requestIds)
            throws PendingIntent.CanceledException {
        for (String id : requestIds) {
            PendingIntent pendingIntent = mGeofences.get(id);
            if (pendingIntent != null) {
                // Each id gets its own intent in this stub, while Play services may name several
                // triggering geofences in one intent.
                ArrayList<String> ids = new ArrayList<>();
                ids.add(id);
                pendingIntent.send(context, 0, new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids));
            }
        }
    }
}
