/*
 * Dispatches the schema and copy operations for the single model class EpubDRM to
 * EpubDRMRealmProxy. Every override compares the class with EpubDRM.class and throws c(clazz)
 * otherwise; the overrides that take a Class call b(clazz) first.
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

import jp.quatenex.linemanga.android.epub.EpubDRM;

@RealmModule
class EpubDRMModuleMediator extends RealmProxyMediator {

    /**
     * Unmodifiable one-element set returned by a().
     */
    private static final Set<Class<? extends RealmObject>> modelClasses;
    static {
        Set<Class<? extends RealmObject>> modelClassesSet = new HashSet<Class<? extends RealmObject>>();
        modelClassesSet.add(EpubDRM.class);
        modelClasses = Collections.unmodifiableSet(modelClassesSet);
    }

    @Override
    public final Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(EpubDRM.class)) {
            return EpubDRMRealmProxy.createTable(transaction);
        }
        throw c(clazz);
    }

    /**
     * Returns the EpubDRMColumnInfo that the EpubDRMRealmProxy constructor casts.
     */
    @Override
    public final ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(EpubDRM.class)) {
            return EpubDRMRealmProxy.validateTable(transaction);
        }
        throw c(clazz);
    }

    @Override
    public final String a(Class<? extends RealmObject> clazz) {
        b(clazz);
        if (clazz.equals(EpubDRM.class)) {
            return EpubDRMRealmProxy.getTableName();
        }
        throw c(clazz);
    }

    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmObject> E a(Class<E> clazz, ColumnInfo columnInfo) {
        b(clazz);
        if (clazz.equals(EpubDRM.class)) {
            return clazz.cast(new EpubDRMRealmProxy(columnInfo));
        }
        throw c(clazz);
    }

    @Override
    public final Set<Class<? extends RealmObject>> a() {
        return modelClasses;
    }

    /**
     * Unlike the CheckedRecommend mediator, this passes update on, because EpubDRM has the primary
     * key id that copyOrUpdate can match existing rows on.
     */
    @Override
    public final <E extends RealmObject> E a(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Class clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(EpubDRM.class)) {
            return (E) clazz.cast(EpubDRMRealmProxy.copyOrUpdate(realm, (EpubDRM) obj, update, cache));
        }
        throw c(clazz);
    }

    /**
     * Takes the superclass, so realmObject is expected to be an EpubDRMRealmProxy.
     */
    @Override
    public final <E extends RealmObject> E a(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(EpubDRM.class)) {
            return (E) clazz.cast(EpubDRMRealmProxy.createDetachedCopy((EpubDRM) realmObject, maxDepth, cache));
        }
        throw c(clazz);
    }
}
