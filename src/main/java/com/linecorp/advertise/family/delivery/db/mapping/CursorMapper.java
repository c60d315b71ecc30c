/*
 * Turns cursor rows into objects by reflection. The first call for a class scans its declared
 * fields for @Column and caches one ColumnInfo2 per field in a static concurrent map shared by all
 * callers. Each row then gets a fresh instance from the no-arg constructor. Fields are filled by
 * matching their column names against the cursor's column names. Each field write holds a lock on
 * the shared Field object, so the setAccessible calls on and off stay paired across threads.
 */
package com.linecorp.advertise.family.delivery.db.mapping;

import android.database.Cursor;

import com.linecorp.advertise.family.delivery.db.mapping.annotation.DbAnnotations;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CursorMapper {
    private static final Map<Class, List<ColumnInfo2>> cache = new ConcurrentHashMap();

    /**
     * Maps every row of the cursor to a new instance of the given class,
     * filling the fields annotated with {@link DbAnnotations.Column}.
     */
    public static <T> List<T> mapCursor(Cursor cursor, Class<T> clazz) {
        // A class is scanned once. A class with no annotated fields is cached as an empty list, so
        // later calls skip the scan too.
        if(!cache.containsKey(clazz)) {
            Map<Class, List<ColumnInfo2>> cache = CursorMapper.cache;
            List<ColumnInfo2> beanInfos = new ArrayList<>();

            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                DbAnnotations.Column columnMetaData = field.getAnnotation(DbAnnotations.Column.class);
                if (columnMetaData != null) {
                    String column = columnMetaData.name();
                    // The default empty name falls back to the field name; for example, an unnamed
                    // @Column on field adId maps column adId.
                    if (column == null || column.length() == 0)
                        column = field.getName();
                    field.setAccessible(true);
                    try {
                        Class type = field.getType();
                        beanInfos.add(new ColumnInfo2(field, column, type, field.isAnnotationPresent(DbAnnotations.ReadOnly.class)));
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    field.setAccessible(false);
                }
            }
            cache.put(clazz, beanInfos);
        }

        List<T> records = new ArrayList<T>();
        // The class is scanned and cached even when the cursor is null or empty; those cursors
        // give an empty list.
        if (cursor == null || cursor.getCount() <= 0)
            return records;

        List<ColumnInfo2> columnInfo2s = cache.get(clazz);
        if (columnInfo2s == null || columnInfo2s.size() == 0) {
            return records;
        }

        // Built on the first row that yields an instance, mapping each cursor column name to its
        // index. If two columns share a name, the later index wins.
        Map<String, Integer> columnNames = null;

        // moveToNext reads from the cursor's current position onward, so rows the caller already
        // moved past are not mapped.
        while (cursor.moveToNext()) {

            T instance = null;

            // If the instance cannot be created, for example when there is no no-arg constructor,
            // the row is skipped after a stack trace instead of stopping the loop.
            try {
                instance = clazz.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                e.printStackTrace();
            }

            if (instance != null) {
                if(columnNames == null) {
                    columnNames = new HashMap<>();
                    int count = cursor.getColumnCount();
                    for(int i=0;i<count;i++) {
                        columnNames.put(cursor.getColumnName(i), i);
                    }
                }
                for (int i = 0, len = columnInfo2s.size(); i < len; i++) {
                    ColumnInfo2 info = columnInfo2s.get(i);
                    Field field = info.field;
                    // Field objects are shared through the static cache, so locking each one keeps
                    // another thread from turning accessibility off in the middle of a set.
                    synchronized (field) {
                    field.setAccessible(true);
                    Integer ordinal = columnNames.get(info.column);
                    // A field whose column is missing from the cursor keeps its constructor
                    // default.
                    if(ordinal == null || ordinal == -1) {
                        field.setAccessible(false);
                        continue;
                    }
                    try {
                        Class fieldType = field.getType();
                        // Fields of any type not listed here, such as byte, char or other objects,
                        // are left unset without error.
                        if (fieldType == int.class || fieldType == Integer.class) {
                            field.set(instance, cursor.getInt(ordinal));
                        } else if (fieldType == String.class) {
                            field.set(instance, cursor.getString(ordinal));
                        } else if (fieldType == long.class || fieldType == Long.class) {
                            field.set(instance, cursor.getLong(ordinal));
                        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                            // Booleans are read as text: only the exact string true gives true, so
                            // stored values such as 1, TRUE or null all give false.
                            field.set(instance, Boolean.TRUE.toString().equals(cursor.getString(ordinal)));
                        } else if (fieldType == double.class || fieldType == Double.class) {
                            field.set(instance, cursor.getDouble(ordinal));
                        } else if (fieldType == float.class || fieldType == Float.class) {
                            field.set(instance, cursor.getFloat(ordinal));
                        } else if (fieldType == short.class || fieldType == Short.class) {
                            field.set(instance, cursor.getShort(ordinal));
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // A failed set prints a stack trace and leaves that field unset, and the
                        // row is still added.
                        e.printStackTrace();
                    }

                    field.setAccessible(false);
                    }

                }
                records.add(instance);
            }
        }
        return records;
    }
}
