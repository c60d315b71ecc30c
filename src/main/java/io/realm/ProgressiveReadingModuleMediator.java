/*
 * Routes each schema operation for three reading-data models to the matching proxy class, testing
 * the class against PeriodicReadingData, WebtoonReadingData and IndiesReadingData in that order.
 * Table creation, validation, naming and proxy construction each call b on the class first. Every
 * dispatcher except a() throws the result of c for a class outside the three. The copy dispatchers
 * pass the caller's map through unchanged, so all proxies made during one copy share it.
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

import jp.quatenex.linemanga.android.realm.object.IndiesReadingData;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;
import jp.quatenex.linemanga.android.realm.object.WebtoonReadingData;

@RealmModule
class ProgressiveReadingModuleMediator extends RealmProxyMediator {
    /**
     * Filled once when the class loads and wrapped unmodifiable; a() returns this same set on
     * every call.
     */
    private static final Set<Class<? extends RealmObject>> modelClasses;

    static {
        Set<Class<? extends RealmObject>> classes = new HashSet<>();
        classes.add(PeriodicReadingData.class);
        classes.add(WebtoonReadingData.class);
        classes.add(IndiesReadingData.class);
        modelClasses = Collections.unmodifiableSet(classes);
    }

    @Override
    public final Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(PeriodicReadingData.class)) {
            return PeriodicReadingDataRealmProxy.createTable(transaction);
        }
        if (clazz.equals(WebtoonReadingData.class)) {
            return WebtoonReadingDataRealmProxy.createTable(transaction);
        }
        if (clazz.equals(IndiesReadingData.class)) {
            return IndiesReadingDataRealmProxy.createTable(transaction);
        }
        // Reached only when clazz is none of the three models; the same holds for each closing
        // throw below.
        throw c(clazz);
    }

    @Override
    public final ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(PeriodicReadingData.class)) {
            return PeriodicReadingDataRealmProxy.validateTable(transaction);
        }
        if (clazz.equals(WebtoonReadingData.class)) {
            return WebtoonReadingDataRealmProxy.validateTable(transaction);
        }
        if (clazz.equals(IndiesReadingData.class)) {
            return IndiesReadingDataRealmProxy.validateTable(transaction);
        }
        throw c(clazz);
    }

    @Override
    public final String a(Class<? extends RealmObject> clazz) {
        b(clazz);
        if (clazz.equals(PeriodicReadingData.class)) {
            return PeriodicReadingDataRealmProxy.getTableName();
        }
        if (clazz.equals(WebtoonReadingData.class)) {
            return WebtoonReadingDataRealmProxy.getTableName();
        }
        if (clazz.equals(IndiesReadingData.class)) {
            return IndiesReadingDataRealmProxy.getTableName();
        }
        throw c(clazz);
    }

    /**
     * The column info passed in is cast by the proxy constructor to that model's own ColumnInfo
     * subclass, so it has to come from the same model's validateTable.
     */
    @Override
    public final <E extends RealmObject> E a(Class<E> aClass, ColumnInfo columnSchema) {
        b(aClass);
        if (aClass.equals(PeriodicReadingData.class)) {
            return (E) aClass.cast(new PeriodicReadingDataRealmProxy(columnSchema));
        }
        if (aClass.equals(WebtoonReadingData.class)) {
            return (E) aClass.cast(new WebtoonReadingDataRealmProxy(columnSchema));
        }
        if (aClass.equals(IndiesReadingData.class)) {
            return (E) aClass.cast(new IndiesReadingDataRealmProxy(columnSchema));
        }
        throw c(aClass);
    }

    @Override
    public final Set<Class<? extends RealmObject>> a() {
        return modelClasses;
    }

    /**
     * A proxy class extends its model, so a proxy's superclass is used to find the model while a
     * plain instance is matched by its own class. copyOrUpdate then decides whether to reuse an
     * existing row or create a new one.
     */
    @Override
    public final <E extends RealmObject> E a(Realm realm, E realmObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Proxies are resolved to the model class they extend.
        Class clazz;
        if (realmObject instanceof RealmObjectProxy) {
            clazz = realmObject.getClass().getSuperclass();
        } else {
            clazz = realmObject.getClass();
        }
        if (clazz.equals(PeriodicReadingData.class)) {
            return (E) clazz.cast(PeriodicReadingDataRealmProxy.copyOrUpdate(realm, (PeriodicReadingData) realmObject, update, cache));
        }
        if (clazz.equals(WebtoonReadingData.class)) {
            return (E) clazz.cast(WebtoonReadingDataRealmProxy.copyOrUpdate(realm, (WebtoonReadingData) realmObject, update, cache));
        }
        if (clazz.equals(IndiesReadingData.class)) {
            return (E) clazz.cast(IndiesReadingDataRealmProxy.copyOrUpdate(realm, (IndiesReadingData) realmObject, update, cache));
        }
        throw c(clazz);
    }

    /**
     * Takes the superclass without the instanceof test used above, so the match succeeds for a
     * proxy whose parent is one of the three models; i becomes createDetachedCopy's maxDepth.
     */
    @Override
    public final <E extends RealmObject> E a(E e, int i, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> map) {
        Class clazz = e.getClass().getSuperclass();
        if (clazz.equals(PeriodicReadingData.class)) {
            return (E) clazz.cast(PeriodicReadingDataRealmProxy.createDetachedCopy((PeriodicReadingData) e, i, map));
        }
        if (clazz.equals(WebtoonReadingData.class)) {
            return (E) clazz.cast(WebtoonReadingDataRealmProxy.createDetachedCopy((WebtoonReadingData) e, i, map));
        }
        if (clazz.equals(IndiesReadingData.class)) {
            return (E) clazz.cast(IndiesReadingDataRealmProxy.createDetachedCopy((IndiesReadingData) e, i, map));
        }
        throw c(clazz);
    }
}
