/*
 * Stand-in for io.realm.RealmMigration (realm-java 0.87.x, not loadable here): called when a file
 * written with an older schema version is opened.
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
