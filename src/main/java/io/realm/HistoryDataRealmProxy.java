/*
 * Gives HistoryData objects their Realm-backed form, with an int field "type" and a list field
 * "history" of HistoryItemData. Accessors go through the inherited field a at the positions held
 * in d. Static helpers prepare the "class_HistoryData" table, check it against the expected
 * fields, copy plain objects in and copy managed objects out. The list adds work across classes:
 * table setup first makes sure "class_HistoryItemData" exists, validation checks that the list
 * points at it, and both copy directions hand each element to HistoryItemDataRealmProxy while
 * sharing one cache.
 */
package io.realm;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.realm.object.HistoryData;
import jp.quatenex.linemanga.android.realm.object.HistoryItemData;

public class HistoryDataRealmProxy extends HistoryData implements RealmObjectProxy {

    /**
     * Stores the values looked up for "type" and "history" as a and b, and hands the name map to
     * the inherited a(Map).
     */
    static final class HistoryDataColumnInfo extends ColumnInfo {

        public final long a;
        public final long b;

        HistoryDataColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.a = a(path, table, "HistoryData", "type");
            indicesMap.put("type", this.a);
            this.b = a(path, table, "HistoryData", "history");
            indicesMap.put("history", this.b);

            a(indicesMap);
        }
    }

    private final HistoryDataColumnInfo d;
    /**
     * Built lazily by getHistory and then reused for every later call on this proxy.
     */
    private RealmList<HistoryItemData> e;

    /**
     * Field names, listed in the same order in which a(ImplicitTransaction) declares the columns.
     */
    private static final List<String> f;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("type");
        fieldNames.add("history");
        f = Collections.unmodifiableList(fieldNames);
    }

    HistoryDataRealmProxy(ColumnInfo columnInfo) {
        this.d = (HistoryDataColumnInfo) columnInfo;
    }

    @Override
    public final int getType() {
        b.d();
        // Stored as a long and narrowed back to int; setType widens on the way in.
        return (int) a.c(d.a);
    }

    @Override
    public final void setType(int value) {
        b.d();
        a.a(d.a, (long) value);
    }

    @Override
    @SuppressWarnings("cast")
    public final RealmList<HistoryItemData> getHistory() {
        b.d();
        // The first call builds a RealmList from a.k(d.b) and the field b. Later calls return that
        // same instance, so every caller holds the same list object.
        if (e != null) {
            return e;
        } else {
            LinkView linkView = a.k(d.b);
            e = new RealmList<HistoryItemData>(HistoryItemData.class, linkView, b);
            return e;
        }
    }

    @Override
    public final void setHistory(RealmList<HistoryItemData> value) {
        b.d();
        // links.a() runs before the null check, so a null value still gets that call and then
        // returns with nothing added.
        LinkView links = a.k(d.b);
        links.a();
        if (value == null) {
            return;
        }
        for (HistoryItemData linkedObject : value) {
            // Elements are checked one by one. If one fails partway through, links.b has already
            // been called for the elements before it.
            if (!linkedObject.I()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // This is a reference comparison, so the element must hold this proxy's exact b
            // instance, not just one with an equal path.
            if (linkedObject.b != b) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // Passes each element's a.c(), the same value equals uses to tell objects apart.
            links.b(linkedObject.a.c());
        }
    }

    /**
     * When transaction.a reports the name as absent, "type" is declared as INTEGER first. The
     * HistoryItemData table is then made if needed, and "history" is declared as a LIST tied to
     * that table. "type" is set up with table.i and table.b, matching the index and primary-key
     * checks in b(ImplicitTransaction).
     */
    public static Table a(ImplicitTransaction transaction) {
        if (!transaction.a("class_HistoryData")) {
            Table table = transaction.b("class_HistoryData");
            table.a(RealmFieldType.INTEGER, "type", false);
            // The linked table has to exist before the list column can point to it
            if (!transaction.a("class_HistoryItemData")) {
                HistoryItemDataRealmProxy.a(transaction);
            }
            table.a(RealmFieldType.LIST, "history", transaction.b("class_HistoryItemData"));
            table.i(table.a("type"));
            table.b("type");
            return table;
        }
        return transaction.b("class_HistoryData");
    }

    public static HistoryDataColumnInfo b(ImplicitTransaction transaction) {
        if (transaction.a("class_HistoryData")) {
            Table table = transaction.b("class_HistoryData");
            // Checked first, so the loop below, which reads only positions 0 and 1, sees every
            // column.
            if (table.c() != 2) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 2 but was " + table.c());
            }
            Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
            for (long i = 0; i < 2; i++) {
                columnTypes.put(table.b(i), table.c(i));
            }

            final HistoryDataColumnInfo columnInfo = new HistoryDataColumnInfo(transaction.c.a, table);

            if (!columnTypes.containsKey("type")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'type' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("type") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'type' in existing Realm file.");
            }
            if (table.a(columnInfo.a)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Field 'type' does support null values in the existing Realm file. Use corresponding boxed type for field 'type' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
            }
            // a(Realm, ...) with update looks rows up through table.e() by this int, so "type"
            // must be that column.
            if (table.e() != table.a("type")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'type' in existing Realm file. Add @PrimaryKey.");
            }
            if (!table.j(table.a("type"))) {
                throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'type' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
            }
            if (!columnTypes.containsKey("history")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'history'");
            }
            if (columnTypes.get("history") != RealmFieldType.LIST) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'HistoryItemData' for field 'history'");
            }
            // The list column is accepted only if the linked table exists and
            // table.f(columnInfo.b) matches it. The failure message includes the k() names of both
            // tables.
            if (!transaction.a("class_HistoryItemData")) {
                throw new RealmMigrationNeededException(transaction.c.a, "Missing class 'class_HistoryItemData' for field 'history'");
            }
            Table historyItemTable = transaction.b("class_HistoryItemData");
            if (!table.f(columnInfo.b).a(historyItemTable)) {
                throw new RealmMigrationNeededException(transaction.c.a, "Invalid RealmList type for field 'history': '" + table.f(columnInfo.b).k() + "' expected - was '" + historyItemTable.k() + "'");
            }
            return columnInfo;
        } else {
            throw new RealmMigrationNeededException(transaction.c.a, "The HistoryData class is missing from the schema for this Realm.");
        }
    }

    /**
     * Uses the same reuse and lookup rules as the EpubReading copy, keyed by getType(); an int key
     * cannot be null, so there is no null check. On update, the found row's list is cleared and
     * refilled; otherwise a new object is created with the type boxed to Integer. Elements found
     * in cache are linked directly, and the rest are copied by HistoryItemDataRealmProxy.a with
     * the same cache.
     */
    public static jp.quatenex.linemanga.android.realm.object.HistoryData a(Realm realm, jp.quatenex.linemanga.android.realm.object.HistoryData object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Already managed by a Realm at the same path
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        HistoryData realmObject = null;
        if (update) {
            // Look up an existing row by primary key; fall back to a plain copy if none
            Table table = realm.c(HistoryData.class);
            // table.e() gives the key column, and the lookup uses the int type; -1 means no row
            // matched.
            long pkColumnIndex = table.e();            long rowIndex = table.a(pkColumnIndex, object.getType());
            if (rowIndex != -1L) {
                HistoryDataRealmProxy proxy = new HistoryDataRealmProxy(realm.g.a(HistoryData.class));
                proxy.b = realm;
                proxy.a = table.g(rowIndex);
                realmObject = proxy;
                // Recorded before the list is rebuilt, so later cache lookups for this source
                // object find the existing proxy.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                update = false;
            }
        }
        if (update) {
            RealmList<HistoryItemData> historyList = object.getHistory();
            RealmList<HistoryItemData> history_alist = realmObject.getHistory();
            // Cleared first so that none of the row's earlier elements remain. A null source list
            // leaves the list empty.
            history_alist.clear();
            if (historyList != null) {
                for (int i = 0; i < historyList.size(); i++) {
                    // cache maps a source object to the proxy recorded for it, so a hit is linked
                    // without being copied again.
                    HistoryItemData historyItem = (HistoryItemData) cache.get(historyList.a(i));
                    if (historyItem != null) {
                        history_alist.a(historyItem);
                    } else {
                        history_alist.a(HistoryItemDataRealmProxy.a(realm, (HistoryItemData) historyList.a(i), cache));
                    }
                }
            }
            return realmObject;
        }
        // The primary key is boxed to Integer for realm.a; setType then writes the same value.
        HistoryData newObject = realm.a(HistoryData.class, Integer.valueOf(object.getType()));
        cache.put(object, (RealmObjectProxy) newObject);
        newObject.setType(object.getType());
        RealmList<HistoryItemData> historyList = object.getHistory();
        // A null list on the source means getHistory is never called on the new object.
        if (historyList != null) {
            RealmList<HistoryItemData> historyRealmList = newObject.getHistory();
            for (int i = 0; i < historyList.size(); i++) {
                HistoryItemData historyItem = (HistoryItemData) cache.get(historyList.a(i));
                if (historyItem != null) {
                    historyRealmList.a(historyItem);
                } else {
                    historyRealmList.a(HistoryItemDataRealmProxy.a(realm, (HistoryItemData) historyList.a(i), cache));
                }
            }
        }
        return newObject;
    }

    /**
     * Works like the EpubReading copy-out, but depth controls the list. At maxDepth 0 the copy
     * keeps its type and gets a null history. For example, at maxDepth 1 or more a new RealmList
     * is filled with each element passed to HistoryItemDataRealmProxy.a with the int arguments 1
     * and maxDepth.
     */
    public static HistoryData a(HistoryData realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        HistoryData unmanagedObject;
        RealmObjectProxy.CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse a cached copy; only refill it when it was made at a greater depth
            if (cachedObject.a > 0) {
                unmanagedObject = (HistoryData) cachedObject.b;
                // A refilled entry is marked 0, so the list below is rebuilt for the current
                // maxDepth.
                cachedObject.a = 0;
            } else {
                return (HistoryData) cachedObject.b;
            }
        } else {
            unmanagedObject = new HistoryData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(0, unmanagedObject));
        }
        unmanagedObject.setType(realmObject.getType());
        // At depth 0 the linked items are not copied
        if (maxDepth == 0) {
            unmanagedObject.setHistory(null);
        } else {
            RealmList<HistoryItemData> managedhistoryList = realmObject.getHistory();
            // A fresh unmanaged RealmList is set on the copy before it is filled, so the copy
            // never holds the managed list.
            RealmList<HistoryItemData> unmanagedhistoryList = new RealmList<HistoryItemData>();
            unmanagedObject.setHistory(unmanagedhistoryList);
            for (int i = 0; i < managedhistoryList.size(); i++) {
                unmanagedhistoryList.a(HistoryItemDataRealmProxy.a((HistoryItemData) managedhistoryList.a(i), 1, maxDepth, cache));
            }
        }
        return unmanagedObject;
    }

    @Override
    public String toString() {
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder sb = new StringBuilder("HistoryData = [");
        sb.append("{type:");
        sb.append(getType());
        sb.append("}");
        sb.append(",");
        sb.append("{history:");
        // Only the list size is printed, not the items, so toString does not visit linked objects.
        sb.append("RealmList<HistoryItemData>[").append(getHistory().size()).append("]");
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same three values that equals compares. The long is folded to int by XOR of its
        // high and low halves.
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
        // The classes must match exactly, so a proxy never equals a plain HistoryData with the
        // same type.
        if (o == null || getClass() != o.getClass()) return false;

        HistoryDataRealmProxy aHistoryData = (HistoryDataRealmProxy)o;

        String path = b.e();
        String otherPath = aHistoryData.b.e();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aHistoryData.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aHistoryData.a.c()) return false;

        return true;
    }

    /**
     * Table name used by a(ImplicitTransaction) and b(ImplicitTransaction).
     */
    public static String d() {
        return "class_HistoryData";
    }
}
