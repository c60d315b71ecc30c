/*
 * Proxies a CheckedRecommendData row that holds a single nullable String id. createTable or
 * validateTable provides the column index that the constructor needs, and getId and setId then
 * read and write the row through that index after calling d() on b. copyOrUpdate always adds a new
 * row, since no key lookup is done for this class. createDetachedCopy makes an unmanaged copy and
 * uses a depth-tagged cache to reuse earlier results.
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

import jp.quatenex.linemanga.android.realm.object.CheckedRecommendData;

public class CheckedRecommendDataRealmProxy extends CheckedRecommendData
        implements RealmObjectProxy {

    /**
     * Holds the one resolved column index and passes it to a(indicesMap) under the name "id".
     */
    static final class CheckedRecommendDataColumnInfo extends ColumnInfo {
        public final long idIndex;

        CheckedRecommendDataColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(1);
            this.idIndex = a(path, table, "CheckedRecommendData", "id");
            indicesMap.put("id", this.idIndex);
            a(indicesMap);
        }
    }

    private final CheckedRecommendDataColumnInfo columnInfo;
    /**
     * The one persisted field name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    CheckedRecommendDataRealmProxy(ColumnInfo columnInfo) {
        // The cast throws ClassCastException unless the caller passes the ColumnInfo built for
        // this table.
        this.columnInfo = (CheckedRecommendDataColumnInfo)columnInfo;
    }

    @SuppressWarnings("cast")
    @Override
    public final String getId() {
        this.b.d();
        return this.a.h(this.columnInfo.idIndex);
    }

    @Override
    public final void setId(String value) {
        this.b.d();
        // Null takes a separate path through m() on the id column, because the String overload is
        // used only for non-null values.
        if (value == null) {
            this.a.m(this.columnInfo.idIndex);
            return;
        }
        this.a.a(this.columnInfo.idIndex, value);
    }

    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_CheckedRecommendData")) {
            Table table = transaction.b("class_CheckedRecommendData");
            // The column is added with its flag set to true; validateTable later rejects an id
            // column for which a(idIndex) is false.
            table.a(RealmFieldType.STRING, "id", true);
            table.b("");
            return table;
        }
        return transaction.b("class_CheckedRecommendData");
    }

    public static CheckedRecommendDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_CheckedRecommendData")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                                                    "The CheckedRecommendData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_CheckedRecommendData");
        // Exactly one column is accepted.
        if (table.c() != 1) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 1 but was " + table.c());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 1; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        final CheckedRecommendDataColumnInfo columnInfo = new CheckedRecommendDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'id' in existing Realm file.");
        }
        // The id column must accept null, which matches setId taking a null value.
        if (!table.a(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'id' is required. Either set @Required to field 'id' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        return columnInfo;
    }

    @SuppressWarnings("cast")
    public static CheckedRecommendData copyOrUpdate(Realm realm, CheckedRecommendData object, Map<RealmObject,RealmObjectProxy> cache) {
        // An object whose b already reports the same e() as this realm is returned unchanged.
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        CheckedRecommendData realmObject = realm.a(CheckedRecommendData.class);
        // The new proxy is cached against the source object before its id is copied.
        cache.put(object, (RealmObjectProxy) realmObject);
        ((CheckedRecommendData) realmObject).setId(((CheckedRecommendData) object).getId());
        return realmObject;
    }

    /**
     * Returns null once currentDepth passes maxDepth. Because this class has no links, the depth
     * only controls cache reuse.
     */
    public static CheckedRecommendData createDetachedCopy(CheckedRecommendData realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        CheckedRecommendData unmanagedObject;
        if (cachedObject != null) {
            // The cache keeps the shallowest depth seen for each object. For example, a copy
            // cached at depth 2 and reached again at depth 1 is refilled and re-tagged as 1, while
            // a later visit at depth 3 returns it as it is.
            if (currentDepth >= cachedObject.a) {
                return (CheckedRecommendData) cachedObject.b;
            }
            unmanagedObject = (CheckedRecommendData) cachedObject.b;
            cachedObject.a = currentDepth;
        } else {
            unmanagedObject = new CheckedRecommendData();
            cache.put(realmObject, new CacheData<RealmObject>(currentDepth, unmanagedObject));
        }
        ((CheckedRecommendData) unmanagedObject).setId(((CheckedRecommendData) realmObject).getId());
        return unmanagedObject;
    }

    @Override
    @SuppressWarnings("cast")
    public String toString() {
        // An object whose I() check fails yields "Invalid object" without reading id.
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("CheckedRecommendData = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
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
        if (o == null || getClass() != o.getClass()) return false;
        CheckedRecommendDataRealmProxy aCheckedRecommendData = (CheckedRecommendDataRealmProxy)o;

        String realmName = b.e();
        String otherRealmName = aCheckedRecommendData.b.e();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = a.b().k();
        String otherTableName = aCheckedRecommendData.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aCheckedRecommendData.a.c()) return false;

        return true;
    }

    public static String getTableName() {
        return "class_CheckedRecommendData";
    }

}
