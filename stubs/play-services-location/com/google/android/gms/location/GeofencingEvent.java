/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 * A transition read from the intent that GeofencingApi sends.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.request_ids";
    static final String EXTRA_ERROR = "com.google.android.location.intent.extra.error_code";

    private int mErrorCode;
    private int mTransition;
    private List<Geofence> mTriggeringGeofences;

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent fails here, while Play services returns null for it.
        GeofencingEvent event = new GeofencingEvent();
        event.mErrorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        event.mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            event.mTriggeringGeofences = new ArrayList<>();
            for (String id : ids) {
                event.mTriggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return event;
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }
}
