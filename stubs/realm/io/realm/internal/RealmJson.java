/*
 * Stand-in for Realm's io.realm.internal.RealmJson: fills a model object from JSON through the
 * generated proxies.
 */
package io.realm.internal;

import android.util.JsonReader;

import io.realm.RealmObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface RealmJson {
    <E extends RealmObject> void populateUsingJsonObject(E obj, JSONObject json) throws JSONException;

    <E extends RealmObject> void populateUsingJsonStream(E obj, JsonReader reader) throws IOException;
}
