/*
 * Gives EpubReading objects their Realm-backed form: the proxy subclass overrides each accessor to
 * read and write through the inherited field a, at the column positions held in d. Static helpers
 * serve the mediator: a(ImplicitTransaction) prepares the "class_EpubReading" table,
 * b(ImplicitTransaction) checks an existing table and builds the column info, a(Realm, ...) copies
 * a plain object in, and a(EpubReading, int, Map) copies a managed one out. A proxy needs the
 * column info from b before its accessors are used, because every accessor indexes through d.
 */
package io.realm;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.epub.EpubReading;

public class EpubReadingRealmProxy extends EpubReading implements RealmObjectProxy {

    /**
     * Holds the values looked up for "bookId", "bookmarkIndexes" and "lastReadingIndex" in fields
     * a, b and c. It also hands the same name-to-value map to the inherited a(Map).
     */
    static final class EpubReadingColumnInfo extends ColumnInfo {

        public final long a;
        public final long b;
        public final long c;

        EpubReadingColumnInfo(String path, Table table) {
            // Sized for the three entries put below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(3);
            this.a = a(path, table, "EpubReading", "bookId");
            indicesMap.put("bookId", this.a);
            this.b = a(path, table, "EpubReading", "bookmarkIndexes");
            indicesMap.put("bookmarkIndexes", this.b);
            this.c = a(path, table, "EpubReading", "lastReadingIndex");
            indicesMap.put("lastReadingIndex", this.c);

            a(indicesMap);
        }
    }

    /**
     * Set once in the constructor; every getter and setter reads its a, b or c field to pick the
     * column.
     */
    private final EpubReadingColumnInfo d;

