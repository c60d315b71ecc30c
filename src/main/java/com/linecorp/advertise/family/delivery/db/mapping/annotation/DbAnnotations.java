package com.linecorp.advertise.family.delivery.db.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the field annotations that CursorMapper reads; runtime retention is needed so reflection
 * can see them.
 */
public @interface DbAnnotations {

    /**
     * Defines the column for a table. By default it uses the name of field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Column {
        String name() default "";
    }

    /**
     * Marks a field as read-only.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ReadOnly {
    }

}
