/*
 * Stand-in for io.realm.RealmSchema (realm-java 0.87.x, not loadable here). The stand-in stores the
 * model objects themselves, so a class's schema is its fields.
 */
package io.realm;

public class RealmSchema {

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