    /**
     * Field names, listed in the same order in which a(ImplicitTransaction) declares the columns.
     */
    private static final List<String> e;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("bookId");
        fieldNames.add("bookmarkIndexes");
        fieldNames.add("lastReadingIndex");
        e = Collections.unmodifiableList(fieldNames);
    }

    EpubReadingRealmProxy(ColumnInfo columnInfo) {
        // The cast fails with ClassCastException if the caller passes column info built for
        // another class.
        this.d = (EpubReadingColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public final String getBookId() {
        b.d();
        return (java.lang.String) a.h(d.a);
    }

    @Override
    public final void setBookId(String value) {
        b.d();
        // bookId is also the key that a(Realm, ...) looks rows up by, and b(ImplicitTransaction)
        // rejects a nullable column, so null is refused before anything is written.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field bookId to null.");
        }
        a.a(d.a, value);
    }

    @Override
    @SuppressWarnings("cast")
    public final byte[] getPagesData() {
        b.d();
        // Reads the column registered as "bookmarkIndexes" (d.b); the setter below writes the same
        // column.
        return (byte[]) a.i(d.b);
    }

    @Override
    public final void setPagesData(byte[] value) {
        b.d();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field bookmarkIndexes to null.");
        }
        a.a(d.b, value);
    }

    @Override
    public final int getPageIndex() {
        b.d();
        // The stored value comes back as a long and is narrowed to int. A value written by
        // setPageIndex, widened from int, narrows back unchanged.
        return (int) a.c(d.c);
    }

    @Override
    public final void setPageIndex(int value) {
        b.d();
        a.a(d.c, (long) value);
    }

    /**
     * When transaction.a reports the name as absent, the table gets STRING "bookId", BINARY
     * "bookmarkIndexes" and INTEGER "lastReadingIndex". "bookId" is then set up with table.i and
     * table.b, matching the index and primary-key checks in b(ImplicitTransaction). Otherwise the
     * existing table is returned as it is.
     */
    public static Table a(ImplicitTransaction transaction) {
        if (!transaction.a("class_EpubReading")) {
            Table table = transaction.b("class_EpubReading");
            table.a(RealmFieldType.STRING, "bookId", false);
            table.a(RealmFieldType.BINARY, "bookmarkIndexes", false);
            table.a(RealmFieldType.INTEGER, "lastReadingIndex", false);
            table.i(table.a("bookId"));
            table.b("bookId");
            return table;
        }
        return transaction.b("class_EpubReading");
    }

    public static EpubReadingColumnInfo b(ImplicitTransaction transaction) {
        if (transaction.a("class_EpubReading")) {
            Table table = transaction.b("class_EpubReading");
            // Checked first, so the loop below, which reads only positions 0 to 2, sees every
            // column. A table with 4 columns fails here before any name check.
            if (table.c() != 3) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 3 but was " + table.c());
            }
            Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.b(i), table.c(i));
            }

            // The nullability checks below use columnInfo's a, b and c, so it is built before
            // them.
            final EpubReadingColumnInfo columnInfo = new EpubReadingColumnInfo(transaction.c.a, table);

            if (!columnTypes.containsKey("bookId")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bookId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("bookId") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'bookId' in existing Realm file.");
            }
            // Name and type are confirmed before nullability, primary key and index are checked.
            // The first failure ends validation with its own message.
            if (table.a(columnInfo.a)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field 'bookId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'bookId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
            }
            // bookId must be the column that table.e() returns, which is the same call a(Realm,
            // ...) uses to find the key column.
            if (table.e() != table.a("bookId")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'bookId' in existing Realm file. Add @PrimaryKey.");
            }
            if (!table.j(table.a("bookId"))) {
                throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'bookId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
            }
            if (!columnTypes.containsKey("bookmarkIndexes")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bookmarkIndexes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("bookmarkIndexes") != RealmFieldType.BINARY) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'byte[]' for field 'bookmarkIndexes' in existing Realm file.");
            }
            if (table.a(columnInfo.b)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field 'bookmarkIndexes' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'bookmarkIndexes' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
            }
            if (!columnTypes.containsKey("lastReadingIndex")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastReadingIndex' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("lastReadingIndex") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'lastReadingIndex' in existing Realm file.");
            }
            if (table.a(columnInfo.c)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field 'lastReadingIndex' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastReadingIndex' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
            }
            return columnInfo;
        } else {
            throw new RealmMigrationNeededException(transaction.c.a, "The EpubReading class is missing from the schema for this Realm.");
        }
    }

    /**
     * Returns the argument unchanged when its b field is set and its e() equals the realm's. With
     * update true, a non-null bookId is looked up on the key column. A hit wraps that row in a new
     * proxy and overwrites only the two non-key fields, while -1 switches to the create path.
     * Every result is recorded in cache against the source object.
     */
    public static EpubReading a(Realm realm, EpubReading object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Already managed by a Realm at the same path
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        EpubReading realmObject = null;
        if (update) {
            // Look up an existing row by primary key; fall back to a plain copy if none
            Table table = realm.c(EpubReading.class);
            long pkColumnIndex = table.e();
            if (object.getBookId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.a(pkColumnIndex, object.getBookId());
            if (rowIndex != -1L) {
                // realm.g.a supplies the column info for EpubReading. Fields b and a are then
                // filled directly from realm and the found row index.
                EpubReadingRealmProxy proxy = new EpubReadingRealmProxy(realm.g.a(EpubReading.class));
                proxy.b = realm;
                proxy.a = table.g(rowIndex);
                realmObject = proxy;
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // No row has this bookId, so the object is created as if update had been false.
                update = false;
            }
        }

        if (update) {
            realmObject.setPagesData(object.getPagesData());
            realmObject.setPageIndex(object.getPageIndex());
            return realmObject;
        } else {
            // The key is passed to realm.a at creation and then written again by setBookId.
            EpubReading newObject = realm.a(EpubReading.class, object.getBookId());
            cache.put(object, (RealmObjectProxy) newObject);
            newObject.setBookId(object.getBookId());
            newObject.setPagesData(object.getPagesData());
            newObject.setPageIndex(object.getPageIndex());
            return newObject;
        }
    }

    /**
     * Returns null for a negative depth or a null input. Each entry this method creates or refills
     * stores 0 in cachedObject.a, so a second call for the same object returns the cached copy at
     * once. For example, copying one managed object twice with the same cache gives the same
     * unmanaged instance both times.
     */
    public static EpubReading a(EpubReading realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        EpubReading unmanagedObject;
        RealmObjectProxy.CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse a cached copy; only refill it when it was made at a greater depth
            if (cachedObject.a > 0) {
                unmanagedObject = (EpubReading) cachedObject.b;
                cachedObject.a = 0;
            } else {
                return (EpubReading) cachedObject.b;
            }
        } else {
            unmanagedObject = new EpubReading();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(0, unmanagedObject));
        }
        // Plain field copies. The depth is not passed on, because this class has no links.
        unmanagedObject.setBookId(realmObject.getBookId());
        unmanagedObject.setPagesData(realmObject.getPagesData());
        unmanagedObject.setPageIndex(realmObject.getPageIndex());
        return unmanagedObject;
    }

    @Override
    public String toString() {
        // I() is checked first so that the getters below are never called when it returns false.
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder sb = new StringBuilder("EpubReading = [");
        sb.append("{bookId:");
        sb.append(getBookId());
        sb.append("}");
        sb.append(",");
        sb.append("{bookmarkIndexes:");
        // Appending a byte[] uses the array's default Object string form, not its contents.
        sb.append(getPagesData());
        sb.append("}");
        sb.append(",");
        sb.append("{lastReadingIndex:");
        sb.append(getPageIndex());
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Combines b.e(), the name from a.b().k() and a.c() in the 17/31 scheme, which are the
        // same three values equals compares. The long is folded to int by XOR of its halves; for
        // example, 0x100000002 gives 1 ^ 2 = 3.
        String realmName = b.e();
        String tableName = a.b().k();
        long rowIndex = a.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a proxy never equals a plain EpubReading, even one
        // with the same bookId.
        if (o == null || getClass() != o.getClass()) return false;

        EpubReadingRealmProxy aEpubReading = (EpubReadingRealmProxy)o;

        String path = b.e();
        String otherPath = aEpubReading.b.e();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aEpubReading.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aEpubReading.a.c()) return false;

        return true;
    }

    /**
     * Same name string used by a(ImplicitTransaction) and b(ImplicitTransaction).
     */
    public static String e() {
        return "class_EpubReading";
    }
}
