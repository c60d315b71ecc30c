/*
 * Maps the PeriodicReadingData model onto a stored table of seven columns keyed by productId.
 * createTable builds the table when it is absent, and validateTable checks an existing one field
 * by field. validateTable returns a PeriodicReadingDataColumnInfo whose indices the proxy's
 * getters and setters then use, so validation has to succeed before a proxy built from that info
 * can read anything. copyOrUpdate writes a plain object into a Realm, reusing the row with the
 * same productId when update is set. createDetachedCopy goes the other way, filling a plain
 * PeriodicReadingData from a proxy, and equals and hashCode identify a proxy by path, table name
 * and row index rather than by field values.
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

import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;

/**
 * Every accessor calls this.b.d() before touching this.a, then reads or writes through a column
 * index held in columnInfo. The inherited a and b are assigned from outside this class, as
 * copyOrUpdate does for a row it finds.
 */
public class PeriodicReadingDataRealmProxy extends PeriodicReadingData implements RealmObjectProxy {
    /**
     * Holds the column index of each of the seven fields, resolved once from a given table, so the
     * proxy keeps plain numbers instead of looking columns up by name on each access.
     */
    static final class PeriodicReadingDataColumnInfo extends ColumnInfo {
        public final long bookIdColumn;
        public final long dateColumn;
        public final long labelColumn;
        public final long lastCharacterIndexColumn;
        public final long lastReadingPageColumn;
        public final long lastReadingPagePositionColumn;
        public final long productIdColumn;

        /**
         * Resolves the columns in the same order as fieldNames and createTable. Each index is
         * stored both in its final field and in a name-to-index map sized for seven entries, and
         * that map goes to a(indicesMap) only after all seven are filled.
         */
        PeriodicReadingDataColumnInfo(String path, Table table) {
            Map<String, Long> indicesMap = new HashMap(7);
            this.productIdColumn = a(path, table, "PeriodicReadingData", "productId");
            indicesMap.put("productId", Long.valueOf(this.productIdColumn));
            this.bookIdColumn = a(path, table, "PeriodicReadingData", "bookId");
            indicesMap.put("bookId", Long.valueOf(this.bookIdColumn));
            this.lastReadingPageColumn = a(path, table, "PeriodicReadingData", "lastReadingPage");
            indicesMap.put("lastReadingPage", Long.valueOf(this.lastReadingPageColumn));
            this.dateColumn = a(path, table, "PeriodicReadingData", "date");
            indicesMap.put("date", Long.valueOf(this.dateColumn));
            this.labelColumn = a(path, table, "PeriodicReadingData", "label");
            indicesMap.put("label", Long.valueOf(this.labelColumn));
            this.lastCharacterIndexColumn = a(path, table, "PeriodicReadingData", "lastCharacterIndex");
            indicesMap.put("lastCharacterIndex", Long.valueOf(this.lastCharacterIndexColumn));
            this.lastReadingPagePositionColumn = a(path, table, "PeriodicReadingData", "lastReadingPagePosition");
            indicesMap.put("lastReadingPagePosition", Long.valueOf(this.lastReadingPagePositionColumn));
            a(indicesMap);
        }
    }
    /**
     * The constructor casts to this subclass, so passing any other ColumnInfo subclass fails there
     * with ClassCastException rather than at the first field access.
     */
    private final PeriodicReadingDataColumnInfo columnInfo;
    private static final List<String> fieldNames;

    static {
        // Same order as the columns added in createTable; the list is wrapped unmodifiable so the
        // shared static list cannot be changed through it.
        List<String> names = new ArrayList<>();
        names.add("productId");
        names.add("bookId");
        names.add("lastReadingPage");
        names.add("date");
        names.add("label");
        names.add("lastCharacterIndex");
        names.add("lastReadingPagePosition");
        fieldNames = Collections.unmodifiableList(names);
    }

    PeriodicReadingDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (PeriodicReadingDataColumnInfo) columnInfo;
    }

    @Override
    public final String getProductId() {
        this.b.d();
        return this.a.h(this.columnInfo.productIdColumn);
    }

    /**
     * Rejects null before writing, which matches the non-nullable productId column added in
     * createTable and the null-key check in copyOrUpdate.
     */
    @Override
    public final void setProductId(String value) {
        this.b.d();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field productId to null.");
        }
        this.a.a(this.columnInfo.productIdColumn, value);
    }

    @Override
    public final String getBookId() {
        this.b.d();
        return this.a.h(this.columnInfo.bookIdColumn);
    }

    /**
     * bookId is a nullable column, so null is routed to m(column) instead of the string write;
     * setLabel follows the same pattern.
     */
    @Override
    public final void setBookId(String value) {
        this.b.d();
        if (value == null) {
            this.a.m(this.columnInfo.bookIdColumn);
            return;
        }
        this.a.a(this.columnInfo.bookIdColumn, (String) value);
    }

    /**
     * The column value comes back as a long and the cast keeps only its low 32 bits, so a stored
     * 4294967297 reads back as 1; getLastReadingPagePosition reads the same way.
     */
    @Override
    public final int getLastReadingPage() {
        this.b.d();
        return (int) this.a.c(this.columnInfo.lastReadingPageColumn);
    }

    /**
     * Widened to long for storage, so any int written here comes back unchanged from
     * getLastReadingPage.
     */
    @Override
    public final void setLastReadingPage(int value) {
        this.b.d();
        this.a.a(this.columnInfo.lastReadingPageColumn, (long) value);
    }

    @Override
    public final long getDate() {
        this.b.d();
        return this.a.c(this.columnInfo.dateColumn);
    }

    @Override
    public final void setDate(long value) {
        this.b.d();
        this.a.a(this.columnInfo.dateColumn, value);
    }

    @Override
    public final String getLabel() {
        this.b.d();
        return this.a.h(this.columnInfo.labelColumn);
    }

    @Override
    public final void setLabel(String value) {
        this.b.d();
        if (value == null) {
            this.a.m(this.columnInfo.labelColumn);
            return;
        }
        this.a.a(this.columnInfo.labelColumn, (String) value);
    }

    @Override
    public final long getLastCharacterIndex() {
        this.b.d();
        return this.a.c(this.columnInfo.lastCharacterIndexColumn);
    }

    @Override
    public final void setLastCharacterIndex(long value) {
        this.b.d();
        this.a.a(this.columnInfo.lastCharacterIndexColumn, value);
    }

    @Override
    public final int getLastReadingPagePosition() {
        this.b.d();
        return (int) this.a.c(this.columnInfo.lastReadingPagePositionColumn);
    }

    @Override
    public final void setLastReadingPagePosition(int value) {
        this.b.d();
        this.a.a(this.columnInfo.lastReadingPagePositionColumn, (long) value);
    }

    /**
     * Creates and sets up the table only when transaction.a reports it absent; an existing table
     * is returned untouched and its columns are not checked here, which is left to validateTable.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_PeriodicReadingData")) {
            Table table = transaction.b("class_PeriodicReadingData");
            // The third argument is true only for bookId and label, the same two fields whose
            // setters accept null and which validateTable requires to pass its nullable check.
            table.a(RealmFieldType.STRING, "productId", false);
            table.a(RealmFieldType.STRING, "bookId", true);
            table.a(RealmFieldType.INTEGER, "lastReadingPage", false);
            table.a(RealmFieldType.INTEGER, "date", false);
            table.a(RealmFieldType.STRING, "label", true);
            table.a(RealmFieldType.INTEGER, "lastCharacterIndex", false);
            table.a(RealmFieldType.INTEGER, "lastReadingPagePosition", false);
            // Both final steps act on productId, the column that validateTable later compares with
            // table.e() and tests with table.j(); a newly built table has to satisfy both checks
            // to pass validation.
            table.i(table.a("productId"));
            table.b("productId");
            return table;
        }
        return transaction.b("class_PeriodicReadingData");
    }

    /**
     * Returns column indices only when every check passes. Any mismatch throws
     * RealmMigrationNeededException carrying transaction.c.a, and only the first failing check in
     * the chain is reported.
     */
    public static PeriodicReadingDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (transaction.a("class_PeriodicReadingData")) {
            Table table = transaction.b("class_PeriodicReadingData");
            // The count is checked first, so the loop below can read columns 0 to 6 by position
            // without running past the end. A table with an eighth column is rejected even when
            // the seven expected ones are all correct.
            if (table.c() != 7) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 7 but was " + table.c());
            }
            // Maps each column name to its type, so the presence and type checks below work by
            // name whatever the column order is.
            Map<String, RealmFieldType> columnTypes = new HashMap();
            for (long i = 0; i < 7; i++) {
                columnTypes.put(table.b(i), table.c(i));
            }
            // Built before the per-field checks, so its index lookups run against the table even
            // when a field later turns out to be missing; the indices are returned only after
            // every check has passed.
            PeriodicReadingDataColumnInfo columnInfo = new PeriodicReadingDataColumnInfo(transaction.c.a, table);
            if (!columnTypes.containsKey("productId")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'productId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("productId") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'productId' in existing Realm file.");
            } else if (table.a(columnInfo.productIdColumn)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field 'productId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'productId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
            } else if (table.e() != table.a("productId")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'productId' in existing Realm file. Add @PrimaryKey.");
            } else if (table.j(table.a("productId"))) {
                if (!columnTypes.containsKey("bookId")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bookId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("bookId") != RealmFieldType.STRING) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'bookId' in existing Realm file.");
                } else if (!table.a(columnInfo.bookIdColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'bookId' is required. Either set @Required to field 'bookId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
                } else if (!columnTypes.containsKey("lastReadingPage")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastReadingPage' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("lastReadingPage") != RealmFieldType.INTEGER) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'lastReadingPage' in existing Realm file.");
                } else if (table.a(columnInfo.lastReadingPageColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'lastReadingPage' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastReadingPage' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
                } else if (!columnTypes.containsKey("date")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'date' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("date") != RealmFieldType.INTEGER) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'long' for field 'date' in existing Realm file.");
                } else if (table.a(columnInfo.dateColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'date' does support null values in the existing Realm file. Use corresponding boxed type for field 'date' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
                } else if (!columnTypes.containsKey("label")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'label' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("label") != RealmFieldType.STRING) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'label' in existing Realm file.");
                } else if (!table.a(columnInfo.labelColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'label' is required. Either set @Required to field 'label' or migrate using io.realm.internal.Table.convertColumnToNullable().");
                } else if (!columnTypes.containsKey("lastCharacterIndex")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastCharacterIndex' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("lastCharacterIndex") != RealmFieldType.INTEGER) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'long' for field 'lastCharacterIndex' in existing Realm file.");
                } else if (table.a(columnInfo.lastCharacterIndexColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'lastCharacterIndex' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastCharacterIndex' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
                } else if (!columnTypes.containsKey("lastReadingPagePosition")) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'lastReadingPagePosition' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
                } else if (columnTypes.get("lastReadingPagePosition") != RealmFieldType.INTEGER) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'lastReadingPagePosition' in existing Realm file.");
                } else if (table.a(columnInfo.lastReadingPagePositionColumn)) {
                    throw new RealmMigrationNeededException(transaction.c.a, "Field 'lastReadingPagePosition' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastReadingPagePosition' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
                } else {
                    return columnInfo;
                }
            } else {
                throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'productId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
            }
        }
        // Reached only when transaction.a finds no table under this class's table name.
        throw new RealmMigrationNeededException(transaction.c.a, "The PeriodicReadingData class is missing from the schema for this Realm.");
    }

    /**
     * Returns a managed PeriodicReadingData for the given object. With update set and an existing
     * row for its productId, that row receives the other six fields in place; otherwise realm.a
     * makes a new object from the productId and all seven fields are written. In both paths the
     * source object is recorded in map against the result before any field is copied.
     */
    public static PeriodicReadingData copyOrUpdate(Realm realm, PeriodicReadingData periodicreadingdata, boolean update, Map<RealmObject, RealmObjectProxy> map) {
        // Objects already managed by this Realm are returned as they are.
        if (periodicreadingdata.b != null && periodicreadingdata.b.e().equals(realm.e())) {
            return periodicreadingdata;
        } else {
            PeriodicReadingData periodicreadingdata3;
            // Starts equal to update and is cleared when no row matches, so the in-place branch
            // runs only when update is true and a row was found.
            boolean realmObjectContainedInMap = update;
            if (update) {
                // Look up an existing row by primary key to update it in place.
                Table table = realm.c(PeriodicReadingData.class);
                long pkColumnIndex = table.e();
                // Checked before the lookup, so a null key fails with this message instead of
                // being passed to table.a.
                if (periodicreadingdata.getProductId() == null) {
                    throw new IllegalArgumentException("Primary key value must not be null.");
                }
                long rowIndex = table.a(pkColumnIndex, periodicreadingdata.getProductId());
                // A result of -1 means no row has this key. For example, updating an object whose
                // productId was never stored falls through to creation exactly as if update were
                // false.
                if (rowIndex != -1) {
                    PeriodicReadingDataRealmProxy realmObject = new PeriodicReadingDataRealmProxy(realm.g.a(PeriodicReadingData.class));
                    realmObject.b = realm;
                    realmObject.a = table.g(rowIndex);
                    map.put(periodicreadingdata, realmObject);
                    periodicreadingdata3 = realmObject;
                } else {
                    realmObjectContainedInMap = false;
                    periodicreadingdata3 = null;
                }
            } else {
                realmObjectContainedInMap = false;
                periodicreadingdata3 = null;
            }
            // productId is not rewritten in this branch because the row was found by that same
            // value.
            if (realmObjectContainedInMap) {
                periodicreadingdata3.setBookId(periodicreadingdata.getBookId());
                periodicreadingdata3.setLastReadingPage(periodicreadingdata.getLastReadingPage());
                periodicreadingdata3.setDate(periodicreadingdata.getDate());
                periodicreadingdata3.setLabel(periodicreadingdata.getLabel());
                periodicreadingdata3.setLastCharacterIndex(periodicreadingdata.getLastCharacterIndex());
                periodicreadingdata3.setLastReadingPagePosition(periodicreadingdata.getLastReadingPagePosition());
                return periodicreadingdata3;
            }
            // Only productId goes to realm.a; every field, the key included, is then written
            // through the proxy's own setters, so their null rules apply here too.
            periodicreadingdata3 = realm.a(PeriodicReadingData.class, periodicreadingdata.getProductId());
            map.put(periodicreadingdata, (RealmObjectProxy) periodicreadingdata3);
            periodicreadingdata3.setProductId(periodicreadingdata.getProductId());
            periodicreadingdata3.setBookId(periodicreadingdata.getBookId());
            periodicreadingdata3.setLastReadingPage(periodicreadingdata.getLastReadingPage());
            periodicreadingdata3.setDate(periodicreadingdata.getDate());
            periodicreadingdata3.setLabel(periodicreadingdata.getLabel());
            periodicreadingdata3.setLastCharacterIndex(periodicreadingdata.getLastCharacterIndex());
            periodicreadingdata3.setLastReadingPagePosition(periodicreadingdata.getLastReadingPagePosition());
            return periodicreadingdata3;
        }
    }

    /**
     * Builds an unmanaged PeriodicReadingData holding the same seven values, or returns null for a
     * negative maxDepth or a null object. cache ties each source object to its copy, so repeated
     * calls for one object refill a single copy instead of making new ones.
     */
    public static PeriodicReadingData createDetachedCopy(PeriodicReadingData realmObject, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        PeriodicReadingData unmanagedObject;
        if (maxDepth >= 0 && realmObject != null) {
            CacheData<RealmObject> cachedObject = (CacheData) cache.get(realmObject);
            if (cachedObject != null) {
                // A cached entry whose a is 0 or less is returned without recopying; a positive a
                // is reset to 0 and the same object is refilled below.
                if (cachedObject.a <= 0) {
                    return (PeriodicReadingData) cachedObject.b;
                }
                unmanagedObject = (PeriodicReadingData) cachedObject.b;
                cachedObject.a = 0;
            } else {
                unmanagedObject = new PeriodicReadingData();
                // Registered with a set to 0 before any field is copied, so a later lookup of the
                // same source object finds this copy.
                cache.put(realmObject, new CacheData<>(0, unmanagedObject));
            }
            unmanagedObject.setProductId(realmObject.getProductId());
            unmanagedObject.setBookId(realmObject.getBookId());
            unmanagedObject.setLastReadingPage(realmObject.getLastReadingPage());
            unmanagedObject.setDate(realmObject.getDate());
            unmanagedObject.setLabel(realmObject.getLabel());
            unmanagedObject.setLastCharacterIndex(realmObject.getLastCharacterIndex());
            unmanagedObject.setLastReadingPagePosition(realmObject.getLastReadingPagePosition());
            return unmanagedObject;
        }
        return null;
    }

    /**
     * Returns "Invalid object" when I() is false, without reading any column. Otherwise each field
     * appears as {name:value} in schema order, and a null bookId or label is shown as null.
     */
    @Override
    public String toString() {
        if (!I()) {
            return "Invalid object";
        }
        return new StringBuilder("PeriodicReadingData = [").append("{productId:").append(getProductId()).append("}").append(",").append("{bookId:").append(getBookId() != null ? getBookId() : "null").append("}").append(",").append("{lastReadingPage:").append(getLastReadingPage()).append("}").append(",").append("{date:").append(getDate()).append("}").append(",").append("{label:").append(getLabel() != null ? getLabel() : "null").append("}").append(",").append("{lastCharacterIndex:").append(getLastCharacterIndex()).append("}").append(",").append("{lastReadingPagePosition:").append(getLastReadingPagePosition()).append("}").append("]").toString();
    }

    /**
     * Combines the same three values that equals compares: the Realm path, the table name and the
     * row index, so two proxies on one row hash alike, and a null path or name adds 0. Example:
     * with both null and row index 5, folding the long gives 5, and the result is (527 * 31 + 0) *
     * 31 + 5 = 506452.
     */
    @Override
    public int hashCode() {
        int i;
        String realmName = this.b.e();
        String tableName = this.a.b().k();
        long rowIndex = this.a.c();
        int hashCode = (realmName != null ? realmName.hashCode() : 0) + 527;
        if (tableName != null) {
            i = tableName.hashCode();
        } else {
            i = 0;
        }
        return ((hashCode * 31) + i) * 31 + ((int) ((rowIndex >>> 32) ^ rowIndex));
    }

    /**
     * Two proxies are equal only when they share class, Realm path, table name and row index.
     * Field values are never compared, so two rows holding identical data are not equal; any
     * change here must be mirrored in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PeriodicReadingDataRealmProxy aPeriodicReadingData = (PeriodicReadingDataRealmProxy) o;
        String path = this.b.e();
        String otherPath = aPeriodicReadingData.b.e();
        if (path == null ? otherPath != null : !path.equals(otherPath)) {
            return false;
        }
        String tableName = this.a.b().k();
        String otherTableName = aPeriodicReadingData.a.b().k();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) {
            return false;
        }
        if (this.a.c() != aPeriodicReadingData.a.c()) {
            return false;
        }
        return true;
    }

    /**
     * The same name that createTable and validateTable use to find the table.
     */
    public static String getTableName() {
        return "class_PeriodicReadingData";
    }
}
