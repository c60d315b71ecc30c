/*
 * Routes schema and object operations for the two model classes, AccessGeneralSetting and
 * AccessReading, to their proxy classes. Each method compares the given class against both and
 * calls the matching proxy's static method or constructor. Any other class ends in the exception
 * built by c(clazz), and MODEL_CLASSES lists exactly the classes these branches accept.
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

import jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting;
import jp.quatenex.linemanga.android.realm.object.AccessReading;

@RealmModule
class AccessReadingModuleMediator extends RealmProxyMediator {

    /**
     * Read-only set returned by a(); adding a model class means adding it here and adding a branch
     * to every method below.
     */
    private static final Set<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        final Set<Class<? extends RealmObject>> modelClasses = new HashSet<Class<? extends RealmObject>>();
        modelClasses.add(AccessGeneralSetting.class);
        modelClasses.add(AccessReading.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Table a(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        Class<? extends RealmObject> realmObjectClass = clazz;
        // b(clazz) runs before the dispatch in each class-taking method except the two copy
        // methods.
        b(clazz);

        if (realmObjectClass.equals(AccessGeneralSetting.class)) {
            // The AccessGeneralSetting proxy names this method initTable, while AccessReading's is
            // createTable; both return the table.
            return AccessGeneralSettingRealmProxy.initTable(transaction);
        } else if (realmObjectClass.equals(AccessReading.class)) {
            return AccessReadingRealmProxy.createTable(transaction);
        } else {
            throw c(clazz);
        }
    }

    @Override
    public ColumnInfo b(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        b(clazz);
        if (clazz.equals(AccessGeneralSetting.class)) {
            // For AccessGeneralSetting this returns the column indices, or throws
            // RealmMigrationNeededException when the stored table does not match.
            return AccessGeneralSettingRealmProxy.validateTable(transaction);
        } else if (clazz.equals(AccessReading.class)) {
            return AccessReadingRealmProxy.validateTable(transaction);
        } else {
            throw c(clazz);
        }
    }

    @Override
    public String a(Class<? extends RealmObject> clazz) {
        b(clazz);
        if (clazz.equals(AccessGeneralSetting.class)) {
            return AccessGeneralSettingRealmProxy.getTableName();
        } else if (clazz.equals(AccessReading.class)) {
            return AccessReadingRealmProxy.getTableName();
        } else {
            throw c(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E a(Class<E> clazz, ColumnInfo columnInfo) {
        b(clazz);
        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class)) {
            // The ColumnInfo must suit the chosen proxy, because its constructor casts it;
            // clazz.cast keeps the generic return type checked.
            return clazz.cast(new AccessGeneralSettingRealmProxy(columnInfo));
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.AccessReading.class)) {
            return clazz.cast(new AccessReadingRealmProxy(columnInfo));
        } else {
            throw c(clazz);
        }
    }

    @Override
    public Set<Class<? extends RealmObject>> a() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmObject> E a(Realm realm, E realmObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // A proxy's own class extends the model class, so its superclass is used for the match; a
        // plain model object is matched by its own class.
        Class clazz = realmObject instanceof RealmObjectProxy ? realmObject.getClass().getSuperclass() : realmObject.getClass();

        if (clazz.equals(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class)) {
            return (E) clazz.cast(AccessGeneralSettingRealmProxy.copyOrUpdate(realm, (jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting) realmObject, update, cache));
        } else if (clazz.equals(jp.quatenex.linemanga.android.realm.object.AccessReading.class)) {
            return (E) clazz.cast(AccessReadingRealmProxy.copyOrUpdate(realm, (jp.quatenex.linemanga.android.realm.object.AccessReading) realmObject, update, cache));
        } else {
            throw c(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E a(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // Always takes the superclass, so only a proxy instance maps to its model class here.
        Class realmClass =  realmObject.getClass().getSuperclass();

        if (realmClass.equals(jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting.class)) {
            return (E) realmClass.cast(AccessGeneralSettingRealmProxy.createDetachedCopy((jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting) realmObject, maxDepth, cache));
        } else if (realmClass.equals(jp.quatenex.linemanga.android.realm.object.AccessReading.class)) {
            return (E) realmClass.cast(AccessReadingRealmProxy.createDetachedCopy((jp.quatenex.linemanga.android.realm.object.AccessReading) realmObject, maxDepth, cache));
        } else {
            throw c(realmClass);
        }
    }
}
