/*
 * Maps the IndiesReadingData model onto a five-column table named class_IndiesReadingData, keyed
 * by the string indiesProductId. Each proxy reads and writes its row through column indices from
 * validateTable, calling realm.d() before every access. createTable sets up the columns and key,
 * and validateTable rejects any stored layout that differs. copyOrUpdate either inserts a new row,
 * or, when asked to update and the key already exists, overwrites that row in place.
 * createDetachedCopy copies a managed object into a standalone one. Equality and hashing use only
 * realm name, table name and row index.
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

public class IndiesReadingDataRealmProxy extends jp.quatenex.linemanga.android.realm.object.IndiesReadingData
        implements RealmObjectProxy {

    /**
     * Holds five column indices, one per field. Each is the result of a(path, table, class name,
     * field name). They are also collected into a map keyed by field name and passed to
     * a(indicesMap).
     */
    static final class IndiesReadingDataColumnInfo extends io.realm.internal.ColumnInfo {

        public final long indiesProductIdIndex;
        public final long indiesBookIdIndex;
        public final long lastReadingPageIndex;
        public final long dateIndex;
        public final long labelIndex;

        IndiesReadingDataColumnInfo(String path, Table table) {
            // Capacity 5 matches the five fields. The keys must match the column names used by
            // createTable and validateTable.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(5);
            this.indiesProductIdIndex = a(path, table, "IndiesReadingData", "indiesProductId");
            indicesMap.put("indiesProductId", this.indiesProductIdIndex);
            this.indiesBookIdIndex = a(path, table, "IndiesReadingData", "indiesBookId");
            indicesMap.put("indiesBookId", this.indiesBookIdIndex);
            this.lastReadingPageIndex = a(path, table, "IndiesReadingData", "lastReadingPage");
            indicesMap.put("lastReadingPage", this.lastReadingPageIndex);
            this.dateIndex = a(path, table, "IndiesReadingData", "date");
            indicesMap.put("date", this.dateIndex);
            this.labelIndex = a(path, table, "IndiesReadingData", "label");
            indicesMap.put("label", this.labelIndex);

            a(indicesMap);
        }
    }

    private final IndiesReadingDataColumnInfo columnInfo;

    /**
     * Field names in the order createTable adds the columns, with the key field first. The list is
     * unmodifiable, so changes throw UnsupportedOperationException.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("indiesProductId");
        fieldNames.add("indiesBookId");
        fieldNames.add("lastReadingPage");
        fieldNames.add("date");
        fieldNames.add("label");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Needs the IndiesReadingDataColumnInfo from validateTable, or from realm.g.a as in
     * copyOrUpdate. Any other subtype fails this cast.
     */
    IndiesReadingDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (IndiesReadingDataColumnInfo) columnInfo;
    }

    @Override
    public final String getIndiesProductId() {
        realm.d();
        return row.h(columnInfo.indiesProductIdIndex);
    }

    @Override
    public final void setIndiesProductId(String value) {
        realm.d();
        // indiesProductId is the key column and was created non-nullable. A null value is
        // therefore rejected with IllegalArgumentException before the row is touched. The other
        // two string fields accept null.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field indiesProductId to null.");
        }
        row.a(columnInfo.indiesProductIdIndex, value);
    }

    @Override
    public final String getIndiesBookId() {
        realm.d();
        return row.h(columnInfo.indiesBookIdIndex);
    }

    @Override
    public final void setIndiesBookId(String value) {
        realm.d();
        // indiesBookId was created nullable, so null goes to row.m instead of being written as a
        // string. setLabel follows the same rule.
        if (value == null) {
            row.m(columnInfo.indiesBookIdIndex);
        } else {
            row.a(columnInfo.indiesBookIdIndex, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public final int getLastReadingPage() {
        realm.d();
        // Stored as a long and narrowed to int. Values written by setLastReadingPage are ints, so
        // the cast returns them unchanged.
        return (int) row.c(columnInfo.lastReadingPageIndex);
    }

    @Override
    public final void setLastReadingPage(int value) {
        realm.d();
        row.a(columnInfo.lastReadingPageIndex, value);
    }

    @Override
    public final long getDate() {
        realm.d();
        // date keeps the full long width, so no cast is needed, unlike lastReadingPage.
        return row.c(columnInfo.dateIndex);
    }

    @Override
    public final void setDate(long value) {
        realm.d();
        row.a(columnInfo.dateIndex, value);
    }

    @Override
    public final String getLabel() {
        realm.d();
        return row.h(columnInfo.labelIndex);
    }

    @Override
    public final void setLabel(String value) {
        realm.d();
        if (value == null) {
            row.m(columnInfo.labelIndex);
        } else {
            row.a(columnInfo.labelIndex, value);
        }
    }

    /**
     * Builds the table only when it is absent. An existing table is returned as is, and any layout
     * mismatch is left for validateTable to report.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_IndiesReadingData")) {
            Table table = transaction.b("class_IndiesReadingData");
            // The boolean marks nullability: false for indiesProductId, lastReadingPage and date,
            // and true for indiesBookId and label. validateTable checks exactly this pattern.
            table.a(RealmFieldType.STRING, "indiesProductId", false);
            table.a(RealmFieldType.STRING, "indiesBookId", true);
            table.a(RealmFieldType.INTEGER, "lastReadingPage", false);
            table.a(RealmFieldType.INTEGER, "date", false);
            table.a(RealmFieldType.STRING, "label", true);
            // Both calls target the indiesProductId column. validateTable later requires that
            // column to be the one table.e() returns and to pass table.j. These two steps set up
            // what those checks expect, so dropping either makes a freshly created table fail
            // validation.
            table.i(table.a("indiesProductId"));
            table.b("indiesProductId");
            return table;
        }
        return transaction.b("class_IndiesReadingData");
    }

    /**
     * Checks run in order and throw RealmMigrationNeededException at the first mismatch. The table
     * must exist and have exactly 5 columns. Then each field is checked for presence, type and
     * nullability. The key field must also be the key column and pass the table.j check.
     */
    public static IndiesReadingDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_IndiesReadingData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The IndiesReadingData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_IndiesReadingData");
        final long columnCount = table.c();
        // Example: a stored table with 6 columns fails here with "expected 5 but was 6" before any
        // single field is inspected.
        if (columnCount != 5) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 5 but was " + columnCount);
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Keyed by column name so the lookups below do not depend on column position.
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // Created before the field checks because the nullability tests read its indices.
        final IndiesReadingDataColumnInfo columnInfo = new IndiesReadingDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("indiesProductId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'indiesProductId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("indiesProductId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'indiesProductId' in existing Realm file.");
        }
        if (table.a(columnInfo.indiesProductIdIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'indiesProductId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'indiesProductId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // table.e() must equal the column index of indiesProductId. copyOrUpdate uses table.e() as
        // the column for key lookups, so this check keeps those lookups on the right column.
        if (table.e() != table.a("indiesProductId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'indiesProductId' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.j(table.a("indiesProductId"))) {
            throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'indiesProductId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("indiesBookId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'indiesBookId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("indiesBookId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'indiesBookId' in existing Realm file.");
        }
        // indiesBookId must accept null, matching its setter, which writes null through row.m. The
        // label check below applies the same rule.
        if (!table.a(columnInfo.indiesBookIdIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'indiesBookId' is required. Either set @Required to field 'indiesBookId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("lastReadingPage")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastReadingPage' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lastReadingPage") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'lastReadingPage' in existing Realm file.");
        }
        // lastReadingPage and date must both reject null, since their getters return primitives.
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
        if (!table.a(columnInfo.labelIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'label' is required. Either set @Required to field 'label' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        return columnInfo;
    }

    /**
     * Returns object unchanged when it already belongs to a realm with the same e() value. If
     * update is false, or update is true but no row has that key, a new row is created through
     * realm.a with the key and then every field is set. If update is true and a row matches, a
     * proxy is bound to that row and the four non-key fields are overwritten. In every path except
     * the early return, the source object is cached against the managed result.
     */
    public static jp.quatenex.linemanga.android.realm.object.IndiesReadingData copyOrUpdate(Realm realm, jp.quatenex.linemanga.android.realm.object.IndiesReadingData object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.e().equals(realm.e())) {
            return object;
        }
        jp.quatenex.linemanga.android.realm.object.IndiesReadingData realmObject = null;
        if (update) {
            Table table = realm.c(jp.quatenex.linemanga.android.realm.object.IndiesReadingData.class);
            long pkColumnIndex = table.e();
            // Checked before the lookup so that a null key fails with IllegalArgumentException
            // instead of being searched for.
            if (object.getIndiesProductId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            // Finds the row whose key column holds this key.
            long rowIndex = table.a(pkColumnIndex, object.getIndiesProductId());
            // -1 means no row with this primary key exists yet
            if (rowIndex != -1L) {
                // The proxy is wired by hand: column info from realm.g for this class, then realm
                // and row assigned directly, without going through realm.a.
                realmObject = new IndiesReadingDataRealmProxy(realm.g.a(jp.quatenex.linemanga.android.realm.object.IndiesReadingData.class));
                realmObject.realm = realm;
                realmObject.row = table.g(rowIndex);
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // Falls through to the insert branch below. Example: update is true and the key is
                // absent, so rowIndex is -1, update becomes false, and a new row is created with
                // all five fields.
                update = false;
            }
        }

        if (update) {
            // The key is not rewritten here because the row was found by it. Only the four other
            // fields are copied.
            realmObject.setIndiesBookId(object.getIndiesBookId());
            realmObject.setLastReadingPage(object.getLastReadingPage());
            realmObject.setDate(object.getDate());
            realmObject.setLabel(object.getLabel());
            return realmObject;
        } else {
            // The key is passed in when the row is created, then set again below along with every
            // other field.
            realmObject = realm.a(jp.quatenex.linemanga.android.realm.object.IndiesReadingData.class, object.getIndiesProductId());
            cache.put(object, (RealmObjectProxy) realmObject);
            realmObject.setIndiesProductId(object.getIndiesProductId());
            realmObject.setIndiesBookId(object.getIndiesBookId());
            realmObject.setLastReadingPage(object.getLastReadingPage());
            realmObject.setDate(object.getDate());
            realmObject.setLabel(object.getLabel());
            return realmObject;
        }
    }

    /**
     * Unlike HistoryItemData's variant, this takes no current depth and works as if it were 0,
     * returning null only when maxDepth is negative. A cached copy recorded at depth 0 or less is
     * returned as is. One recorded deeper is refilled and its depth reset to 0. Example: maxDepth
     * 0 yields a full copy, while maxDepth -1 yields null.
     */
    public static jp.quatenex.linemanga.android.realm.object.IndiesReadingData createDetachedCopy(jp.quatenex.linemanga.android.realm.object.IndiesReadingData realmObject, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        jp.quatenex.linemanga.android.realm.object.IndiesReadingData standaloneObject;
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (cachedObject.a <= 0) {
                return (jp.quatenex.linemanga.android.realm.object.IndiesReadingData) cachedObject.b;
            } else {
                standaloneObject = (jp.quatenex.linemanga.android.realm.object.IndiesReadingData) cachedObject.b;
                cachedObject.a = 0;
            }
        } else {
            standaloneObject = new jp.quatenex.linemanga.android.realm.object.IndiesReadingData();
            // The copy is cached at depth 0 before its fields are filled.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(0, standaloneObject));
        }
        // All five fields are copied, including the key, so the standalone copy carries the same
        // indiesProductId as the row.
        standaloneObject.setIndiesProductId(realmObject.getIndiesProductId());
        standaloneObject.setIndiesBookId(realmObject.getIndiesBookId());
        standaloneObject.setLastReadingPage(realmObject.getLastReadingPage());
        standaloneObject.setDate(realmObject.getDate());
        standaloneObject.setLabel(realmObject.getLabel());
        return standaloneObject;
    }

    /**
     * Returns "Invalid object" when I() is false, before any getter runs. Otherwise the output
     * looks like IndiesReadingData =
     * [{indiesProductId:p1},{indiesBookId:null},{lastReadingPage:12},{date:0},{label:null}].
     */
    @Override
    public String toString() {
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("IndiesReadingData = [");
        stringBuilder.append("{indiesProductId:");
        // Appended without a null check because the key column is non-nullable.
        stringBuilder.append(getIndiesProductId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{indiesBookId:");
        stringBuilder.append(getIndiesBookId() != null ? getIndiesBookId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastReadingPage:");
        stringBuilder.append(getLastReadingPage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{date:");
        stringBuilder.append(getDate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{label:");
        stringBuilder.append(getLabel() != null ? getLabel() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the row's position rather than its contents, using the 17/31 scheme with null names
     * counted as 0. Example: both names null and rowIndex 7 give 17, then 527, then 16337, then
     * 16337 * 31 + 7 = 506454.
     */
    @Override
    public int hashCode() {
        String realmName = realm.e();
        String tableName = row.b().k();
        long rowIndex = row.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Equal only for two proxies of the same class on the same realm name, table name and row
     * index. These are the same values hashCode uses, so equal proxies always share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a standalone IndiesReadingData never equals a proxy, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        IndiesReadingDataRealmProxy aIndiesReadingData = (IndiesReadingDataRealmProxy)o;

        String realmName = realm.e();
        String otherRealmName = aIndiesReadingData.realm.e();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.b().k();
        String otherTableName = aIndiesReadingData.row.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.c() != aIndiesReadingData.row.c()) return false;

        return true;
    }

    /**
     * The class_ prefix plus the model name, matching the literal used in createTable and
     * validateTable.
     */
    public static String getTableName() {
        return "class_IndiesReadingData";
    }
}
