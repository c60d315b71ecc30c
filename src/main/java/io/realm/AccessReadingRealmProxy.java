/*
 * Maps the AccessReading model onto a table named class_AccessReading with three columns: bookId
 * (string), bookmarkIndexes (binary) and lastReadingUrl (string). Static methods create or check
 * that table, copy objects into a Realm and build detached plain copies. Each instance wraps row a
 * of realm b and routes getLabel, getBytes and getNote and their setters to the bookId,
 * bookmarkIndexes and lastReadingUrl columns. Column numbers come from the AccessReadingColumnInfo
 * that validateTable builds and the constructor receives.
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

import jp.quatenex.linemanga.android.realm.object.AccessReading;

public class AccessReadingRealmProxy extends AccessReading
  implements RealmObjectProxy
{
  /**
   * The three column names in schema order, filled by the static block at the end of the class.
   */
  private static final List<String> fieldNames;
  /**
   * Column numbers resolved by name for this table; every accessor takes its column from here
   * rather than assuming a position.
   */
  private final AccessReadingColumnInfo columnInfo;

  AccessReadingRealmProxy(ColumnInfo paramColumnInfo)
  {
    // A ColumnInfo of any other subclass fails here with ClassCastException.
    this.columnInfo = ((AccessReadingColumnInfo)paramColumnInfo);
  }

  /**
   * Adds the columns only when the table is absent; an existing table is returned as it stands,
   * and its layout is left for validateTable to check.
   */
  public static Table createTable(ImplicitTransaction paramImplicitTransaction)
  {
    if (!paramImplicitTransaction.a("class_AccessReading"))
    {
      Table localTable = paramImplicitTransaction.b("class_AccessReading");
      // The third argument is false only for bookId, matching validateTable, which rejects bookId
      // when a(column) is true and the other two columns when it is false.
      localTable.a(RealmFieldType.STRING, "bookId", false);
      localTable.a(RealmFieldType.BINARY, "bookmarkIndexes", true);
      localTable.a(RealmFieldType.STRING, "lastReadingUrl", true);
      // bookId is indexed and used as the primary key
      localTable.i(localTable.a("bookId"));
      localTable.b("bookId");
      return localTable;
    }
    return paramImplicitTransaction.b("class_AccessReading");
  }

  /**
   * With paramBoolean true, looks for a row whose key equals getLabel() and, if one exists, wraps
   * it in a new proxy and overwrites its other two fields. Otherwise, or with paramBoolean false,
   * creates a row through paramRealm.a and copies all three fields. paramMap records source to
   * result before any field is copied.
   */
  public static AccessReading copyOrUpdate(Realm paramRealm, AccessReading paramAccessReading, boolean paramBoolean, Map<RealmObject, RealmObjectProxy> paramMap)
  {
    // The object comes back unchanged when it is already tied to a realm whose e() equals this
    // realm's e().
    if ((paramAccessReading.b != null) && (paramAccessReading.b.e().equals(paramRealm.e())))
      return paramAccessReading;
    AccessReading localAccessReading = null;
    if (paramBoolean)
    {
      Table localTable = paramRealm.c(AccessReading.class);
      long l1 = localTable.e();
      // A null key is rejected here only on the update path.
      if (paramAccessReading.getLabel() == null)
        throw new IllegalArgumentException("Primary key value must not be null.");
      long l2 = localTable.a(l1, paramAccessReading.getLabel());
      // -1 means no row holds the key; clearing paramBoolean sends control to the creation branch
      // below.
      if (l2 != -1L)
      {
        localAccessReading = new AccessReadingRealmProxy(paramRealm.g.a(AccessReading.class));
        localAccessReading.b = paramRealm;
        localAccessReading.a = localTable.g(l2);
        paramMap.put(paramAccessReading, (RealmObjectProxy)localAccessReading);
      }
      else
      {
        paramBoolean = false;
      }
    }
    if (paramBoolean)
    {
      // The key is not rewritten because the matched row already holds it.
      localAccessReading.setBytes(paramAccessReading.getBytes());
      localAccessReading.setNote(paramAccessReading.getNote());
      return localAccessReading;
    }
    AccessReading localAccessReading2 = paramRealm.a(AccessReading.class, paramAccessReading.getLabel());
    paramMap.put(paramAccessReading, (RealmObjectProxy)localAccessReading2);
    localAccessReading2.setLabel(paramAccessReading.getLabel());
    localAccessReading2.setBytes(paramAccessReading.getBytes());
    localAccessReading2.setNote(paramAccessReading.getNote());
    return localAccessReading2;
  }

  /**
   * Returns null for a negative paramInt or a null source; paramInt is tested only for its sign,
   * since the model has no links to follow. paramMap is keyed by source object, so repeated calls
   * share one copy. Example: the first call stores CacheData(0, copy), and a later call for the
   * same source sees a of 0 and returns that copy without reading fields again. An entry with a
   * above 0 is reused, set to 0 and refilled.
   */
  public static AccessReading createDetachedCopy(AccessReading paramAccessReading, int paramInt, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> paramMap)
  {
    if ((paramInt < 0) || (paramAccessReading == null))
      return null;
    AccessReading localAccessReading;
    RealmObjectProxy.CacheData localCacheData = (RealmObjectProxy.CacheData)paramMap.get(paramAccessReading);
    if (localCacheData != null)
    {
      if (localCacheData.a > 0)
      {
        localAccessReading = (AccessReading)localCacheData.b;
        localCacheData.a = 0;
      }
      else
      {
        return (AccessReading)localCacheData.b;
      }
    }
    else
    {
      localAccessReading = new AccessReading();
      paramMap.put(paramAccessReading, new RealmObjectProxy.CacheData(0, localAccessReading));
    }
    localAccessReading.setLabel(paramAccessReading.getLabel());
    localAccessReading.setBytes(paramAccessReading.getBytes());
    localAccessReading.setNote(paramAccessReading.getNote());
    return localAccessReading;
  }

  public static String getTableName()
  {
    return "class_AccessReading";
  }

  /**
   * Runs its checks in order and throws RealmMigrationNeededException, carrying c.a, at the first
   * mismatch.
   */
  public static AccessReadingColumnInfo validateTable(ImplicitTransaction paramImplicitTransaction)
  {
    if (!paramImplicitTransaction.a("class_AccessReading"))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "The AccessReading class is missing from the schema for this Realm.");
    Table localTable = paramImplicitTransaction.b("class_AccessReading");
    // An extra column fails here even when the three expected ones are present.
    if (localTable.c() != 3L)
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Field count does not match - expected 3 but was " + localTable.c());
    HashMap localHashMap = new HashMap();
    long l = 0L;
    while (l < 3L)
    {
      // Keys are column names and values their RealmFieldType, as the checks below compare them.
      localHashMap.put(localTable.b(l), localTable.c(l));
      l += 1L;
    }
    // Built before the name checks, so its constructor resolves columns that may still turn out
    // missing or mistyped.
    AccessReadingColumnInfo localAccessReadingColumnInfo = new AccessReadingColumnInfo(paramImplicitTransaction.c.a, localTable);
    if (!localHashMap.containsKey("bookId"))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Missing field 'bookId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
    if (localHashMap.get("bookId") != RealmFieldType.STRING)
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Invalid type 'String' for field 'bookId' in existing Realm file.");
    // bookId must not report a(column) as true, e() must equal its column, and j(column) must hold
    // for it.
    if (localTable.a(localAccessReadingColumnInfo.bookIdIndex))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Field 'bookId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'bookId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
    if (localTable.e() != localTable.a("bookId"))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Primary key not defined for field 'bookId' in existing Realm file. Add @PrimaryKey.");
    if (!localTable.j(localTable.a("bookId")))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Index not defined for field 'bookId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
    if (!localHashMap.containsKey("bookmarkIndexes"))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Missing field 'bookmarkIndexes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
    if (localHashMap.get("bookmarkIndexes") != RealmFieldType.BINARY)
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Invalid type 'byte[]' for field 'bookmarkIndexes' in existing Realm file.");
    // Unlike bookId, bookmarkIndexes and lastReadingUrl must report a(column) as true.
    if (!localTable.a(localAccessReadingColumnInfo.bookmarkIndexesIndex))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Field 'bookmarkIndexes' is required. Either set @Required to field 'bookmarkIndexes' or migrate using io.realm.internal.Table.convertColumnToNullable().");
    if (!localHashMap.containsKey("lastReadingUrl"))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Missing field 'lastReadingUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
    if (localHashMap.get("lastReadingUrl") != RealmFieldType.STRING)
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Invalid type 'String' for field 'lastReadingUrl' in existing Realm file.");
    if (!localTable.a(localAccessReadingColumnInfo.lastReadingUrlIndex))
      throw new RealmMigrationNeededException(paramImplicitTransaction.c.a, "Field 'lastReadingUrl' is required. Either set @Required to field 'lastReadingUrl' or migrate using io.realm.internal.Table.convertColumnToNullable().");
    return localAccessReadingColumnInfo;
  }

  @Override
  public boolean equals(Object paramObject)
  {
    if (this == paramObject)
      return true;
    if ((paramObject == null) || (getClass() != paramObject.getClass()))
      return false;
    AccessReadingRealmProxy localAccessReadingRealmProxy = (AccessReadingRealmProxy)paramObject;
    String str1 = this.b.e();
    String str2 = localAccessReadingRealmProxy.b.e();
    if (str1 != null ? !str1.equals(str2) : str2 != null)
      return false;
    String str3 = this.a.b().k();
    String str4 = localAccessReadingRealmProxy.a.b().k();
    if (str3 != null ? !str3.equals(str4) : str4 != null)
      return false;
    return this.a.c() == localAccessReadingRealmProxy.a.c();
  }

  @Override
  public final byte[] getBytes()
  {
    // Each accessor calls d() on realm b before touching row a.
    this.b.d();
    return (byte[])this.a.i(this.columnInfo.bookmarkIndexesIndex);
  }

  @Override
  public final String getLabel()
  {
    this.b.d();
    return this.a.h(this.columnInfo.bookIdIndex);
  }

  @Override
  public final String getNote()
  {
    this.b.d();
    return this.a.h(this.columnInfo.lastReadingUrlIndex);
  }

  @Override
  public int hashCode()
  {
    String str1 = this.b.e();
    String str2 = this.a.b().k();
    long l = this.a.c();
    int i;
    if (str1 != null)
      i = str1.hashCode();
    else
      i = 0;
    int j = 31 * (i + 527);
    int m;
    if (str2 != null)
      m = str2.hashCode();
    else
      m = 0;
    int k = 31 * (j + m);
    return k + (int)(l ^ l >>> 32);
  }

  @Override
  public final void setBytes(byte[] paramArrayOfByte)
  {
    this.b.d();
    // A null array clears the column through m(...) instead of storing null.
    if (paramArrayOfByte == null)
    {
      this.a.m(this.columnInfo.bookmarkIndexesIndex);
      return;
    }
    this.a.a(this.columnInfo.bookmarkIndexesIndex, paramArrayOfByte);
  }

  @Override
  public final void setLabel(String paramString)
  {
    this.b.d();
    // bookId rejects null before anything is written; the other two setters clear their column
    // instead.
    if (paramString == null)
      throw new IllegalArgumentException("Trying to set non-nullable field bookId to null.");
    this.a.a(this.columnInfo.bookIdIndex, paramString);
  }

  @Override
  public final void setNote(String paramString)
  {
    this.b.d();
    if (paramString == null)
    {
      this.a.m(this.columnInfo.lastReadingUrlIndex);
      return;
    }
    this.a.a(this.columnInfo.lastReadingUrlIndex, paramString);
  }

  @Override
  public String toString()
  {
    // Returns "Invalid object" when I() is false, before any column is read.
    if (!I())
      return "Invalid object";
    StringBuilder localStringBuilder = new StringBuilder("AccessReading = [");
    StringBuilder localStringBuilder2 = localStringBuilder.append("{bookId:");
    String str2 = getLabel();
    StringBuilder localStringBuilder3 = localStringBuilder2.append(str2).append("}").append(",");
    StringBuilder localStringBuilder4 = localStringBuilder3.append("{bookmarkIndexes:");
    Object localObject;
    if (getBytes() != null)
      localObject = getBytes();
    else
      localObject = "null";
    // The array is appended as an Object, so the text shows its identity form rather than its
    // bytes.
    StringBuilder localStringBuilder5 = localStringBuilder4.append(localObject).append("}").append(",");
    StringBuilder localStringBuilder6 = localStringBuilder5.append("{lastReadingUrl:");
    String str3;
    if (getNote() != null)
      str3 = getNote();
    else
      str3 = "null";
    return localStringBuilder6.append(str3).append("}").append("]").toString();
  }

  static
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("bookId");
    localArrayList.add("bookmarkIndexes");
    localArrayList.add("lastReadingUrl");
    fieldNames = Collections.unmodifiableList(localArrayList);
  }

  /**
   * Resolves each column number by name through a(path, table, class, field) and passes the
   * name-to-number map to a(map).
   */
  static final class AccessReadingColumnInfo extends ColumnInfo
  {
    public final long bookIdIndex;
    public final long bookmarkIndexesIndex;
    public final long lastReadingUrlIndex;

    AccessReadingColumnInfo(String paramString, Table paramTable)
    {
      HashMap localHashMap = new HashMap(3);
      this.bookIdIndex = a(paramString, paramTable, "AccessReading", "bookId");
      localHashMap.put("bookId", Long.valueOf(this.bookIdIndex));
      this.bookmarkIndexesIndex = a(paramString, paramTable, "AccessReading", "bookmarkIndexes");
      localHashMap.put("bookmarkIndexes", Long.valueOf(this.bookmarkIndexesIndex));
      this.lastReadingUrlIndex = a(paramString, paramTable, "AccessReading", "lastReadingUrl");
      localHashMap.put("lastReadingUrl", Long.valueOf(this.lastReadingUrlIndex));
      a(localHashMap);
    }
  }
}
