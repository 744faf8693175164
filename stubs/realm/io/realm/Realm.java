/*
 * Stand-in for Realm's io.realm.Realm, with only what the SDK's Database calls. It keeps every
 * object as JSON in one file in the app's files folder, stores a model by reading its own fields,
 * and reads objects back as their generated proxy class, filled through RealmJsonImpl.
 */
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {
    private static final String PROXY_SUFFIX = "RealmProxy";

    private final File mFile;
    private final RealmJsonImpl mJson = new RealmJsonImpl();
    private JSONObject mTransaction;

    private Realm(File file) {
        mFile = file;
    }

    public static Realm getInstance(Context context) {
        for (String name : ValidationList.getProxyClasses()) {
            try {
                proxyClass(name);
            } catch (ClassNotFoundException e) {
                throw new RealmException("Could not find the generated proxy class for " + name, e);
            }
        }
        // Each call gives a new Realm over the same file, whereas Realm gives a thread its cached
        // instance; one instance does not see another's open transaction until it commits.
        return new Realm(new File(context.getFilesDir(), "default.realm"));
    }

    /**
     * The list is a copy filled once from the file, not live RealmResults as in Realm, so later
     * writes do not show in it.
     */
    public synchronized <E extends RealmObject> List<E> allObjects(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        try {
            JSONArray stored = read().optJSONArray(clazz.getSimpleName());
            Class<?> proxy = stored == null ? null : proxyClass(clazz.getSimpleName());
            for (int i = 0; stored != null && i < stored.length(); i++) {
                E object = clazz.cast(proxy.getDeclaredConstructor().newInstance());
                object.realm = this;
                mJson.populateUsingJsonObject(object, stored.getJSONObject(i));
                objects.add(object);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RealmException("Could not read " + clazz.getSimpleName(), e);
        }
        return objects;
    }

    public synchronized void beginTransaction() {
        mTransaction = read();
    }

    public synchronized void commitTransaction() {
        try {
            Files.write(mFile.toPath(), mTransaction.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RealmException("Could not write " + mFile, e);
        }
        mTransaction = null;
    }

    public synchronized <E extends RealmObject> void clear(Class<E> clazz) {
        transaction().remove(clazz.getSimpleName());
    }

    /**
     * This returns nothing, whereas Realm's copyToRealm returns the managed copy; the object
     * passed in stays unmanaged.
     */
    public synchronized <E extends RealmObject> void copyToRealm(E object) {
        Class<?> clazz = object.realm != null ? object.getClass().getSuperclass() : object.getClass();
        if (!ValidationList.getProxyClasses().contains(clazz.getSimpleName())) {
            throw new RealmException(clazz.getName() + " is not part of the schema for this Realm");
        }
        try {
            JSONObject json = new JSONObject();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    json.put(field.getName(), field.get(object));
                }
            }
            JSONArray stored = transaction().optJSONArray(clazz.getSimpleName());
            if (stored == null) {
                stored = new JSONArray();
                transaction().put(clazz.getSimpleName(), stored);
            }
            stored.put(json);
        } catch (IllegalAccessException | JSONException e) {
            throw new RealmException("Could not store " + clazz.getName(), e);
        }
    }

    private static Class<?> proxyClass(String modelName) throws ClassNotFoundException {
        return Class.forName(Realm.class.getPackage().getName() + "." + modelName + PROXY_SUFFIX);
    }

    private JSONObject transaction() {
        if (mTransaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        return mTransaction;
    }

    private JSONObject read() {
        if (mTransaction != null) {
            return mTransaction;
        }
        try {
            return mFile.exists()
                    ? new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (IOException | JSONException e) {
            throw new RealmException("Could not read " + mFile, e);
        }
    }
}
