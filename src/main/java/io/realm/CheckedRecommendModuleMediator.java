/*
 * Dispatches the schema and copy operations for CheckedRecommendData and
 * CheckedRecommendHistoryData to their proxy classes. Each override picks the class with equals
 * checks and throws c(clazz) for any other class; the overrides that take a Class call b(clazz)
 * first. a() returns the fixed, unmodifiable set of the two classes.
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

import jp.quatenex.linemanga.android.realm.object.CheckedRecommendData;
import jp.quatenex.linemanga.android.realm.object.CheckedRecommendHistoryData;

@RealmModule
class CheckedRecommendModuleMediator extends RealmProxyMediator {

    /**
     * Built once in the static block and shared by every caller of a().
     */
    private static final Set<Class<? extends RealmObject>> modelClasses;
    static {
        Set<Class<? extends RealmObject>> modelClassesSet = new HashSet<Class<? extends RealmObject>>();
        modelClassesSet.add(CheckedRecommendData.class);
        modelClassesSet.add(CheckedRecommendHistoryData.class);
        modelClasses = Collections.unmodifiableSet(modelClassesSet);
    }

    /**
     * Delegates table creation. CheckedRecommendHistoryDataRealmProxy.createTable also creates the
     * CheckedRecommendData table when it is missing.
     */
    @Override
    public final Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(CheckedRecommendData.class)) {
            return CheckedRecommendDataRealmProxy.createTable(transaction);
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return CheckedRecommendHistoryDataRealmProxy.createTable(transaction);
        }
        throw c(clazz);
    }

    /**
     * Returns the class-specific ColumnInfo that the matching proxy constructor casts. Passing
     * info for the wrong model would make that cast fail.
     */
    @Override
    public final ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(CheckedRecommendData.class)) {
            return CheckedRecommendDataRealmProxy.validateTable(transaction);
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return CheckedRecommendHistoryDataRealmProxy.validateTable(transaction);
        }
        throw c(clazz);
    }

    @Override
    public final String a(Class<? extends RealmObject> clazz) {
        b(clazz);
        if (clazz.equals(CheckedRecommendData.class)) {
            return CheckedRecommendDataRealmProxy.getTableName();
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return CheckedRecommendHistoryDataRealmProxy.getTableName();
        }
        throw c(clazz);
    }

    /**
     * The new proxy receives only the column info; it is not bound to any row here.
     */
    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmObject> E a(Class<E> clazz, ColumnInfo columnInfo) {
        b(clazz);
        if (clazz.equals(CheckedRecommendData.class)) {
            return clazz.cast(new CheckedRecommendDataRealmProxy(columnInfo));
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return clazz.cast(new CheckedRecommendHistoryDataRealmProxy(columnInfo));
        }
        throw c(clazz);
    }

    @Override
    public final Set<Class<? extends RealmObject>> a() {
        return modelClasses;
    }

    /**
     * A proxy instance subclasses its model, so its superclass gives the model class, while a
     * plain object uses its own class. The update flag is not passed on, since neither
     * copyOrUpdate shown here takes one.
     */
    @Override
    public final <E extends RealmObject> E a(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Class clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(CheckedRecommendData.class)) {
            return (E) clazz.cast(CheckedRecommendDataRealmProxy.copyOrUpdate(realm, (CheckedRecommendData) obj, cache));
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return (E) clazz.cast(CheckedRecommendHistoryDataRealmProxy.copyOrUpdate(realm, (CheckedRecommendHistoryData) obj, cache));
        }
        throw c(clazz);
    }

    /**
     * Only the superclass is used, so realmObject is expected to be a proxy instance.
     * CheckedRecommendData is given a starting depth of 0 explicitly, while the history proxy's
     * method takes no depth argument and always starts at 0.
     */
    @Override
    public final <E extends RealmObject> E a(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(CheckedRecommendData.class)) {
            return (E) clazz.cast(CheckedRecommendDataRealmProxy.createDetachedCopy((CheckedRecommendData) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(CheckedRecommendHistoryData.class)) {
            return (E) clazz.cast(CheckedRecommendHistoryDataRealmProxy.createDetachedCopy((CheckedRecommendHistoryData) realmObject, maxDepth, cache));
        }
        throw c(clazz);
    }
}
