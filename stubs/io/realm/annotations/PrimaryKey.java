/*
 * Stand-in for io.realm.annotations.PrimaryKey (realm-java 0.87.x, not loadable here):
 * copyToRealmOrUpdate updates the stored object with the same value of this field.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
