/*
 * Routes schema and copy work for two model classes, HistoryItemData and HistoryData, to their
 * proxy classes. Each method compares a class against both models and calls the matching proxy's
 * static method. Any other class gets the exception built by c(clazz). The four methods that take
 * a class call b(clazz) first. The two copy methods take an object instead and work out its model
 * class from the object itself.
 */
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@io.realm.annotations.RealmModule
class HistoryModuleMediator extends RealmProxyMediator {

    /**
     * The set of models this mediator serves, built once when the class loads and returned by a().
     * Because it is unmodifiable, callers cannot add classes to it.
     */
    private static final Set<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmObject>> modelClasses = new HashSet<Class<? extends RealmObject>>();
        modelClasses.add(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class);
        modelClasses.add(jp.quatenex.linemanga.android.realm.object.HistoryData.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public final Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            return HistoryItemDataRealmProxy.createTable(transaction);
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            // HistoryData's proxy exposes initTable where HistoryItemData's uses createTable. Both
            // return the class's Table.
            return HistoryDataRealmProxy.initTable(transaction);
        } else {
            throw c(clazz);
        }
    }

    @Override
    public final ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            return HistoryItemDataRealmProxy.validateTable(transaction);
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            return HistoryDataRealmProxy.validateTable(transaction);
        } else {
            throw c(clazz);
        }
    }

    @Override
    public final String a(Class<? extends RealmObject> clazz) {
        b(clazz);

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            return HistoryItemDataRealmProxy.getTableName();
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            return HistoryDataRealmProxy.getTableName();
        } else {
            throw c(clazz);
        }
    }

    @Override
    public final <E extends RealmObject> E a(Class<E> clazz,
            ColumnInfo columnInfo) {
        b(clazz);

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            // The column info is passed through as is. Each proxy constructor casts it to its own
            // ColumnInfo subtype, so the info must belong to the same class.
            return clazz.cast(new HistoryItemDataRealmProxy(columnInfo));
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            return clazz.cast(new HistoryDataRealmProxy(columnInfo));
        } else {
            throw c(clazz);
        }
    }

    @Override
    public final Set<Class<? extends RealmObject>> a() {
        return MODEL_CLASSES;
    }

    @Override
    public final <E extends RealmObject> E a(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Proxies are subclasses of the model class, so look through them
        Class clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        // HistoryItemDataRealmProxy.copyOrUpdate takes no update flag, so update has no effect for
        // this class.
        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            return (E) clazz.cast(HistoryItemDataRealmProxy.copyOrUpdate(realm, (jp.quatenex.linemanga.android.realm.object.HistoryItemData) obj, cache));
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            // Only HistoryData receives the update flag and may overwrite an existing row.
            return (E) clazz.cast(HistoryDataRealmProxy.copyOrUpdate(realm, (jp.quatenex.linemanga.android.realm.object.HistoryData) obj, update, cache));
        } else {
            throw c(clazz);
        }
    }

    @Override
    public final <E extends RealmObject> E a(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // Takes the superclass unconditionally, unlike the copy method above, so realmObject is
        // expected to be a managed proxy instance.
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryItemData.class)) {
            // HistoryItemData starts the depth count at 0 explicitly. HistoryData's variant takes
            // only maxDepth.
            return (E) clazz.cast(HistoryItemDataRealmProxy.createDetachedCopy((jp.quatenex.linemanga.android.realm.object.HistoryItemData) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.HistoryData.class)) {
            return (E) clazz.cast(HistoryDataRealmProxy.createDetachedCopy((jp.quatenex.linemanga.android.realm.object.HistoryData) realmObject, maxDepth, cache));
        } else {
            throw c(clazz);
        }
    }
}
