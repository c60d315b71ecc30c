/*
 * Stand-in for io.realm.RealmConfiguration (realm-java 0.87.x, not loadable here): the members the
 * app calls. The Realm file lies in the app's files dir under the given name.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.folder, builder.name);
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {
        private final File folder;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** The stand-in keeps any model class; a module only names a file's classes. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
