/*
 * Holds the reflection data CursorMapper caches for one @Column field: the Field, the column name
 * it maps from, its type and whether @ReadOnly is present; mapping reads only field and column.
 */
package com.linecorp.advertise.family.delivery.db.mapping;

import java.lang.reflect.Field;

class ColumnInfo2 {
    Field field;
    String column;
    private Class type;
    private boolean readOnly;

    public ColumnInfo2(Field field, String column, Class type, boolean isReadOnly) {
        this.field = field;
        this.column = column;
        this.type = type;
        this.readOnly = isReadOnly;
    }

    @Override
    public String toString() {
        return "BeanInfo{" +
                "field=" + field +
                ", column='" + column + '\'' +
                ", type=" + type +
                ", isReadOnly=" + readOnly +
                '}';
    }
}
