/*
 * Reads and writes per-book reading state, meaning a saved page list and the last page index, in a
 * separate Realm file with one EpubReading record per bookId. Each operation opens a Realm with
 * the inherited getRealm, looks up the record by bookId, and closes the Realm in finally. Errors
 * are swallowed and printed only in debug mode, so callers get defaults (an empty list or 0)
 * instead of exceptions. All writes and clear synchronize on one static lock, while reads take no
 * lock. An instance made by create() has a null bookId and finds no record, so every method then
 * does nothing or returns its default.
 */
package jp.quatenex.linemanga.android.epub;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.realm.BaseRealmManager;
import jp.quatenex.linemanga.android.realm.module.EpubReadingModule;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class EpubReadingManager extends BaseRealmManager {
    /**
     * Static, so writes from separate manager instances, even ones for different books, never run
     * at the same time.
     */
    private static final Object LOCK2 = new Object();
    private String bookId;

    @Override
    public final RealmConfiguration createRealmConfiguration(Context context) {
        // Uses its own file name and module, so this schema version applies only to the
        // EpubReading data.
        return new RealmConfiguration.Builder(context).schemaVersion(1L).modules(new EpubReadingModule()).name("reading.rlmdb").build();
    }

    public static EpubReadingManager create() {
        return new EpubReadingManager(null);
    }

    public static EpubReadingManager create(String bookId) {
        return new EpubReadingManager(bookId);
    }

    private EpubReadingManager(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Unlocked read. A null bookId, a missing record or any error all give an empty list.
     */
    public final ArrayList<Integer> getPages(Context context) {
        ArrayList<Integer> pages = new ArrayList();
        if (this.bookId != null) {
            Realm realm = null;
            try {
                realm = getRealm(context);
                EpubReading reading = findReading(realm);
                if (reading != null) {
                    pages = reading.getPages();
                }
            } catch (Throwable e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
        return pages;
    }

    /**
     * Creates the record on first save. saveReading then inserts or updates it under the same
     * bookId key in one transaction.
     */
    public final void savePages(Context context, ArrayList<Integer> pages) {
        synchronized (LOCK2) {
            if (this.bookId != null) {
                Realm realm = null;
                try {
                    realm = getRealm(context);
                    EpubReading reading = findReading(realm);
                    if (reading == null) {
                        reading = new EpubReading();
                        reading.setBookId(this.bookId);
                    }
                    saveReading(reading, pages, realm);
                } catch (Throwable e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }
    }

    public final void removePage(Context context, int pageId) {
        synchronized (LOCK2) {
            Realm realm = null;
            try {
                realm = getRealm(context);
                EpubReading reading = findReading(realm);
                if (reading != null) {
                    ArrayList<Integer> pages = reading.getPages();
                    if (pages.contains(Integer.valueOf(pageId))) {
                        // Integer.valueOf makes this remove(Object), which drops the first
                        // matching value rather than an element by position. For example, [3, 7,
                        // 3] with pageId 3 becomes [7, 3].
                        pages.remove(Integer.valueOf(pageId));
                        saveReading(reading, pages, realm);
                    }
                }
            } catch (Throwable e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Returns 0 for a missing record, a null bookId or any error, which looks the same as a saved
     * first page.
     */
    public final int getPageIndex(Context context) {
        Realm realm = null;
        int pageIndex = 0;
        try {
            realm = getRealm(context);
            EpubReading reading = findReading(realm);
            if (reading != null) {
                pageIndex = reading.getPageIndex();
            }
        } catch (Throwable e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return pageIndex;
    }

    public final void savePageIndex(Context context, int pageIndex) {
        synchronized (LOCK2) {
            if (this.bookId != null) {
                Realm realm = null;
                try {
                    realm = getRealm(context);
                    EpubReading reading = findReading(realm);
                    if (reading == null) {
                        // No record is created just to store the first page.
                        if (pageIndex == 0) {
                            // The return still goes through finally, so the Realm is closed.
                            return;
                        }
                        reading = new EpubReading();
                        reading.setBookId(this.bookId);
                    }
                    // The found record may be managed by Realm, which allows changes only inside a
                    // write transaction, so the index is set after beginTransaction.
                    realm.beginTransaction();
                    reading.setPageIndex(pageIndex);
                    realm.copyToRealmOrUpdate(reading);
                    realm.commitTransaction();
                } catch (Throwable e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }
    }

    /**
     * Deletes the whole record, dropping both the page list and the page index.
     */
    public final void clear(Context context) {
        synchronized (LOCK2) {
            Realm realm = null;
            try {
                realm = getRealm(context);
                EpubReading reading = findReading(realm);
                if (reading != null) {
                    realm.beginTransaction();
                    reading.removeFromRealm();
                    realm.commitTransaction();
                }
            } catch (Throwable e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Returns a record only when exactly one matches; no match gives null.
     */
    private EpubReading findReading(Realm realm) {
        if (this.bookId != null) {
            RealmResults<EpubReading> results = realm.where(EpubReading.class).equalTo("bookId", this.bookId).findAll();
            if (results.size() == 1) {
                return (EpubReading) results.first();
            }
        }
        return null;
    }

    /**
     * Called only while LOCK2 is held. setPages runs after beginTransaction so that a managed
     * record can be changed.
     */
    private static void saveReading(EpubReading reading, ArrayList<Integer> pages, Realm realm) {
        realm.beginTransaction();
        reading.setPages(pages);
        realm.copyToRealmOrUpdate(reading);
        realm.commitTransaction();
    }
}
