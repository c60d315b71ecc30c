/*
 * Backs AccessGeneralSetting with a row of the class_AccessGeneralSetting table. initTable creates
 * the five columns when the table is absent, validateTable checks an existing table column by
 * column and returns the column indices, and every getter and setter reads or writes the row in a
 * through those indices. copyOrUpdate turns a plain object into a stored one, reusing the row
 * whose id matches when update is set, while createDetachedCopy copies a stored object back into a
 * plain one. equals and hashCode identify a proxy by realm, table name and row index rather than
 * by field values.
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

import jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting;

public class AccessGeneralSettingRealmProxy extends AccessGeneralSetting implements RealmObjectProxy {

    /**
     * Holds the table's column index for each field, looked up by name so the accessors can
     * address columns through these stored values; the names are resolved in the same order
     * initTable adds the columns.
     */
    static final class AccessGeneralSettingColumnInfo extends ColumnInfo {

        public final long idIndex;
        public final long bookIdIndex;
        public final long bookCacheIndex;
        public final long fontSizeIndex;
        public final long fontTypeIndex;

        AccessGeneralSettingColumnInfo(String path, Table table) {
            // Sized for exactly five fields; the name-to-index map is handed to a(indicesMap) only
            // after all five indices are known.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(5);
            this.idIndex = a(path, table, "AccessGeneralSetting", "id");
            indicesMap.put("id", this.idIndex);
            this.bookIdIndex = a(path, table, "AccessGeneralSetting", "bookId");
            indicesMap.put("bookId", this.bookIdIndex);
            this.bookCacheIndex = a(path, table, "AccessGeneralSetting", "bookCache");
            indicesMap.put("bookCache", this.bookCacheIndex);
            this.fontSizeIndex = a(path, table, "AccessGeneralSetting", "fontSize");
            indicesMap.put("fontSize", this.fontSizeIndex);
            this.fontTypeIndex = a(path, table, "AccessGeneralSetting", "fontType");
            indicesMap.put("fontType", this.fontTypeIndex);

            a(indicesMap);
        }
    }

    private final AccessGeneralSettingColumnInfo columnInfo;

    /**
     * Field names in column order, wrapped so callers cannot modify the list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        final List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("bookId");
        fieldNames.add("bookCache");
        fieldNames.add("fontSize");
        fieldNames.add("fontType");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The ColumnInfo must be an AccessGeneralSettingColumnInfo, which is the type validateTable
     * returns; any other subclass fails the cast with ClassCastException.
     */
    AccessGeneralSettingRealmProxy(ColumnInfo columnInfo) {
        super();
        this.columnInfo = (AccessGeneralSettingColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public int getId() {
        // Every accessor calls b.d() before touching the row in a, so a new accessor should keep
        // that call first.
        b.d();
        // The column is integer-typed, and the value read is cast to int to match the field's
        // type.
        return (int) a.c(columnInfo.idIndex);
    }

    @Override
    public void setId(int value) {
        b.d();
        // Writes the primary-key column; copyOrUpdate's update path never calls this, because the
        // matched row already holds this id.
        a.a(columnInfo.idIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getBookId() {
        b.d();
        return (java.lang.String) a.h(columnInfo.bookIdIndex);
    }

    @Override
    public void setBookId(String value) {
        b.d();
        // A null value takes the a.m branch and returns, so only non-null strings reach a.a.
        // bookCache and fontType follow the same pattern, matching the nullable string columns
        // that initTable creates.
        if (value == null) {
            a.m(columnInfo.bookIdIndex);
            return;
        }
        a.a(columnInfo.bookIdIndex, (String) value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getBookCache() {
        b.d();
        return (java.lang.String) a.h(columnInfo.bookCacheIndex);
    }

    @Override
    public void setBookCache(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.bookCacheIndex);
            return;
        }
        a.a(columnInfo.bookCacheIndex, (String) value);
    }

    @Override
    public float getFontSize() {
        b.d();
        return a.e(columnInfo.fontSizeIndex);
    }

    @Override
    public void setFontSize(float value) {
        b.d();
        a.a(columnInfo.fontSizeIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getFontType() {
        b.d();
        return (java.lang.String) a.h(columnInfo.fontTypeIndex);
    }

    @Override
    public void setFontType(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.fontTypeIndex);
            return;
        }
        a.a(columnInfo.fontTypeIndex, (String) value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Columns are created only when transaction.a(name) is false; an existing table is
        // returned untouched, so an older layout is left for validateTable to reject.
        if (!transaction.a("class_AccessGeneralSetting")) {
            Table table = transaction.b("class_AccessGeneralSetting");
            // The third argument is false for id and fontSize and true for the three strings,
            // which is exactly the split that validateTable's nullability checks expect.
            table.a(RealmFieldType.INTEGER, "id", false);
            table.a(RealmFieldType.STRING, "bookId", true);
            table.a(RealmFieldType.STRING, "bookCache", true);
            table.a(RealmFieldType.FLOAT, "fontSize", false);
            table.a(RealmFieldType.STRING, "fontType", true);
            // These two calls on the id column set up what validateTable later checks with table.j
            // (index) and table.e (primary key).
            table.i(table.a("id"));
            table.b("id");
            return table;
        }
        return transaction.b("class_AccessGeneralSetting");
    }

    /**
     * Checks run in a fixed order, and the first failure throws RealmMigrationNeededException
     * carrying transaction.c.a: table present, exactly five columns, then presence, type and
     * nullability for each field, plus primary key and index for id.
     */
    public static AccessGeneralSettingColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_AccessGeneralSetting")){
            throw new RealmMigrationNeededException(transaction.c.a,
                    "The AccessGeneralSetting class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_AccessGeneralSetting");
        final long columnCount = table.c();
        // Any extra or missing column fails here; for example, a table with six columns throws
        // "expected 5 but was 6" before any name is examined.
        if (columnCount != 5) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field count does not match - expected 5 but was " + columnCount);
        }
        // Maps each column name to its type by scanning indices 0 through columnCount-1, so the
        // later checks find fields by name whatever their column order.
        final Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // Column indices are resolved before the per-field checks, and this same object is
        // returned once all checks pass.
        final AccessGeneralSettingColumnInfo columnInfo = new AccessGeneralSettingColumnInfo(transaction.c.a, table);

        // Check that primary key has been configured correctly.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Invalid type 'int' for field 'id' in existing Realm file.");
        }
        // For id and fontSize table.a(index) must be false, and for the string fields it must be
        // true; the messages treat it as whether the column accepts null.
        if (table.a(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The primary-key column reported by table.e() must be the id column; a table keyed on any
        // other column is rejected.
        if (table.e() != table.a("id")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.j(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("bookId")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Missing field 'bookId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("bookId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Invalid type 'String' for field 'bookId' in existing Realm file.");
        }
        if (!table.a(columnInfo.bookIdIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field 'bookId' is required. Either set @Required to field 'bookId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("bookCache")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Missing field 'bookCache' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("bookCache") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Invalid type 'String' for field 'bookCache' in existing Realm file.");
        }
        if (!table.a(columnInfo.bookCacheIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field 'bookCache' is required. Either set @Required to field 'bookCache' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("fontSize")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Missing field 'fontSize' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("fontSize") != RealmFieldType.FLOAT) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Invalid type 'float' for field 'fontSize' in existing Realm file.");
        }
        if (table.a(columnInfo.fontSizeIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field 'fontSize' does support null values in the existing Realm file. Use corresponding boxed type for field 'fontSize' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("fontType")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Missing field 'fontType' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("fontType") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Invalid type 'String' for field 'fontType' in existing Realm file.");
        }
        if (!table.a(columnInfo.fontTypeIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a,
                    "Field 'fontType' is required. Either set @Required to field 'fontType' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        return columnInfo;
    }

    public static jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting copyOrUpdate(Realm realm, jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // An object whose b is set and whose b.e() equals this realm's e() is returned as is, with
        // no copy and no cache entry.
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        AccessGeneralSetting realmObject = null;
        // With update set, the id is looked up in the primary-key column. A hit wraps that row in
        // a new proxy whose other four fields are overwritten below, while rowIndex -1 clears
        // update so the object is inserted instead. For example, update true with id 7 absent
        // yields -1, and a new row with id 7 is created.
        if (update) {
            Table table = realm.c(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class);
            long pkColumnIndex = table.e();
            long rowIndex = table.a(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new AccessGeneralSettingRealmProxy(realm.g.a(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class));
                realmObject.b = realm;
                realmObject.a = table.g(rowIndex);
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                update = false;
            }
        }

        if (update) {
            // id is not rewritten because the row was found by that same id.
            realmObject.setBookId(object.getBookId());
            realmObject.setBookCache(object.getBookCache());
            realmObject.setFontSize(object.getFontSize());
            realmObject.setFontType(object.getFontType());
            return realmObject;
        } else {
            // realm.a receives the id up front, and setId then writes the same value again; the
            // new object is cached before its fields are set.
            AccessGeneralSetting newObject = realm.a(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class, object.getId());
            cache.put(object, (RealmObjectProxy) newObject);
            newObject.setId(object.getId());
            newObject.setBookId(object.getBookId());
            newObject.setBookCache(object.getBookCache());
            newObject.setFontSize(object.getFontSize());
            newObject.setFontType(object.getFontType());
            return newObject;
        }
    }

    public static jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting createDetachedCopy(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // A negative maxDepth or a null object yields null; since this class has no links,
        // maxDepth matters only for this test.
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmObject> cachedObject = cache.get(realmObject);
        jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting standaloneObject;
        // Cache entries pair a plain copy with a depth. An entry at depth 0 or below is returned
        // unchanged, while a deeper one is reused, dropped to depth 0 and refilled from the stored
        // object.
        if (cachedObject != null) {
            if (cachedObject.a <= 0) {
                return (jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting)cachedObject.b;
            }
            standaloneObject = (jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting) cachedObject.b;
            cachedObject.a = 0;
        } else {
            // New copies are recorded at depth 0 before their fields are filled.
            standaloneObject = new jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(0, standaloneObject));
        }

        standaloneObject.setId(realmObject.getId());
        standaloneObject.setBookId(realmObject.getBookId());
        standaloneObject.setBookCache(realmObject.getBookCache());
        standaloneObject.setFontSize(realmObject.getFontSize());
        standaloneObject.setFontType(realmObject.getFontType());
        return standaloneObject;
    }

    @Override
    public String toString() {
        // When I() is false only "Invalid object" is printed. Otherwise each field appears in
        // braces, with null strings as the word null, e.g. AccessGeneralSetting =
        // [{id:3},{bookId:null},{bookCache:null},{fontSize:12.0},{fontType:null}].
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("AccessGeneralSetting = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bookId:");
        stringBuilder.append(getBookId() != null ? getBookId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bookCache:");
        stringBuilder.append(getBookCache() != null ? getBookCache() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fontSize:");
        stringBuilder.append(getFontSize());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fontType:");
        stringBuilder.append(getFontType() != null ? getFontType() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares: b.e(), the name from a.b().k() and
        // the row index a.c(). It starts at 17 and multiplies by 31 at each step; the long index
        // is folded by xoring its high and low halves, so row 5 adds just 5.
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
        // Only another proxy of exactly this class can be equal; a plain AccessGeneralSetting with
        // the same field values is not.
        if (o == null || getClass() != o.getClass()) return false;

        AccessGeneralSettingRealmProxy aAccessGeneralSetting = (AccessGeneralSettingRealmProxy)o;

        String path = b.e();
        String otherPath = aAccessGeneralSetting.b.e();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aAccessGeneralSetting.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Identity is the row: two proxies are equal when they share the b.e() value, the table
        // name and the row index.
        if (a.c() != aAccessGeneralSetting.a.c()) return false;

        return true;
    }

    /**
     * Must match the name that initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_AccessGeneralSetting";
    }
}
