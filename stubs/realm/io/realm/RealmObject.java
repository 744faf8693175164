/*
 * Stand-in for Realm's io.realm.RealmObject (the registry serves only Realm 10, whose API differs and
 * whose native core does not load on a JVM). An object read from a Realm has its realm set.
 */
package io.realm;

public abstract class RealmObject {
    protected transient Realm realm;
}
