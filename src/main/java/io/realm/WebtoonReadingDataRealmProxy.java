/*
 * Binds the WebtoonReadingData model to a table named class_WebtoonReadingData with five columns.
 * createTable builds the table, and validateTable checks an existing one and returns the column
 * info whose indices every accessor uses. Accessor names differ from the column names:
 * getKey/setKey use webtoonId, getPageNumber uses no, getOffset uses lastReadingPage, getUpdatedAt
 * uses date and getMemo uses label. copyOrUpdate moves an object into a Realm, updating the row
 * with the same webtoonId when asked, and createDetachedCopy copies a managed object into a new
 * plain instance. equals and hashCode compare the realm name, table name and row index.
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

import jp.quatenex.linemanga.android.realm.object.WebtoonReadingData;

public class WebtoonReadingDataRealmProxy extends jp.quatenex.linemanga.android.realm.object.WebtoonReadingData
    implements RealmObjectProxy {

    /**
     * Column names in the same order as createTable adds them, wrapped so callers cannot modify
     * the list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("webtoonId");
        fieldNames.add("no");
        fieldNames.add("lastReadingPage");
        fieldNames.add("date");
        fieldNames.add("label");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Holds the column index of each of the five fields for a given path and table. validateTable
     * builds one, and the proxy constructor casts the ColumnInfo it receives to this type.
     */
    static final class WebtoonReadingDataColumnInfo extends ColumnInfo {

        public final long webtoonIdIndex;
        public final long noIndex;
        public final long lastReadingPageIndex;
        public final long dateIndex;
        public final long labelIndex;

        WebtoonReadingDataColumnInfo(String path, Table table) {
            // Each index is stored both in its own final field, for direct use by the accessors,
            // and in this map keyed by field name. The map is then handed to a(indicesMap), and
            // its capacity of 5 matches the field count.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(5);
            this.webtoonIdIndex = a(path, table, "WebtoonReadingData", "webtoonId");
            indicesMap.put("webtoonId", this.webtoonIdIndex);
            this.noIndex = a(path, table, "WebtoonReadingData", "no");
            indicesMap.put("no", this.noIndex);
            this.lastReadingPageIndex = a(path, table, "WebtoonReadingData", "lastReadingPage");
            indicesMap.put("lastReadingPage", this.lastReadingPageIndex);
            this.dateIndex = a(path, table, "WebtoonReadingData", "date");
            indicesMap.put("date", this.dateIndex);
            this.labelIndex = a(path, table, "WebtoonReadingData", "label");
            indicesMap.put("label", this.labelIndex);

            a(indicesMap);
        }
    }

    private final WebtoonReadingDataRealmProxy.WebtoonReadingDataColumnInfo columnInfo;

    /**
     * The argument must be a WebtoonReadingDataColumnInfo, or the cast throws ClassCastException.
     */
    WebtoonReadingDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (WebtoonReadingDataColumnInfo) columnInfo;
    }

    @Override
    public final String getKey() {
        // Every accessor and mutator calls b.d() before touching column data.
        b.d();
        return a.h(columnInfo.webtoonIdIndex);
    }

    @Override
    public final void setKey(String value) {
        b.d();
        // webtoonId is non-nullable, so null is rejected here before any write.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field webtoonId to null.");
        }
        a.a(columnInfo.webtoonIdIndex, value);
    }

    @Override
    public final int getPageNumber() {
        b.d();
        // The column is read as a long and narrowed to int, so a stored value outside the int
        // range wraps.
        return (int) a.c(columnInfo.noIndex);
    }

    @Override
    public final void setPageNumber(int value) {
        b.d();
        a.a(columnInfo.noIndex, value);
    }

    @Override
    public final int getOffset() {
        b.d();
        return (int) a.c(columnInfo.lastReadingPageIndex);
    }

    @Override
    public final void setOffset(int value) {
        b.d();
        a.a(columnInfo.lastReadingPageIndex, value);
    }

    @Override
    public final long getUpdatedAt() {
        b.d();
        return a.c(columnInfo.dateIndex);
    }

    @Override
    public final void setUpdatedAt(long value) {
        b.d();
        a.a(columnInfo.dateIndex, value);
    }

    @Override
    public final String getMemo() {
        b.d();
        return a.h(columnInfo.labelIndex);
    }

    @Override
    public final void setMemo(String value) {
        b.d();
        // label is the one nullable column, so null goes to a.m instead of the string write.
        if (value == null) {
            a.m(columnInfo.labelIndex);
            return;
        }
        a.a(columnInfo.labelIndex, value);
    }

    public static Table createTable(ImplicitTransaction transaction) {
        // Builds the table only when transaction.a reports it absent. Otherwise the existing table
        // is returned unchanged, with no check of its columns.
        if (!transaction.a("class_WebtoonReadingData")) {
            Table table = transaction.b("class_WebtoonReadingData");
            // The trailing flag is false for four columns and true only for label. This matches
            // validateTable, which requires table.a to be true for label and false for the rest.
            table.a(RealmFieldType.STRING, "webtoonId", false);
            table.a(RealmFieldType.INTEGER, "no", false);
            table.a(RealmFieldType.INTEGER, "lastReadingPage", false);
            table.a(RealmFieldType.INTEGER, "date", false);
            table.a(RealmFieldType.STRING, "label", true);
            // Both calls target webtoonId. validateTable later requires table.e() to equal this
            // column and table.j to hold for it.
            table.i(table.a("webtoonId"));
            table.b("webtoonId");
            return table;
        }
        return transaction.b("class_WebtoonReadingData");
    }

    public static WebtoonReadingDataRealmProxy.WebtoonReadingDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_WebtoonReadingData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The WebtoonReadingData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_WebtoonReadingData");
        // Checks run in a fixed order and stop at the first mismatch: table presence, a column
        // count of exactly 5, then each field's presence, type and table.a flag. Each failure
        // throws RealmMigrationNeededException carrying transaction.c.a.
        if (table.c() != 5) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 5 but was " + table.c());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Maps each of the 5 column names to its type; the count check above ensures indices 0 to
        // 4 exist.
        for (long i = 0; i < 5; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // The column info is built before the per-field checks below, so those checks can pass its
        // indices to table.a.
        final WebtoonReadingDataColumnInfo columnInfo = new WebtoonReadingDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("webtoonId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'webtoonId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("webtoonId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'webtoonId' in existing Realm file.");
        }
        if (table.a(columnInfo.webtoonIdIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'webtoonId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'webtoonId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // webtoonId must also be the column reported by table.e(), which copyOrUpdate uses to find
        // rows, and table.j must hold for it.
        if (table.e() != table.a("webtoonId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'webtoonId' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.j(table.a("webtoonId"))) {
            throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'webtoonId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("no")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'no' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("no") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'no' in existing Realm file.");
        }
        if (table.a(columnInfo.noIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'no' does support null values in the existing Realm file. Use corresponding boxed type for field 'no' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("lastReadingPage")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastReadingPage' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lastReadingPage") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'lastReadingPage' in existing Realm file.");
        }
        if (table.a(columnInfo.lastReadingPageIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'lastReadingPage' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastReadingPage' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("date")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'date' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("date") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'long' for field 'date' in existing Realm file.");
        }
        if (table.a(columnInfo.dateIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'date' does support null values in the existing Realm file. Use corresponding boxed type for field 'date' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("label")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'label' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("label") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'label' in existing Realm file.");
        }
        // Unlike the other four fields, label fails when table.a returns false for its column.
        if (!table.a(columnInfo.labelIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'label' is required. Either set @Required to field 'label' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_WebtoonReadingData";
    }

    public static WebtoonReadingData copyOrUpdate(Realm realm, WebtoonReadingData object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object whose b is non-null and whose b.e() equals realm.e() is returned as-is, with
        // no copy and no cache entry.
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        long pkColumnIndex, rowIndex;
        WebtoonReadingDataRealmProxy realmObject = null;
        // In update mode the existing row is looked up by getKey() in the table.e() column. A null
        // key throws here, while the insert path passes the key to realm.a without this check.
        if (update) {
            final Table table = realm.c(WebtoonReadingData.class);
            pkColumnIndex = table.e();
            if (object.getKey() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            rowIndex = table.a(pkColumnIndex, object.getKey());
            // rowIndex -1 means no row matched, so update is cleared and the insert path below
            // runs instead. For example, an unknown key "k1" yields -1 and a new object.
            if (rowIndex != -1) {
                realmObject = new WebtoonReadingDataRealmProxy(realm.g.a(WebtoonReadingData.class));
                realmObject.b = realm;
                realmObject.a = table.g(rowIndex);
                // The source is mapped to the proxy in cache before its fields are copied.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                update = false;
            }
        }

        if (update) {
            // Existing row: copy every field except the primary key
            realmObject.setPageNumber(object.getPageNumber());
            realmObject.setOffset(object.getOffset());
            realmObject.setUpdatedAt(object.getUpdatedAt());
            realmObject.setMemo(object.getMemo());
            return realmObject;
        }
        // Creates the object with key object.getKey() via realm.a, records it in cache, then
        // copies all five fields, key included.
        WebtoonReadingData newObject = realm.a(WebtoonReadingData.class, object.getKey());
        cache.put(object, (RealmObjectProxy) newObject);
        newObject.setKey(object.getKey());
        newObject.setPageNumber(object.getPageNumber());
        newObject.setOffset(object.getOffset());
        newObject.setUpdatedAt(object.getUpdatedAt());
        newObject.setMemo(object.getMemo());
        return newObject;
    }

    public static WebtoonReadingData createDetachedCopy(WebtoonReadingData realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // A negative depth or null input yields null; a maxDepth of 0 still produces a copy.
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        WebtoonReadingData unmanagedObject;
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (cachedObject.a <= 0) {
                return (WebtoonReadingData) cachedObject.b;
            } else {
                unmanagedObject = (WebtoonReadingData) cachedObject.b;
                cachedObject.a = 0;
            }
        } else {
            unmanagedObject = new WebtoonReadingData();
            // New copies are cached with 0 before their fields are set, so a later lookup of the
            // same object returns this instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(0, unmanagedObject));
        }
        unmanagedObject.setKey(realmObject.getKey());
        unmanagedObject.setPageNumber(realmObject.getPageNumber());
        unmanagedObject.setOffset(realmObject.getOffset());
        unmanagedObject.setUpdatedAt(realmObject.getUpdatedAt());
        unmanagedObject.setMemo(realmObject.getMemo());
        return unmanagedObject;
    }

    @Override
    public String toString() {
        // When I() is false, no getters run and the fixed text is returned.
        if (!I()) {
            return "Invalid object";
        }
        // Output takes the form WebtoonReadingData =
        // [{webtoonId:k1},{no:3},{lastReadingPage:12},{date:1000},{label:null}], and a null label
        // is written as the literal null.
        StringBuilder stringBuilder = new StringBuilder("WebtoonReadingData = [");
        stringBuilder.append("{webtoonId:");
        stringBuilder.append(getKey());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{no:");
        stringBuilder.append(getPageNumber());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastReadingPage:");
        stringBuilder.append(getOffset());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{date:");
        stringBuilder.append(getUpdatedAt());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{label:");
        stringBuilder.append(getMemo() != null ? getMemo() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal proxies share a hash.
        String realmName = b.e();
        String tableName = a.b().k();
        long rowIndex = a.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XORing its high and low halves. For example,
        // row 5 contributes 5, and row 2^32 contributes 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only instances of exactly this proxy class can match, so a plain WebtoonReadingData
        // never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        String realmName = b.e();
        String otherRealmName = ((WebtoonReadingDataRealmProxy)o).b.e();
        // Null-tolerant comparison: two null names count as equal, while a null and a non-null do
        // not.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = a.b().k();
        String otherTableName = ((WebtoonReadingDataRealmProxy)o).a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Finally, the two proxies must have the same a.c() value, the row index also used by
        // hashCode.
        if (a.c() != ((WebtoonReadingDataRealmProxy)o).a.c()) return false;

        return true;
    }

}
