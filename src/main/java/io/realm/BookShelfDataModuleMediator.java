/*
 * Routes Realm schema and object operations for the BookShelfData and BookShelfIndexData models to
 * their proxy classes. Each method tests the given class against the two models in turn and calls
 * the matching proxy's static method or constructor; any other class ends in the exception c(...)
 * returns. Methods that take a class pass it to b(...) first.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;

@RealmModule
class BookShelfDataModuleMediator extends RealmProxyMediator
{
  /**
   * The two model classes, unmodifiable, returned as they are by a().
   */
  private static final Set<Class<? extends RealmObject>> modelClasses;

  static
  {
    HashSet localHashSet = new HashSet();
    localHashSet.add(BookShelfData.class);
    localHashSet.add(BookShelfIndexData.class);
    modelClasses = Collections.unmodifiableSet(localHashSet);
  }

  @Override
  public final <E extends RealmObject> E a(Realm paramRealm, E paramE, boolean paramBoolean, Map<RealmObject, RealmObjectProxy> paramMap)
  {
    Class localClass;
    // A proxy instance is routed by its superclass, so proxies and plain model objects reach the
    // same copyOrUpdate.
    if ((paramE instanceof RealmObjectProxy))
      localClass = paramE.getClass().getSuperclass();
    else
      localClass = paramE.getClass();
    if (localClass.equals(BookShelfData.class))
      return (E)localClass.cast(BookShelfDataRealmProxy.copyOrUpdate(paramRealm, (BookShelfData)paramE, paramBoolean, paramMap));
    if (localClass.equals(BookShelfIndexData.class))
      return (E)localClass.cast(BookShelfIndexDataRealmProxy.copyOrUpdate(paramRealm, (BookShelfIndexData)paramE, paramBoolean, paramMap));
    throw c(localClass);
  }

  @Override
  public final <E extends RealmObject> E a(E paramE, int paramInt, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> paramMap)
  {
    // Always takes the superclass, so it routes proxy instances only.
    Class localClass = paramE.getClass().getSuperclass();
    if (localClass.equals(BookShelfData.class))
      return (E)localClass.cast(BookShelfDataRealmProxy.createDetachedCopy((BookShelfData)paramE, 0, paramInt, paramMap));
    if (localClass.equals(BookShelfIndexData.class))
      return (E)localClass.cast(BookShelfIndexDataRealmProxy.createDetachedCopy((BookShelfIndexData)paramE, paramInt, paramMap));
    throw c(localClass);
  }

  @Override
  public final Table a(Class<? extends RealmObject> paramClass, ImplicitTransaction paramImplicitTransaction)
  {
    b(paramClass);
    if (paramClass.equals(BookShelfData.class))
      return BookShelfDataRealmProxy.initTable(paramImplicitTransaction);
    if (paramClass.equals(BookShelfIndexData.class))
      return BookShelfIndexDataRealmProxy.createTable(paramImplicitTransaction);
    throw c(paramClass);
  }

  @Override
  public final <E extends RealmObject> E a(Class<E> paramClass, ColumnInfo paramColumnInfo)
  {
    b(paramClass);
    if (paramClass.equals(BookShelfData.class))
      return paramClass.cast(new BookShelfDataRealmProxy(paramColumnInfo));
    if (paramClass.equals(BookShelfIndexData.class))
      return paramClass.cast(new BookShelfIndexDataRealmProxy(paramColumnInfo));
    throw c(paramClass);
  }

  @Override
  public final Set<Class<? extends RealmObject>> a()
  {
    return modelClasses;
  }

  @Override
  public final ColumnInfo b(Class<? extends RealmObject> paramClass, ImplicitTransaction paramImplicitTransaction)
  {
    b(paramClass);
    if (paramClass.equals(BookShelfData.class))
      return BookShelfDataRealmProxy.validateTable(paramImplicitTransaction);
    if (paramClass.equals(BookShelfIndexData.class))
      return BookShelfIndexDataRealmProxy.validateTable(paramImplicitTransaction);
    throw c(paramClass);
  }

  @Override
  public final String a(Class<? extends RealmObject> paramClass)
  {
    b(paramClass);
    if (paramClass.equals(BookShelfData.class))
      return BookShelfDataRealmProxy.getTableName();
    if (paramClass.equals(BookShelfIndexData.class))
      return BookShelfIndexDataRealmProxy.getTableName();
    throw c(paramClass);
  }
}
