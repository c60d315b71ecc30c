/*
 * Stand-in for io.realm.Realm (realm-java 0.87.x), which can't load here: its AAR ships only
 * Android native libraries, and 0.87.x is not served. Plain Java with the members the app calls.
 * Every open instance on one file shares a Store of the model objects themselves (so results and
 * objects are live across instances). A commit writes the Store to the configuration's file with
 * Java serialization; the file is read back when it is opened again after the last close.
 */
package io.realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmIOException;

public final class Realm implements Closeable {

    private static final Map<String, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Instances of one file path share one Store and are never tied to a thread here, so no call
     * checks the calling thread. Realm throws IllegalStateException when an instance is used on a
     * thread other than the one that opened it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (OPEN) {
            Store store = OPEN.get(configuration.file.getPath());
            if (store == null) {
                store = new Store(configuration);
                OPEN.put(configuration.file.getPath(), store);
            }
            store.instances++;
            return new Realm(store);
        }
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (OPEN) {
            Store store = OPEN.get(configuration.file.getPath());
            if (store != null) {
                store.tables.clear();
            }
            // Realm throws IllegalStateException while any instance of the file is still open.
            // This stub goes ahead instead: it empties the open Store's tables, which every open
            // instance then sees, and deletes the file.
            return !configuration.file.exists() || configuration.file.delete();
        }
    }

    /** A write transaction still open is cancelled. */
    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        synchronized (OPEN) {
            if (!closed) {
                closed = true;
                if (--store.instances == 0) {
                    OPEN.remove(store.file.getPath());
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Other threads wait here until the open write transaction ends, as in Realm. */
    public void beginTransaction() {
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed.");
        }
        store.lock.lock();
        inTransaction = true;
        store.snapshot();
    }

    public void commitTransaction() {
        try {
            store.commit();
        } finally {
            inTransaction = false;
            store.lock.unlock();
        }
    }

    public void cancelTransaction() {
        store.rollback();
        inTransaction = false;
        store.lock.unlock();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> (List<E>) store.tables.getOrDefault(clazz, new ArrayList<>()));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Realm throws IllegalStateException when this is called outside a write transaction.
            // This stub creates and stores the object at any time, and the object reaches the file
            // only at the next commit.
            return store.copyToRealmOrUpdate(constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + clazz.getName(), e);
        }
    }

    /** An object with the primary key of a stored one updates that one, which is returned. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Realm throws IllegalArgumentException for a class without a primary key and returns a
        // managed copy, leaving the argument unmanaged. This stub needs no transaction. When no
        // key matches, it stores the argument itself. On a key match, it copies every field onto
        // the stored object.
        return store.copyToRealmOrUpdate(object);
    }

    /** A deep copy, detached from the Realm. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return detach(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        ArrayList<E> list = new ArrayList<>();
        for (E object : objects) {
            list.add(object);
        }
        return detach(list);
    }

    @SuppressWarnings("unchecked")
    private static <T> T detach(T graph) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(graph);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RealmException("Could not copy from the Realm", e);
        }
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Object get(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(field, object);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getSimpleName());
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException(field.getName(), e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException(field.getName(), e);
        }
    }

    /** The objects of one Realm file, by class, in insertion order. */
    static final class Store {
        final File file;
        final ReentrantLock lock = new ReentrantLock();
        int instances;
        private final long version;
        LinkedHashMap<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
        private LinkedHashMap<Class<?>, ArrayList<RealmObject>> savedTables;
        private IdentityHashMap<Object, Object[]> saved;

        @SuppressWarnings("unchecked")
        Store(RealmConfiguration configuration) {
            file = configuration.file;
            version = configuration.schemaVersion;
            if (!file.exists()) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                long fileVersion = in.readLong();
                tables = (LinkedHashMap<Class<?>, ArrayList<RealmObject>>) in.readObject();
                for (ArrayList<RealmObject> table : tables.values()) {
                    for (RealmObject object : table) {
                        object.store = this;
                    }
                }
                // Fields that a migration adds come with their Java defaults in the stored objects.
                if (fileVersion < version && configuration.migration != null) {
                    // A file from an older schema version that is opened without a migration loads
                    // as it is here. Realm throws RealmMigrationNeededException in that case.
                    configuration.migration.migrate(new DynamicRealm(), fileVersion, version);
                }
            } catch (IOException e) {
                throw new RealmIOException("Could not read " + file, e);
            } catch (ClassNotFoundException e) {
                throw new RealmException("Could not read " + file, e);
            }
        }

        ArrayList<RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> E copyToRealmOrUpdate(E object) {
            if (object.store == this) {
                return object;
            }
            ArrayList<RealmObject> table = table(object.getClass());
            for (Field key : fields(object.getClass())) {
                if (key.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    for (RealmObject row : table) {
                        if (Objects.equals(read(key, row), read(key, object))) {
                            for (Field field : fields(object.getClass())) {
                                write(field, row, read(field, object));
                            }
                            return (E) row;
                        }
                    }
                }
            }
            object.store = this;
            table.add(object);
            return object;
        }

        /** Takes the object out of its table and out of every list that links to it. */
        void remove(RealmObject object) {
            for (ArrayList<RealmObject> table : tables.values()) {
                table.removeIf(row -> row == object);
                for (RealmObject row : table) {
                    for (Field field : fields(row.getClass())) {
                        if (read(field, row) instanceof RealmList) {
                            ((RealmList<?>) read(field, row)).removeIf(linked -> linked == object);
                        }
                    }
                }
            }
            object.store = null;
        }

        void snapshot() {
            savedTables = new LinkedHashMap<>();
            saved = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, ArrayList<RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = read(fields.get(i), row);
                        if (values[i] instanceof RealmList) {
                            saved.put(values[i], ((RealmList<?>) values[i]).toArray());
                        }
                    }
                    saved.put(row, values);
                }
            }
        }

        @SuppressWarnings("unchecked")
        void rollback() {
            tables = savedTables;
            for (Map.Entry<Object, Object[]> entry : saved.entrySet()) {
                if (entry.getKey() instanceof RealmList) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) entry.getKey();
                    list.clear();
                    for (Object row : entry.getValue()) {
                        list.add((RealmObject) row);
                    }
                } else {
                    List<Field> fields = fields(entry.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        write(fields.get(i), entry.getKey(), entry.getValue()[i]);
                    }
                }
            }
        }

        /** Objects added to a list join the Realm, as RealmList.add does in Realm; then the file is written. */
        @SuppressWarnings("unchecked")
        void commit() {
            for (ArrayList<RealmObject> table : new ArrayList<>(tables.values())) {
                for (int r = 0; r < table.size(); r++) {
                    for (Field field : fields(table.get(r).getClass())) {
                        if (read(field, table.get(r)) instanceof RealmList) {
                            RealmList<RealmObject> list = (RealmList<RealmObject>) read(field, table.get(r));
                            for (int i = 0; i < list.size(); i++) {
                                list.set(i, copyToRealmOrUpdate(list.get(i)));
                            }
                        }
                    }
                }
            }
            File temp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeLong(version);
                out.writeObject(tables);
            } catch (IOException e) {
                throw new RealmIOException("Could not write " + file, e);
            }
            if (!temp.renameTo(file)) {
                throw new RealmIOException("Could not write " + file, null);
            }
        }
    }
}
