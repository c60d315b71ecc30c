/*
 * Stand-in for io.realm.RealmObjectSchema (realm-java 0.87.x, not loadable here). A field that a
 * migration adds is already a field of the model class, so stored objects read back with its Java
 * default (0, null), as Realm gives existing rows.
 */
package io.realm;

public class RealmObjectSchema {

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }
}
