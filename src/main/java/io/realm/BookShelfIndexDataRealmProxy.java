/*
 * Proxies one BookShelfIndexData row: an int id plus two link lists of BookShelfData, named
 * allBookList and allSeriesList. A static schema path, createTable or validateTable, yields the
 * column indices held in BookShelfIndexDataColumnInfo, and the constructor needs that object
 * before any accessor runs. Each accessor calls d() on the stored b, then reads or writes the row
 * held in a at those indices. copyOrUpdate and createDetachedCopy move whole object graphs into
 * and out of a Realm, recursing into BookShelfDataRealmProxy. A cache map shared across that
 * recursion makes each source object map to exactly one result.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;

public class BookShelfIndexDataRealmProxy extends BookShelfIndexData
        implements RealmObjectProxy {

    /**
     * Resolves the column index of each of the three fields once per table, so the accessors can
     * address columns by number instead of by name.
     */
    static final class BookShelfIndexDataColumnInfo extends ColumnInfo {
        public final long idIndex;
        public final long allBookListIndex;
        public final long allSeriesListIndex;

        BookShelfIndexDataColumnInfo(String path, Table table) {
            // Each index is stored in its field and also recorded under its field name, and the
            // three-entry map is then passed to a(indicesMap).
            final Map<String, Long> indicesMap = new HashMap<String, Long>(3);
            this.idIndex = a(path, table, "BookShelfIndexData", "id");
            indicesMap.put("id", this.idIndex);
            this.allBookListIndex = a(path, table, "BookShelfIndexData", "allBookList");
            indicesMap.put("allBookList", this.allBookListIndex);
            this.allSeriesListIndex = a(path, table, "BookShelfIndexData", "allSeriesList");
            indicesMap.put("allSeriesList", this.allSeriesListIndex);
            a(indicesMap);
        }
    }

    private final BookShelfIndexDataColumnInfo columnInfo;
    private RealmList<BookShelfData> allBookList;
    private RealmList<BookShelfData> allSeriesList;
    /**
     * The three persisted field names, in the same order in which createTable adds their columns.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("allBookList");
        fieldNames.add("allSeriesList");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    BookShelfIndexDataRealmProxy(ColumnInfo columnInfo) {
        // The cast throws ClassCastException unless the caller passes the ColumnInfo subclass
        // built for this table.
        this.columnInfo = (BookShelfIndexDataColumnInfo)columnInfo;
    }

    @SuppressWarnings("cast")
    @Override
    public final int getId() {
        this.b.d();
        // The column value comes back as a long and is narrowed to int, which matches the int
        // value that setId stores.
        return (int) this.a.c(this.columnInfo.idIndex);
    }

    @Override
    public final void setId(int value) {
        this.b.d();
        this.a.a(this.columnInfo.idIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public final RealmList<BookShelfData> getAllBookList() {
        this.b.d();
        // The RealmList is created on the first call and cached in the field, so later calls
        // return the same instance.
        if (this.allBookList != null) {
            return this.allBookList;
        } else {
            Class target = BookShelfData.class;
            LinkView linkView = this.a.k(this.columnInfo.allBookListIndex);
            this.allBookList = new RealmList<BookShelfData>(target, linkView, this.b);
            return this.allBookList;
        }
    }

    @Override
    public final void setAllBookList(RealmList<BookShelfData> value) {
        this.b.d();
        // The whole link list is rebuilt from value rather than merged with it, and links.a() runs
        // before the null check, so a null value still goes through that step.
        LinkView links = this.a.k(this.columnInfo.allBookListIndex);
        links.a();
        if (value == null) {
            return;
        }
        Iterator<BookShelfData> it = value.iterator();
        while (it.hasNext()) {
            BookShelfData linkedObject = it.next();
            // Elements are checked one at a time inside the loop, so an exception on a later
            // element leaves the links.b calls for the earlier elements in effect.
            if (!(linkedObject.I())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // The Realm instances are compared by reference, so an element from a different Realm
            // instance is rejected even if both instances open the same file.
            if (linkedObject.b != this.b) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // The link is added by the element's row index, taken from a.c() on the element.
            links.b(linkedObject.a.c());
        }
    }

    @SuppressWarnings("cast")
    @Override
    public final RealmList<BookShelfData> getAllSeriesList() {
        this.b.d();
        // The RealmList is built lazily and cached, exactly as in getAllBookList but on the
        // allSeriesList column.
        if (this.allSeriesList != null) {
            return this.allSeriesList;
        } else {
            Class target = BookShelfData.class;
            LinkView linkView = this.a.k(this.columnInfo.allSeriesListIndex);
            this.allSeriesList = new RealmList<BookShelfData>(target, linkView, this.b);
            return this.allSeriesList;
        }
    }

    @Override
    public final void setAllSeriesList(RealmList<BookShelfData> value) {
        this.b.d();
        // Same rebuild-and-check sequence as setAllBookList, applied to the allSeriesList column.
        LinkView links = this.a.k(this.columnInfo.allSeriesListIndex);
        links.a();
        if (value == null) {
            return;
        }
        Iterator<BookShelfData> it = value.iterator();
        while (it.hasNext()) {
            BookShelfData linkedObject = it.next();
            if (!(linkedObject.I())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.b != this.b) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.b(linkedObject.a.c());
        }
    }

    /**
     * Builds the table only when it is absent; an existing table is returned without any check on
     * its columns, which is left to validateTable.
     */
    public static Table createTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_BookShelfIndexData")) {
            Table table = transaction.b("class_BookShelfIndexData");
            table.a(RealmFieldType.INTEGER, "id", false);
            // A LIST column needs its target table to exist, so the BookShelfData table is created
            // on demand. The second identical check finds the table already present and skips the
            // call.
            if (!transaction.a("class_BookShelfData")) {
                BookShelfDataRealmProxy.initTable(transaction);
            }
            table.a(RealmFieldType.LIST, "allBookList", transaction.b("class_BookShelfData"));
            if (!transaction.a("class_BookShelfData")) {
                BookShelfDataRealmProxy.initTable(transaction);
            }
            table.a(RealmFieldType.LIST, "allSeriesList", transaction.b("class_BookShelfData"));
            // The id column is set up here in the two ways that validateTable later requires, as
            // primary key and as indexed, after all three columns exist.
            table.i(table.a("id"));
            table.b("id");
            return table;
        }
        return transaction.b("class_BookShelfIndexData");
    }

    /**
     * Rejects a stored schema that differs from this class by throwing
     * RealmMigrationNeededException at the first mismatch. The checks run in a fixed order: table
     * present, field count, then each field's name, type, nullability, key and index, and link
     * target.
     */
    public static BookShelfIndexDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_BookShelfIndexData")) {
            throw new RealmMigrationNeededException(transaction.c.a,
                                                    "The BookShelfIndexData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_BookShelfIndexData");
        // The count must be exactly 3, so an extra column also fails, even when all three expected
        // fields are present.
        if (table.c() != 3) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 3 but was " + table.c());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Maps each column name to its type so that the field checks below do not depend on column
        // order.
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // Built before the field checks, because the nullability and link-target checks need the
        // resolved indices.
        final BookShelfIndexDataColumnInfo columnInfo = new BookShelfIndexDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'id' in existing Realm file.");
        }
        // A nullable id column is rejected, because a primitive int getter cannot represent null.
        if (table.a(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (table.e() != table.a("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.j(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("allBookList")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'allBookList'");
        }
        if (columnTypes.get("allBookList") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'BookShelfData' for field 'allBookList'");
        }
        if (!transaction.a("class_BookShelfData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing class 'class_BookShelfData' for field 'allBookList'");
        }
        Table table_1 = transaction.b("class_BookShelfData");
        // The list must link to the table named class_BookShelfData; a list that points at any
        // other table fails here.
        if (!table.f(columnInfo.allBookListIndex).a(table_1)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid RealmList type for field 'allBookList': '" + table.f(columnInfo.allBookListIndex).k() + "' expected - was '" + table_1.k() + "'");
        }
        if (!columnTypes.containsKey("allSeriesList")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'allSeriesList'");
        }
        if (columnTypes.get("allSeriesList") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'BookShelfData' for field 'allSeriesList'");
        }
        if (!transaction.a("class_BookShelfData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing class 'class_BookShelfData' for field 'allSeriesList'");
        }
        Table table_2 = transaction.b("class_BookShelfData");
        if (!table.f(columnInfo.allSeriesListIndex).a(table_2)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid RealmList type for field 'allSeriesList': '" + table.f(columnInfo.allSeriesListIndex).k() + "' expected - was '" + table_2.k() + "'");
        }
        return columnInfo;
    }

    @SuppressWarnings("cast")
    public static BookShelfIndexData copyOrUpdate(Realm realm, BookShelfIndexData object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object whose b already reports the same e() as this realm is returned as is, with no
        // copy made.
        if (object.b != null && object.b.e().equals(realm.e())) {
            return object;
        }
        BookShelfIndexData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.c(BookShelfIndexData.class);
            long pkColumnIndex = table.e();
            // Looks up the row by primary key. For example, if the source object has id 5 and a
            // row with id 5 exists, that row is wrapped and overwritten; a result of -1 means no
            // row has that key.
            long rowIndex = table.a(pkColumnIndex, object.getId());
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                realmObject = new BookShelfIndexDataRealmProxy(realm.g.a(BookShelfIndexData.class));
                realmObject.b = realm;
                realmObject.a = table.g(rowIndex);
                // The proxy is cached before its lists are copied, so a child that links back to
                // this object reuses the proxy instead of recursing again.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        if (canUpdate) {
            // A row with this primary key exists: replace its lists
            RealmList<BookShelfData> allBookListList = ((BookShelfIndexData) object).getAllBookList();
            RealmList<BookShelfData> allBookListRealmList = ((BookShelfIndexData) realmObject).getAllBookList();
            allBookListRealmList.clear();
            if (allBookListList != null) {
                for (int i = 0; i < allBookListList.size(); i++) {
                    BookShelfData allBookListItem = allBookListList.a(i);
                    BookShelfData cacheallBookList = (BookShelfData) cache.get(allBookListItem);
                    if (cacheallBookList != null) {
                        allBookListRealmList.a(cacheallBookList);
                    } else {
                        // On this path, children are always copied with update set to true,
                        // whatever flag the caller passed in.
                        allBookListRealmList.a(BookShelfDataRealmProxy.copyOrUpdate(realm, allBookListList.a(i), true, cache));
                    }
                }
            }

            RealmList<BookShelfData> allSeriesListList = ((BookShelfIndexData) object).getAllSeriesList();
            RealmList<BookShelfData> allSeriesListRealmList = ((BookShelfIndexData) realmObject).getAllSeriesList();
            allSeriesListRealmList.clear();
            if (allSeriesListList != null) {
                for (int i = 0; i < allSeriesListList.size(); i++) {
                    BookShelfData allSeriesListItem = allSeriesListList.a(i);
                    BookShelfData cacheallSeriesList = (BookShelfData) cache.get(allSeriesListItem);
                    if (cacheallSeriesList != null) {
                        allSeriesListRealmList.a(cacheallSeriesList);
                    } else {
                        allSeriesListRealmList.a(BookShelfDataRealmProxy.copyOrUpdate(realm, allSeriesListList.a(i), true, cache));
                    }
                }
            }
            return realmObject;
        }

        // No existing row: create a new managed object and copy the values over
        BookShelfIndexData newRealmObject = realm.a(BookShelfIndexData.class, object.getId());
        cache.put(object, (RealmObjectProxy) newRealmObject);
        ((BookShelfIndexData) newRealmObject).setId(((BookShelfIndexData) object).getId());

        RealmList<BookShelfData> allBookListList = ((BookShelfIndexData) object).getAllBookList();
        if (allBookListList != null) {
            RealmList<BookShelfData> allBookListRealmList = ((BookShelfIndexData) newRealmObject).getAllBookList();
            for (int i = 0; i < allBookListList.size(); i++) {
                BookShelfData allBookListItem = allBookListList.a(i);
                BookShelfData cacheallBookList = (BookShelfData) cache.get(allBookListItem);
                if (cacheallBookList != null) {
                    allBookListRealmList.a(cacheallBookList);
                } else {
                    // On this path, children inherit the caller's update flag, unlike on the
                    // update path above.
                    allBookListRealmList.a(BookShelfDataRealmProxy.copyOrUpdate(realm, allBookListList.a(i), update, cache));
                }
            }
        }

        RealmList<BookShelfData> allSeriesListList = ((BookShelfIndexData) object).getAllSeriesList();
        if (allSeriesListList != null) {
            RealmList<BookShelfData> allSeriesListRealmList = ((BookShelfIndexData) newRealmObject).getAllSeriesList();
            for (int i = 0; i < allSeriesListList.size(); i++) {
                BookShelfData allSeriesListItem = allSeriesListList.a(i);
                BookShelfData cacheallSeriesList = (BookShelfData) cache.get(allSeriesListItem);
                if (cacheallSeriesList != null) {
                    allSeriesListRealmList.a(cacheallSeriesList);
                } else {
                    allSeriesListRealmList.a(BookShelfDataRealmProxy.copyOrUpdate(realm, allSeriesListList.a(i), update, cache));
                }
            }
        }
        return newRealmObject;
    }

    // Detached copy starting at depth 0
    public static BookShelfIndexData createDetachedCopy(BookShelfIndexData realmObject, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (maxDepth < 0 || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        BookShelfIndexData unmanagedObject;
        if (cachedObject != null) {
            // A cached copy recorded at depth 0 or shallower is already complete and is returned
            // unchanged. A cached copy recorded deeper is refilled and moved to depth 0.
            if (cachedObject.a <= 0) {
                return (BookShelfIndexData) cachedObject.b;
            }
            unmanagedObject = (BookShelfIndexData) cachedObject.b;
            cachedObject.a = 0;
        } else {
            unmanagedObject = new BookShelfIndexData();
            cache.put(realmObject, new CacheData<RealmObject>(0, unmanagedObject));
        }
        ((BookShelfIndexData) unmanagedObject).setId(((BookShelfIndexData) realmObject).getId());
        // At depth limit 0, both lists are set to null rather than to empty lists.
        if (maxDepth == 0) {
            ((BookShelfIndexData) unmanagedObject).setAllBookList(null);
        } else {
            RealmList<BookShelfData> allBookList = ((BookShelfIndexData) realmObject).getAllBookList();
            RealmList<BookShelfData> allBookListUnmanagedCopy = new RealmList<BookShelfData>();
            ((BookShelfIndexData) unmanagedObject).setAllBookList(allBookListUnmanagedCopy);
            int size = allBookList.size();
            for (int i = 0; i < size; i++) {
                // Each child is copied at depth 1 through the same cache, so a BookShelfData that
                // appears in both lists maps to one unmanaged instance.
                BookShelfData item = BookShelfDataRealmProxy.createDetachedCopy(allBookList.a(i), 1, maxDepth, cache);
                allBookListUnmanagedCopy.a(item);
            }
        }
        if (maxDepth == 0) {
            ((BookShelfIndexData) unmanagedObject).setAllSeriesList(null);
        } else {
            RealmList<BookShelfData> allSeriesList = ((BookShelfIndexData) realmObject).getAllSeriesList();
            RealmList<BookShelfData> allSeriesListUnmanagedCopy = new RealmList<BookShelfData>();
            ((BookShelfIndexData) unmanagedObject).setAllSeriesList(allSeriesListUnmanagedCopy);
            int size = allSeriesList.size();
            for (int i = 0; i < size; i++) {
                BookShelfData item = BookShelfDataRealmProxy.createDetachedCopy(allSeriesList.a(i), 1, maxDepth, cache);
                allSeriesListUnmanagedCopy.a(item);
            }
        }
        return unmanagedObject;
    }

    @Override
    @SuppressWarnings("cast")
    public String toString() {
        // An object whose I() check fails yields a fixed string and skips every accessor.
        if (!I()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("BookShelfIndexData = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{allBookList:");
        // Lists appear only as their size. For example, an object with id 5, two books and no
        // series prints "BookShelfIndexData =
        // [{id:5},{allBookList:RealmList<BookShelfData>[2]},{allSeriesList:RealmList<BookShelfData>[0]}]".
        stringBuilder.append("RealmList<BookShelfData>[").append(getAllBookList().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{allSeriesList:");
        stringBuilder.append("RealmList<BookShelfData>[").append(getAllSeriesList().size()).append("]");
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
        // Folds the 64-bit row index into 32 bits by XORing its upper half into its lower half
        // before the int cast.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BookShelfIndexDataRealmProxy aBookShelfIndexData = (BookShelfIndexDataRealmProxy)o;

        String realmName = b.e();
        String otherRealmName = aBookShelfIndexData.b.e();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = a.b().k();
        String otherTableName = aBookShelfIndexData.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (a.c() != aBookShelfIndexData.a.c()) return false;

        return true;
    }

    public static String getTableName() {
        return "class_BookShelfIndexData";
    }

}
