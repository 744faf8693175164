/*
 * Copies the nine PersistentBeacon fields from one JSON object into an existing instance, either
 * from an org.json JSONObject or from a streaming JsonReader. Keys are matched by field name, and
 * absent keys leave their fields unchanged.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.alderix.sdk.model.persist.PersistentBeacon;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generated proxy of PersistentBeacon: fills its fields from JSON.
 */
public class PersistentBeaconRealmProxy extends PersistentBeacon {

    public static void populateUsingJsonObject(PersistentBeacon obj, JSONObject json) throws JSONException {
        if (json.has("uuid")) {
            // Only uuid and name accept a JSON null, which clears them; the numeric and boolean
            // getters throw JSONException on null.
            obj.setUuid(json.isNull("uuid") ? null : json.getString("uuid"));
        }
        if (json.has("major")) {
            obj.setMajor(json.getInt("major"));
        }
        if (json.has("minor")) {
            obj.setMinor(json.getInt("minor"));
        }
        if (json.has("name")) {
            obj.setName(json.isNull("name") ? null : json.getString("name"));
        }
        if (json.has("geofence")) {
            obj.setGeofence(json.getBoolean("geofence"));
        }
        if (json.has("lat")) {
            obj.setLat(json.getDouble("lat"));
        }
        if (json.has("lng")) {
            obj.setLng(json.getDouble("lng"));
        }
        if (json.has("radius")) {
            // Read as a double and narrowed to float, so 120.5 stays exact while 0.1 rounds to the
            // nearest float.
            obj.setRadius((float) json.getDouble("radius"));
        }
        if (json.has("lastSeen")) {
            obj.setLastSeen(json.getLong("lastSeen"));
        }
    }

    /**
     * The reader must be positioned at the object's start, and exactly that object is consumed.
     */
    public static void populateUsingJsonStream(PersistentBeacon obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null under any key is skipped and leaves the current value, including for
            // uuid and name.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("uuid")) {
                obj.setUuid(reader.nextString());
            } else if (name.equals("major")) {
                obj.setMajor(reader.nextInt());
            } else if (name.equals("minor")) {
                obj.setMinor(reader.nextInt());
            } else if (name.equals("name")) {
                obj.setName(reader.nextString());
            } else if (name.equals("geofence")) {
                obj.setGeofence(reader.nextBoolean());
            } else if (name.equals("lat")) {
                obj.setLat(reader.nextDouble());
            } else if (name.equals("lng")) {
                obj.setLng(reader.nextDouble());
            } else if (name.equals("radius")) {
                // Narrowed to float in the same way as in the object form.
                obj.setRadius((float) reader.nextDouble());
            } else if (name.equals("lastSeen")) {
                obj.setLastSeen(reader.nextLong());
            } else {
                // Unknown keys are consumed whole, including nested values, so the reader stays
                // aligned on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
