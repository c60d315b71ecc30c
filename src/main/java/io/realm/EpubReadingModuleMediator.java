/*
 * Routes Realm's per-class requests for the EpubReading model to the static helpers of
 * EpubReadingRealmProxy. The static set a holds exactly one class, EpubReading, and a() returns
 * it. Each per-class method first passes the class to b(clazz), then compares it with
 * EpubReading.class and delegates on a match. Any other class reaches throw c(clazz), so the
 * thrown value comes from c. The two copy methods take the class from the object itself rather
 * than from a parameter.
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

import jp.quatenex.linemanga.android.epub.EpubReading;

@RealmModule
class EpubReadingModuleMediator extends RealmProxyMediator {

    /**
     * Built once in the static block and wrapped by Collections.unmodifiableSet, so callers of a()
     * cannot add or remove classes.
     */
    private static final Set<Class<? extends RealmObject>> a;

    static {
        Set<Class<? extends RealmObject>> set = new HashSet<Class<? extends RealmObject>>();
        set.add(EpubReading.class);
        a = Collections.unmodifiableSet(set);
    }

    @Override
    public final Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(EpubReading.class)) {
            // Delegates to EpubReadingRealmProxy.a(ImplicitTransaction), which works on the table
            // named "class_EpubReading".
            return EpubReadingRealmProxy.a(transaction);
        }
        throw c(clazz);
    }

    @Override
    public final ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(EpubReading.class)) {
            // A mismatch in field count, column type, nullability, primary key or index makes the
            // proxy method throw RealmMigrationNeededException instead of returning.
            return EpubReadingRealmProxy.b(transaction);
        }
        throw c(clazz);
    }

    @Override
    public final String a(Class<? extends RealmObject> clazz) {
        b(clazz);
        if (clazz.equals(EpubReading.class)) {
            // The proxy returns the fixed string "class_EpubReading".
            return EpubReadingRealmProxy.e();
        }
        throw c(clazz);
    }

    @Override
    public final <E extends RealmObject> E a(Class<E> clazz, ColumnInfo columnInfo) {
        b(clazz);
        if (clazz.equals(EpubReading.class)) {
            // The proxy constructor casts columnInfo to EpubReadingColumnInfo, so column info
            // built for another class fails there with ClassCastException.
            return clazz.cast(new EpubReadingRealmProxy(columnInfo));
        }
        throw c(clazz);
    }

    @Override
    public final Set<Class<? extends RealmObject>> a() {
        return a;
    }

    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmObject> E a(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Managed objects are proxies, so the model class is their superclass
        Class clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(EpubReading.class)) {
            // update and cache are passed through unchanged; the proxy uses update to choose
            // between reusing a row found by bookId and creating a new object.
            return (E) clazz.cast(EpubReadingRealmProxy.a(realm, (EpubReading) obj, update, cache));
        }
        throw c(clazz);
    }

    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmObject> E a(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // There is no instanceof check here, so the argument is expected to be a proxy. A plain
        // EpubReading would give its own superclass, which does not match, and the call would
        // reach throw c(clazz).
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(EpubReading.class)) {
            return (E) clazz.cast(EpubReadingRealmProxy.a((EpubReading) realmObject, maxDepth, cache));
        }
        throw c(clazz);
    }
}
