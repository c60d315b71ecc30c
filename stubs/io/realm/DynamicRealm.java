/*
 * Stand-in for io.realm.DynamicRealm (realm-java 0.87.x, not loadable here): what a migration
 * receives.
 */
package io.realm;

public class DynamicRealm {

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
