/*
 * Maps the HistoryItemData model onto a two-column table named class_HistoryItemData: typeId is a
 * non-nullable integer and id is a nullable string. A proxy is built with the column info returned
 * by validateTable, and each getter and setter reads or writes its row through those indices,
 * calling realm.d() first. createTable lays the table out, and validateTable checks a stored table
 * against that same layout. copyOrUpdate copies a standalone object into a realm, and
 * createDetachedCopy copies a managed one back out. Equality and hashing depend only on realm
 * name, table name and row index, not on field values.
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

import jp.quatenex.linemanga.android.realm.object.HistoryItemData;

public class HistoryItemDataRealmProxy extends HistoryItemData
        implements RealmObjectProxy {

    /**
     * Holds one column index per field. Each index is the result of a(path, table, class name,
     * field name). The same indices are also put into a map keyed by field name and passed to
     * a(indicesMap), so both forms stay in step.
     */
    static final class HistoryItemDataColumnInfo extends io.realm.internal.ColumnInfo {

        public final long typeIdIndex;
        public final long idIndex;

        HistoryItemDataColumnInfo(String path, Table table) {
            // Initial capacity 2 matches the two fields. Keys are the field names exactly as
            // createTable names the columns.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.typeIdIndex = a(path, table, "HistoryItemData", "typeId");
            indicesMap.put("typeId", this.typeIdIndex);
            this.idIndex = a(path, table, "HistoryItemData", "id");
            indicesMap.put("id", this.idIndex);

            a(indicesMap);
        }
    }

    private final HistoryItemDataColumnInfo columnInfo;

    /**
     * Field names in the same order createTable adds the columns. The list is wrapped as
     * unmodifiable, so any attempt to add or remove a name throws UnsupportedOperationException.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("typeId");
        fieldNames.add("id");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Expects the HistoryItemDataColumnInfo produced by validateTable. Any other ColumnInfo
     * subtype fails this cast with ClassCastException.
     */
    HistoryItemDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (HistoryItemDataColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public final int getTypeId() {
        realm.d();
        // The column holds a long and is narrowed to int. Values written through setTypeId are
        // ints, so they come back unchanged.
        return (int) row.c(columnInfo.typeIdIndex);
    }

    @Override
    public final void setTypeId(int value) {
        realm.d();
        row.a(columnInfo.typeIdIndex, value);
    }

    @Override
    public final String getId() {
        realm.d();
        return row.h(columnInfo.idIndex);
    }

    @Override
    public final void setId(String value) {
        realm.d();
        // The id column was created nullable, so null is routed to row.m instead of being written
        // as a string.
        if (value == null) {
            row.m(columnInfo.idIndex);
        } else {
            row.a(columnInfo.idIndex, value);
        }
    }

    /**
     * Columns are added only when the table does not exist yet. An existing table is returned
     * untouched, so a stored layout that differs is not changed here; validateTable is where it
     * gets caught.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_HistoryItemData")) {
            Table table = transaction.b("class_HistoryItemData");
            // The boolean marks whether the column accepts null: false for typeId and true for id.
            // validateTable enforces exactly these settings.
            table.a(RealmFieldType.INTEGER, "typeId", false);
            table.a(RealmFieldType.STRING, "id", true);
            table.b("");
            return table;
        }
        return transaction.b("class_HistoryItemData");
    }

    /**
     * Checks run in a fixed order and stop at the first mismatch. First the table must exist and
     * have exactly 2 columns. Then, for each field, presence, type and nullability are checked.
     * Every failure throws RealmMigrationNeededException carrying transaction.c.a.
     */
    public static HistoryItemDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_HistoryItemData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The HistoryItemData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_HistoryItemData");
        final long columnCount = table.c();
        // Extra columns fail as well. A stored table with 3 columns throws here even when typeId
        // and id are both correct.
        if (columnCount != 2) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 2 but was " + columnCount);
        }
        // Maps each column name to its stored type, so the checks below look fields up by name and
        // do not depend on column position.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // Built before the presence checks because the nullability tests need its column indices.
        final HistoryItemDataColumnInfo columnInfo = new HistoryItemDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("typeId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'typeId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("typeId") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'typeId' in existing Realm file.");
        }
        // The two nullability rules are opposite: typeId must reject null, while id must accept
        // it.
        if (table.a(columnInfo.typeIdIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'typeId' does support null values in the existing Realm file. Use corresponding boxed type for field 'typeId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'id' in existing Realm file.");
        }
        if (!table.a(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'id' is required. Either set @Required to field 'id' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        return columnInfo;
    }

    /**
     * An object that already belongs to a realm with the same e() value is returned as is.
     * Otherwise a new row is created through realm.a and both fields are copied into it. There is
     * no primary key, so there is no update path. The source object is cached against the new
     * managed object.
     */
    public static HistoryItemData copyOrUpdate(Realm realm, HistoryItemData object, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.e().equals(realm.e())) {
            return object;
        }
        HistoryItemData realmObject = realm.a(HistoryItemData.class);
        cache.put(object, (RealmObjectProxy) realmObject);
        realmObject.setTypeId(object.getTypeId());
        realmObject.setId(object.getId());
        return realmObject;
    }

    /**
     * Returns null once currentDepth exceeds maxDepth. The cache maps each managed object to its
     * copy together with the depth recorded when that copy was made. A copy reached again at the
     * same or a greater depth is returned as is. A copy reached at a shallower depth is refilled
     * and its recorded depth lowered. Example: an entry recorded at depth 2 and met at depth 1
     * gives 1 >= 2 false, so the fields are copied again and the recorded depth becomes 1.
     */
    public static HistoryItemData createDetachedCopy(HistoryItemData realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        HistoryItemData standaloneObject;
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.a) {
                return (HistoryItemData) cachedObject.b;
            } else {
                standaloneObject = (HistoryItemData) cachedObject.b;
                cachedObject.a = currentDepth;
            }
        } else {
            // The new copy is cached before its fields are set, at the current depth.
            standaloneObject = new HistoryItemData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        standaloneObject.setTypeId(realmObject.getTypeId());
        standaloneObject.setId(realmObject.getId());
        return standaloneObject;
    }

    /**
     * Returns "Invalid object" when I() is false, before any getter runs. Otherwise the output
     * looks like HistoryItemData = [{typeId:3},{id:null}].
     */
    @Override
    public String toString() {
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("HistoryItemData = [");
        stringBuilder.append("{typeId:");
        stringBuilder.append(getTypeId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{id:");
        stringBuilder.append(getId() != null ? getId() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines realm name, table name and row index using the 17/31 scheme, with null names
     * counting as 0. Two proxies for the same row give the same hash whatever their field values.
     */
    @Override
    public int hashCode() {
        String realmName = realm.e();
        String tableName = row.b().k();
        long rowIndex = row.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The long row index is folded to an int by XOR of its high and low halves. Example:
        // rowIndex 4294967297 gives 4294967297 ^ 1 = 4294967296, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a standalone HistoryItemData never equals a proxy, even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        HistoryItemDataRealmProxy aHistoryItemData = (HistoryItemDataRealmProxy)o;

        String realmName = realm.e();
        String otherRealmName = aHistoryItemData.realm.e();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.b().k();
        String otherTableName = aHistoryItemData.row.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Same realm, same table and same row index means equal. These are the same three values
        // hashCode uses, so the two stay consistent.
        if (row.c() != aHistoryItemData.row.c()) return false;

        return true;
    }

    /**
     * The class_ prefix plus the model name. createTable and validateTable use this same literal.
     */
    public static String getTableName() {
        return "class_HistoryItemData";
    }
}
