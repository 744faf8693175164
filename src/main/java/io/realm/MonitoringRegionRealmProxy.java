/*
 * Static helpers copy the uuid and major of one JSON region object into an existing
 * MonitoringRegion, either from an org.json object or from a streaming reader. Other keys are
 * ignored.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.alderix.sdk.model.persist.MonitoringRegion;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generated proxy of MonitoringRegion: fills its fields from JSON.
 */
public class MonitoringRegionRealmProxy extends MonitoringRegion {

    public static void populateUsingJsonObject(MonitoringRegion obj, JSONObject json) throws JSONException {
        // An absent key leaves the field untouched, and a JSON null uuid clears it.
        if (json.has("uuid")) {
            obj.setUuid(json.isNull("uuid") ? null : json.getString("uuid"));
        }
        if (json.has("major")) {
            // A JSON null major makes getInt throw JSONException.
            obj.setMajor(json.getInt("major"));
        }
    }

    public static void populateUsingJsonStream(MonitoringRegion obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // In the stream form a null value under any key is skipped. So, unlike the object
            // form, a null uuid keeps the old value.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("uuid")) {
                obj.setUuid(reader.nextString());
            } else if (name.equals("major")) {
                obj.setMajor(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
