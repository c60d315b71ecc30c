/*
 * Maps the EpubDRM model onto a table with two non-nullable columns: a string "id" and a binary
 * "key". validateTable requires id to be the primary key and indexed. createTable and
 * validateTable create or check this schema, and validateTable returns the column indices that the
 * constructor stores for the accessors. copyOrUpdate writes an object into a Realm, updating the
 * row with the same id when update is true and such a row exists. createDetachedCopy copies a
 * managed object back into a plain EpubDRM.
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

import jp.quatenex.linemanga.android.epub.EpubDRM;

public class EpubDRMRealmProxy extends EpubDRM implements RealmObjectProxy {

    /**
     * Holds the indices of the "id" and "key" columns found in the given table, and passes the
     * name-to-index map to the inherited a method.
     */
    static final class EpubDRMColumnInfo extends ColumnInfo {

        public final long idIndex;
        public final long keyIndex;

        EpubDRMColumnInfo(String realmPath, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.idIndex = a(realmPath, table, "EpubDRM", "id");
            indicesMap.put("id", this.idIndex);
            this.keyIndex = a(realmPath, table, "EpubDRM", "key");
            indicesMap.put("key", this.keyIndex);

            a(indicesMap);
        }
    }

    private final EpubDRMColumnInfo columnInfo;
    private static final List<String> fieldNames;
    static {
        List<String> names = new ArrayList<String>();
        names.add("id");
        names.add("key");
        fieldNames = Collections.unmodifiableList(names);
    }

    /**
     * Throws ClassCastException unless given the EpubDRMColumnInfo from validateTable.
     */
    EpubDRMRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (EpubDRMColumnInfo) columnInfo;
    }

    @Override
    public final String getId() {
        b.d();
        return a.h(columnInfo.idIndex);
    }

    /**
     * Null is rejected with IllegalArgumentException before anything is written, matching the
     * non-nullable id column.
     */
    @Override
    public final void setId(String value) {
        b.d();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
        }
        a.a(columnInfo.idIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public final byte[] getKey() {
        b.d();
        return (byte[]) a.i(columnInfo.keyIndex);
    }

    /**
     * Null is rejected because the key column is created non-nullable.
     */
    @Override
    public final void setKey(byte[] value) {
        b.d();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field key to null.");
        }
        a.a(columnInfo.keyIndex, value);
    }

    /**
     * Returns an existing class_EpubDRM table as is. Otherwise it adds both columns as
     * non-nullable and then calls table.i and table.b on id.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_EpubDRM")) {
            Table table = transaction.b("class_EpubDRM");
            table.a(RealmFieldType.STRING, "id", false);
            table.a(RealmFieldType.BINARY, "key", false);
            table.i(table.a("id"));
            table.b("id");
            return table;
        }
        return transaction.b("class_EpubDRM");
    }

    /**
     * Checks that the table exists and has exactly two columns. For id it checks the STRING type,
     * non-null, primary key and index; for key it checks the BINARY type and non-null. The first
     * failure throws RealmMigrationNeededException.
     */
    public static EpubDRMColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_EpubDRM")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The EpubDRM class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_EpubDRM");
        final long columnCount = table.c();
        if (columnCount != 2) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 2 but was " + columnCount);
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Bound 2 equals the enforced column count, so the map holds every column, for example
        // {id=STRING, key=BINARY}.
        for (long i = 0; i < 2; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        final EpubDRMColumnInfo columnInfo = new EpubDRMColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'id' in existing Realm file.");
        } else if (table.a(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'id' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        } else if (table.e() != table.a("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        } else if (!table.j(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'key' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("key") != RealmFieldType.BINARY) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'byte[]' for field 'key' in existing Realm file.");
        } else if (table.a(columnInfo.keyIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'key' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'key' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        return columnInfo;
    }

    @SuppressWarnings("cast")
    public static EpubDRM copyOrUpdate(Realm realm, EpubDRM object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if ((object.b != null) && object.b.e().equals(realm.e())) {
            return object;
        }

        EpubDRM realmObject = null;
        // Starts as update and drops to false when no row matches, so the insert path below
        // handles both "update off" and "not found".
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.c(EpubDRM.class);
            long pkColumnIndex = table.e();
            // Checked only on the update path; on the insert path the id goes straight to realm.a.
            if (object.getId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.a(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists yet
            if (rowIndex != -1L) {
                // Wraps the found row in a new proxy, setting b and a directly instead of going
                // through realm.a.
                realmObject = new EpubDRMRealmProxy(realm.g.a(EpubDRM.class));
                realmObject.b = realm;
                realmObject.a = table.g(rowIndex);
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            realmObject.setKey(object.getKey());
            return realmObject;
        }
        // Id is written again with setId after creation, and that call throws if id is null.
        EpubDRM newObject = realm.a(EpubDRM.class, object.getId());
        cache.put(object, (RealmObjectProxy) newObject);

        newObject.setId(object.getId());
        newObject.setKey(object.getKey());
        return newObject;
    }

    // The copy is made at depth 0.
    public static EpubDRM createDetachedCopy(EpubDRM realmObject, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        // A negative depth or a null object yields null. EpubDRM has no linked objects, so any
        // maxDepth of 0 or more copies both fields.
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = (CacheData) cache.get(realmObject);
        EpubDRM unmanagedObject;
        if (cachedObject != null) {
            // A cache entry with a at or below 0 is returned unchanged. A deeper entry is reused,
            // reset to 0 and refilled below.
            if (cachedObject.a <= 0) {
                return (EpubDRM)cachedObject.b;
            } else {
                unmanagedObject = (EpubDRM)cachedObject.b;
                cachedObject.a = 0;
            }
        } else {
            unmanagedObject = new EpubDRM();
            cache.put(realmObject, new CacheData<RealmObject>(0, unmanagedObject));
        }
        unmanagedObject.setId(realmObject.getId());
        unmanagedObject.setKey(realmObject.getKey());
        return unmanagedObject;
    }

    @Override
    public String toString() {
        // Returns "Invalid object" when I() is false. The byte[] key goes through
        // StringBuilder.append(Object), so the array's default toString form appears, not its
        // bytes.
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("EpubDRM = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{key:");
        stringBuilder.append(getKey());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Same 17/31 mix of b.e(), table name and a.c() as equals compares, with the long folded by
     * XOR of its halves.
     */
    @Override
    public int hashCode() {
        String realmName = b.e();
        String tableName = a.b().k();
        long columnIndex = a.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (columnIndex ^ (columnIndex >>> 32));
        return result;
    }

    /**
     * Equal only for the same proxy class with matching b.e(), table name and a.c(); the id and
     * key values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EpubDRMRealmProxy aEpubDRM = (EpubDRMRealmProxy)o;

        String path = b.e();
        String otherPath = aEpubDRM.b.e();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aEpubDRM.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aEpubDRM.a.c()) return false;

        return true;
    }

    /**
     * Matches the table name used in createTable and validateTable.
     */
    public static String getTableName() {
        return "class_EpubDRM";
    }
}
