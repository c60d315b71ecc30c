/*
 * Reads and writes per-product reading progress in its own Realm store, with one record type for
 * periodic products keyed by productId and one for indies products keyed by indiesProductId.
 * Callers share the single instance from getInstance. Each load or save opens a realm through the
 * inherited getRealm, does its work and closes it in a finally block. Loads return detached copies
 * so results outlive the closed realm, and saves upsert by key inside one transaction. Failures
 * are swallowed: loads return null and saves do nothing, with stack traces printed only when
 * AppConfig.debugEnabled is set.
 */
package jp.quatenex.linemanga.android.realm;

import android.content.Context;
import android.text.TextUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import jp.quatenex.linemanga.android.realm.module.ProgressiveReadingModule;
import jp.quatenex.linemanga.android.realm.object.IndiesReadingData;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class ProgressiveManager extends BaseRealmManager {
    /**
     * Created on the first getInstance call and kept afterwards; the constructor is protected, so
     * other code normally goes through getInstance.
     */
    private static ProgressiveManager instance = null;

    /**
     * Any schema change needs both a higher version here and a matching step in Migration.migrate.
     * Only classes in ProgressiveReadingModule belong to this store, which is kept in the file
     * progressive.rlmdb.
     */
    @Override
    protected final RealmConfiguration createRealmConfiguration(Context context) {
        return new RealmConfiguration.Builder(context).schemaVersion(2L).migration(new Migration())
                .modules(new ProgressiveReadingModule()).name("progressive.rlmdb").build();
    }

    public static ProgressiveManager getInstance() {
        if (instance == null) {
            instance = new ProgressiveManager();
        }
        return instance;
    }

    protected ProgressiveManager() {
    }

    /**
     * Returns a detached copy of the stored periodic record for productId, or null when the id is
     * null or empty, when no row matches, or when anything thrown while opening or querying the
     * realm is caught.
     */
    public final PeriodicReadingData loadPeriodicReadingData(Context context, String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            PeriodicReadingData stored = realm.where(PeriodicReadingData.class)
                    .equalTo("productId", productId).findFirst();
            if (stored == null) {
                return null;
            }
            // Copy into an unmanaged object so it stays usable after the realm is closed
            PeriodicReadingData copy = new PeriodicReadingData();
            copy.setMemo(stored.getMemo());
            copy.setProductId(stored.getProductId());
            copy.setBookId(stored.getBookId());
            copy.setPageNumber(stored.getPageNumber());
            copy.setUpdatedAt(stored.getUpdatedAt());
            copy.setLastReadAt(stored.getLastReadAt());
            copy.setLastReadingPagePosition(stored.getLastReadingPagePosition());
            return copy;
        } catch (Throwable th) {
            if (AppConfig.debugEnabled) {
                th.printStackTrace();
            }
            return null;
        } finally {
            // The realm is opened per call, so it must be closed on every path, including the
            // early null returns and the caught failures.
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Follows the same flow as loadPeriodicReadingData for indies records keyed by
     * indiesProductId, but the copy carries only memo, indiesProductId, bookId, pageNumber and
     * updatedAt.
     */
    public final IndiesReadingData loadIndiesReadingData(Context context, String indiesProductId) {
        if (TextUtils.isEmpty(indiesProductId)) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            IndiesReadingData stored = realm.where(IndiesReadingData.class)
                    .equalTo("indiesProductId", indiesProductId).findFirst();
            if (stored == null) {
                return null;
            }
            // Copy into an unmanaged object so it stays usable after the realm is closed
            IndiesReadingData copy = new IndiesReadingData();
            copy.setMemo(stored.getMemo());
            copy.setIndiesProductId(stored.getIndiesProductId());
            copy.setBookId(stored.getBookId());
            copy.setPageNumber(stored.getPageNumber());
            copy.setUpdatedAt(stored.getUpdatedAt());
            return copy;
        } catch (Throwable th) {
            if (AppConfig.debugEnabled) {
                th.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Upserts the periodic record keyed by the argument's productId, overwriting every stored
     * field with the argument's values; an empty productId makes the call a no-op. The argument is
     * dereferenced before the try block, so a null argument throws instead of being swallowed.
     */
    public final void savePeriodicReadingData(
            Context context,
            PeriodicReadingData periodicReadingData) {
        if (!TextUtils.isEmpty(periodicReadingData.getProductId())) {
            Realm realm = null;
            try {
                realm = getRealm(context);
                realm.beginTransaction();
                // The lookup runs inside the transaction, so a found row is managed and the
                // setters below change it in place; a missing row gets a new unmanaged object that
                // holds only the key so far.
                PeriodicReadingData stored = realm
                        .where(PeriodicReadingData.class)
                        .equalTo("productId", periodicReadingData.getProductId()).findFirst();
                if (stored == null) {
                    stored = new PeriodicReadingData();
                    stored.setProductId(periodicReadingData.getProductId());
                }
                stored.setBookId(periodicReadingData.getBookId());
                stored.setMemo(periodicReadingData.getMemo());
                stored.setUpdatedAt(periodicReadingData.getUpdatedAt());
                stored.setPageNumber(periodicReadingData.getPageNumber());
                stored.setLastReadAt(periodicReadingData.getLastReadAt());
                stored.setLastReadingPagePosition(periodicReadingData.getLastReadingPagePosition());
                // Persists the new object, or reapplies a found row by its primary key; the commit
                // then makes the changes visible to later reads.
                realm.copyToRealmOrUpdate(stored);
                realm.commitTransaction();
            } catch (Throwable th) {
                if (AppConfig.debugEnabled) {
                    th.printStackTrace();
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Indies counterpart of savePeriodicReadingData, keyed by indiesProductId and writing only
     * bookId, memo, updatedAt and pageNumber; the same empty-key no-op and non-null argument rule
     * apply.
     */
    public final void saveIndiesReadingData(Context context, IndiesReadingData indiesReadingData) {
        if (!TextUtils.isEmpty(indiesReadingData.getIndiesProductId())) {
            Realm realm = null;
            try {
                realm = getRealm(context);
                realm.beginTransaction();
                IndiesReadingData stored = realm
                        .where(IndiesReadingData.class)
                        .equalTo("indiesProductId", indiesReadingData.getIndiesProductId()).findFirst();
                if (stored == null) {
                    stored = new IndiesReadingData();
                    stored.setIndiesProductId(indiesReadingData.getIndiesProductId());
                }
                stored.setBookId(indiesReadingData.getBookId());
                stored.setMemo(indiesReadingData.getMemo());
                stored.setUpdatedAt(indiesReadingData.getUpdatedAt());
                stored.setPageNumber(indiesReadingData.getPageNumber());
                realm.copyToRealmOrUpdate(stored);
                realm.commitTransaction();
            } catch (Throwable th) {
                if (AppConfig.debugEnabled) {
                    th.printStackTrace();
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Upgrades stores written under older schema versions; Realm calls migrate with the version
     * found on disk and the configured version.
     */
    class Migration implements RealmMigration {
        private Migration() {
        }

        @Override
        public final void migrate(DynamicRealm dynamicRealm, long oldVersion, long newVersion) {
            // Schema version 2 adds lastReadingPagePosition to PeriodicReadingData
            if (oldVersion < 2 && newVersion >= 2) {
                // For example, a store at version 1 opened with version 2 gains a primitive int
                // column, while a store already at version 2 skips this step, so the column is
                // never added twice.
                dynamicRealm.getSchema().get("PeriodicReadingData")
                        .addField("lastReadingPagePosition", Integer.TYPE);
            }
        }
    }
}
