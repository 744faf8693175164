/*
 * Stand-in for Play services location (com.google.android.gms): the real client only talks to the
 * Google Play services app on a device, which no host here has.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            // An empty request builds here, while Play services throws instead.
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
