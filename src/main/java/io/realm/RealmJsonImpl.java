/*
 * Fills a model object from JSON, given either as a parsed JSONObject or as a streaming
 * JsonReader, by passing it to the static method of the same name on the proxy for its model
 * class. Both methods pick the class the same way: when the object's realm field is set they use
 * its superclass, otherwise its own class. A class that matches neither model ends in a
 * RealmException.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populates model objects from JSON by dispatching to the generated proxy classes.
 */
class RealmJsonImpl implements RealmJson {

    @Override
    public <E extends RealmObject> void populateUsingJsonObject(E obj, JSONObject json) throws JSONException {
        Class<?> realmParentClass = null;
        // When realm is set, the superclass name is what matches a model, so a managed object
        // still reaches its proxy.
        if (obj.realm != null) {
            realmParentClass = obj.getClass().getSuperclass();
        } else {
            realmParentClass = obj.getClass();
        }

        String className = realmParentClass.getName();
        // Full class names are compared, so a same-named class in another package is rejected.
        if (className.equals(io.alderix.sdk.model.persist.MonitoringRegion.class.getName())) {
            MonitoringRegionRealmProxy.populateUsingJsonObject((io.alderix.sdk.model.persist.MonitoringRegion)obj , json);
        } else if (className.equals(io.alderix.sdk.model.persist.PersistentBeacon.class.getName())) {
            PersistentBeaconRealmProxy.populateUsingJsonObject((io.alderix.sdk.model.persist.PersistentBeacon)obj , json);
        } else {
            // Thrown before the JSON is read at all.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }

    @Override
    public <E extends RealmObject> void populateUsingJsonStream(E obj, JsonReader reader) throws IOException {
        Class<?> realmParentClass = null;
        // Same class choice as the JSONObject path above.
        if (obj.realm != null) {
            realmParentClass = obj.getClass().getSuperclass();
        } else {
            realmParentClass = obj.getClass();
        }

        String className = realmParentClass.getName();
        if (className.equals(io.alderix.sdk.model.persist.MonitoringRegion.class.getName())) {
            MonitoringRegionRealmProxy.populateUsingJsonStream((io.alderix.sdk.model.persist.MonitoringRegion)obj, reader);
        } else if (className.equals(io.alderix.sdk.model.persist.PersistentBeacon.class.getName())) {
            PersistentBeaconRealmProxy.populateUsingJsonStream((io.alderix.sdk.model.persist.PersistentBeacon)obj, reader);
        } else {
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }
}
