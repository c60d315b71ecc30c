/*
 * Maps the CheckedRecommendHistoryData model onto a table with one list column, "history", whose
 * elements are rows of the class_CheckedRecommendData table. createTable builds that schema,
 * creating the linked table first if needed. validateTable checks an existing file against the
 * schema and returns the column info that the constructor takes. The accessors then reach the list
 * through the stored historyIndex. copyOrUpdate copies an object into a Realm and
 * createDetachedCopy copies one back out up to a depth limit; both recurse into
 * CheckedRecommendDataRealmProxy with a cache map shared across the whole operation, so each
 * source object is copied once.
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

import jp.quatenex.linemanga.android.realm.object.CheckedRecommendData;
import jp.quatenex.linemanga.android.realm.object.CheckedRecommendHistoryData;

public class CheckedRecommendHistoryDataRealmProxy extends CheckedRecommendHistoryData implements RealmObjectProxy {

    /**
     * Holds the index of the "history" column as found in the given table. The name-to-index map
     * built alongside it is passed to the inherited a method.
     */
    static final class CheckedRecommendHistoryDataColumnInfo extends ColumnInfo {

        public final long historyIndex;

        CheckedRecommendHistoryDataColumnInfo(String realmPath, Table table) {
            // Capacity 1 matches the single field of this model.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(1);
            this.historyIndex = a(realmPath, table, "CheckedRecommendHistoryData", "history");
            indicesMap.put("history", this.historyIndex);

            a(indicesMap);
        }
    }

    private final CheckedRecommendHistoryDataColumnInfo columnInfo;
    /**
     * Filled on the first getHistory call and returned as is on every later call.
     */
    private RealmList<CheckedRecommendData> history;
    /**
     * Model field names in schema order, wrapped so they cannot be modified.
     */
    private static final List<String> fieldNames;
    static {
        List<String> names = new ArrayList<String>();
        names.add("history");
        fieldNames = Collections.unmodifiableList(names);
    }

    /**
     * The cast throws ClassCastException if given the ColumnInfo of another model, so callers must
     * pass the object returned by this class's validateTable.
     */
    CheckedRecommendHistoryDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (CheckedRecommendHistoryDataColumnInfo) columnInfo;
    }

    /**
     * Builds the RealmList only once, from the history column's LinkView and this object's b, and
     * returns that same instance afterwards.
     */
    @Override
    @SuppressWarnings("cast")
    public final RealmList<CheckedRecommendData> getHistory() {
        b.d();
        if (history != null) {
            return history;
        } else {
            LinkView linkView = a.k(columnInfo.historyIndex);
            history = new RealmList<CheckedRecommendData>(CheckedRecommendData.class, linkView, b);
            return history;
        }
    }

    /**
     * A null value returns right after linkView.a(), before any element is handled. Otherwise
     * every element is checked and passed to linkView.b by its c() index.
     */
    @Override
    public final void setHistory(RealmList<CheckedRecommendData> value) {
        b.d();
        LinkView linkView = a.k(columnInfo.historyIndex);
        linkView.a();
        if (value == null) {
            return;
        }
        // The checks run per element, so an element that fails throws only after the earlier
        // elements have been passed to linkView.b.
        for (RealmObject linkedObject : value) {
            if (!linkedObject.I()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.b != b) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            linkView.b(linkedObject.a.c());
        }
    }

    /**
     * Returns an existing class_CheckedRecommendHistoryData table untouched, so repeated calls
     * create nothing new. The list column needs its target table, so class_CheckedRecommendData is
     * created first when it is absent.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_CheckedRecommendHistoryData")) {
            Table table = transaction.b("class_CheckedRecommendHistoryData");
            if (!transaction.a("class_CheckedRecommendData")) {
                CheckedRecommendDataRealmProxy.createTable(transaction);
            }
            table.a(RealmFieldType.LIST, "history", transaction.b("class_CheckedRecommendData"));
            table.b("");
            return table;
        }
        return transaction.b("class_CheckedRecommendHistoryData");
    }

    /**
     * Checks, in this order, that the table exists, has exactly one column, has a column named
     * history of LIST type, that class_CheckedRecommendData exists, and that the list targets that
     * table. The first mismatch throws RealmMigrationNeededException.
     */
    public static CheckedRecommendHistoryDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_CheckedRecommendHistoryData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The CheckedRecommendHistoryData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_CheckedRecommendHistoryData");
        final long columnCount = table.c();
        if (columnCount != 1) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 1 but was " + columnCount);
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // The bound of 1 equals the column count already enforced above, so every column's name
        // and type end up in the map. For a matching file the map is {history=LIST}.
        for (long i = 0; i < 1; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // Built before the field checks because the link-target check below needs historyIndex.
        final CheckedRecommendHistoryDataColumnInfo columnInfo = new CheckedRecommendHistoryDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("history")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'history'");
        } else if (columnTypes.get("history") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'CheckedRecommendData' for field 'history'");
        } else if (!transaction.a("class_CheckedRecommendData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing class 'class_CheckedRecommendData' for field 'history'");
        } else {
            Table table_1 = transaction.b("class_CheckedRecommendData");
            // Compares the table that the history column links to with class_CheckedRecommendData;
            // the message names both tables through k().
            if (!table.f(columnInfo.historyIndex).a(table_1)) {
                throw new RealmMigrationNeededException(transaction.c.a,
                        "Invalid RealmList type for field 'history': '" +
                                table.f(columnInfo.historyIndex).k() + "' expected - was '" +
                                table_1.k() + "'");
            }
        }
        return columnInfo;
    }

    /**
     * An object whose b is set and whose b.e() equals realm.e() is returned as is. Otherwise a new
     * object is made with realm.a, and each history item is appended to its list. Because this
     * model has no primary key, every such call creates a new row.
     */
    @SuppressWarnings("cast")
    public static CheckedRecommendHistoryData copyOrUpdate(Realm realm, CheckedRecommendHistoryData object, Map<RealmObject, RealmObjectProxy> cache) {
        if ((object.b != null) && object.b.e().equals(realm.e())) {
            return object;
        }

        CheckedRecommendHistoryData realmObject = realm.a(CheckedRecommendHistoryData.class);
        // Registered before the list is copied, so a later lookup of object in the same cache
        // during the recursion finds this copy.
        cache.put(object, (RealmObjectProxy) realmObject);
        RealmList<CheckedRecommendData> historyList = object.getHistory();
        if (historyList != null) {
            RealmList<CheckedRecommendData> historyRealmList = realmObject.getHistory();
            for (int i = 0; i < historyList.size(); ++i) {
                CheckedRecommendData item = historyList.a(i);
                // An item already in the cache is linked to its existing copy. Only uncached items
                // are passed to CheckedRecommendDataRealmProxy.copyOrUpdate, which gets the same
                // cache.
                CheckedRecommendData cacheItem = (CheckedRecommendData) cache.get(item);
                if (cacheItem != null) {
                    historyRealmList.a(cacheItem);
                } else {
                    historyRealmList.a(CheckedRecommendDataRealmProxy.copyOrUpdate(realm, item, cache));
                }
            }
        }
        return realmObject;
    }

    // The copy itself is made at depth 0, its linked objects at depth 1.
    public static CheckedRecommendHistoryData createDetachedCopy(CheckedRecommendHistoryData realmObject, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        // A negative depth, for example -1, or a null object yields null.
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = (CacheData) cache.get(realmObject);
        CheckedRecommendHistoryData unmanagedObject;
        if (cachedObject != null) {
            // A cache entry whose a is 0 or less is returned unchanged. One with a larger a is
            // reused but reset to 0 and refilled below, because this object is always copied at
            // depth 0.
            if (cachedObject.a <= 0) {
                return (CheckedRecommendHistoryData)cachedObject.b;
            } else {
                unmanagedObject = (CheckedRecommendHistoryData)cachedObject.b;
                cachedObject.a = 0;
            }
        } else {
            unmanagedObject = new CheckedRecommendHistoryData();
            cache.put(realmObject, new CacheData<RealmObject>(0, unmanagedObject));
        }
        // At maxDepth 0 the list is set to null rather than empty. With maxDepth 2, each item is
        // copied at depth 1 against the same limit of 2.
        if (maxDepth == 0) {
            unmanagedObject.setHistory(null);
        } else {
            RealmList<CheckedRecommendData> historyList = realmObject.getHistory();
            RealmList<CheckedRecommendData> unmanagedHistoryList = new RealmList<CheckedRecommendData>();
            unmanagedObject.setHistory(unmanagedHistoryList);
            int size = historyList.size();
            for (int i = 0; i < size; i++) {
                // The same cache is passed down, so an item reached twice maps to one unmanaged
                // copy.
                CheckedRecommendData item = CheckedRecommendDataRealmProxy.createDetachedCopy(historyList.a(i), 1, maxDepth, cache);
                unmanagedHistoryList.a(item);
            }
        }
        return unmanagedObject;
    }

    /**
     * Returns "Invalid object" when I() is false. Otherwise only the list size is shown, for
     * example "CheckedRecommendHistoryData = [{history:RealmList<CheckedRecommendData>[3]}]" for
     * three entries.
     */
    @Override
    public String toString() {
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("CheckedRecommendHistoryData = [");
        stringBuilder.append("{history:");
        stringBuilder.append("RealmList<CheckedRecommendData>[").append(getHistory().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines b.e(), the table name from a.b().k() and a.c() with the 17/31 scheme. The long is
     * folded to an int by XOR of its two halves, so objects that equals treats as equal hash
     * alike.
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
     * Equal only for the same proxy class with matching b.e(), table name and a.c(); two null
     * strings count as equal. The list contents are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CheckedRecommendHistoryDataRealmProxy aCheckedRecommendHistoryData = (CheckedRecommendHistoryDataRealmProxy)o;

        String path = b.e();
        String otherPath = aCheckedRecommendHistoryData.b.e();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aCheckedRecommendHistoryData.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aCheckedRecommendHistoryData.a.c()) return false;

        return true;
    }

    /**
     * Matches the name used by createTable and validateTable.
     */
    public static String getTableName() {
        return "class_CheckedRecommendHistoryData";
    }
}
