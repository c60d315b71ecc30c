/*
 * Stores each book's DRM content key in its own Realm database and returns it decrypted on
 * request. A key arrives as hex, is encrypted with material derived from an API key string, and is
 * written under the book id. getDecryptedKey repeats that derivation to recover the key, and
 * EpubManager passes the result to its content reader. ensureLicense asks the server for a key
 * when needed and then reports the outcome through hasLicense. Each method opens its own Realm
 * with getRealm and closes it in finally, so no Realm instance outlives a call.
 */
package jp.quatenex.linemanga.android.epub;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.security.MessageDigest;

import jp.quatenex.linemanga.android.data.PeriodicReserveResult;
import jp.quatenex.linemanga.android.enc.LinemangaEnc;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BaseRealmManager;
import jp.quatenex.linemanga.android.realm.module.EpubDRMModule;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Utils;

public class EpubDRMManager extends BaseRealmManager {
    /**
     * Created lazily by getInstance. This class declares no other fields, so one instance serves
     * every caller.
     */
    private static EpubDRMManager instance = null;

    public static EpubDRMManager getInstance() {
        if (instance == null) {
            instance = new EpubDRMManager();
        }
        return instance;
    }

    private EpubDRMManager() {
    }

    @Override
    public final RealmConfiguration createRealmConfiguration(Context context) {
        return new RealmConfiguration.Builder(context)
                .schemaVersion(1L)
                .modules(new EpubDRMModule())
                .name("drm.rlmdb")
                .build();
    }

    /**
     * Converts the hex string to bytes and delegates. If the conversion yields null or no bytes,
     * the overload returns false without touching the database.
     */
    public final boolean saveKey(Context context, String keyHex, String bookId, String apiKey) {
        return saveKey(context, Utils.hexToBytes(keyHex), bookId, apiKey);
    }

    private boolean saveKey(Context context, byte[] keyContent, String bookId, String apiKey) {
        boolean result = false;
        // Rejects missing input before any Realm is opened. An empty apiKey is still accepted;
        // only a null one is refused.
        if (keyContent == null || keyContent.length == 0 || bookId == null || "".equals(bookId) || apiKey == null) {
            return result;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            // Reuses the book's existing record, so a repeated save replaces its key instead of
            // adding a second entry.
            EpubDRM drm = realm.where(EpubDRM.class).equalTo("id", bookId).findFirst();
            if (drm == null) {
                drm = new EpubDRM();
                drm.setId(bookId);
            }

            // The key without dashes and its MD5 digest are handed to the cipher
            byte[] keyBytes = apiKey.replace("-", "").getBytes();
            // For example "ab-cd" becomes the bytes of "abcd", and their 16-byte MD5 digest is the
            // second cipher input. getDecryptedKey derives both values the same way, so the same
            // key string must be supplied when reading.
            byte[] md5_keyBytes = MessageDigest.getInstance("MD5").digest(keyBytes);

            // The write happens inside a transaction. Any exception before the commit lands in the
            // catch, and the method returns false.
            realm.beginTransaction();
            drm.setKey(LinemangaEnc.getInstance().encrypt(keyContent, keyBytes, md5_keyBytes));
            realm.copyToRealmOrUpdate(drm);
            realm.commitTransaction();

            result = true;

        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * The result comes from the final hasLicense check. Server errors are only printed in debug
     * builds, and a key stored earlier still counts as a license.
     */
    public final boolean ensureLicense(Context context, String bookId, String cryptoKey, boolean isPeriodic) {
        API api = new API(context);
        try {
            if (isPeriodic) {
                // For periodic books the key comes from the reservation response. It is saved only
                // when a download link with a non-empty license key comes back.
                PeriodicReserveResult result = api.reservePeriodicBook(bookId);
                if (result != null && result.hasDownloadLink()) {
                    if (!TextUtils.isEmpty(result.getDownloadLink().licenseKey)) {
                        saveKey(context, result.getDownloadLink().licenseKey, bookId, cryptoKey);
                    }
                }
            } else {
                // Non-periodic books go through this single API call. Nothing in this method
                // stores a key on this path.
                api.getDownloadLinkAndStoreLicenceKey(bookId);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return hasLicense(context, bookId, cryptoKey);
    }

    /**
     * Reports only whether a record exists for the book. cryptoKey must be non-null but is not
     * otherwise compared or used.
     */
    public final boolean hasLicense(Context context, String bookId, String cryptoKey) {
        boolean result = false;
        if (bookId == null || cryptoKey == null) {
            return result;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            EpubDRM drm = realm.where(EpubDRM.class).equalTo("id", bookId).findFirst();
            result = drm != null;
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    public final boolean removeLicense(Context context, String bookId, String cryptoKey) {
        boolean result = false;
        if (bookId == null || cryptoKey == null) {
            return result;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            // findAll collects every record with this id, and clear deletes them all in one
            // transaction. Returns false when there are none.
            RealmResults<EpubDRM> datas = realm.where(EpubDRM.class).equalTo("id", bookId).findAll();
            if (!datas.isEmpty()) {
                realm.beginTransaction();
                datas.clear();
                realm.commitTransaction();
                result = true;
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Returns null when an argument is null, when no record exists, or when decryption throws.
     */
    public final byte[] getDecryptedKey(Context context, String bookId, String cryptoKey) {
        byte[] result = null;
        if (bookId == null || cryptoKey == null) {
            return result;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            EpubDRM drm = realm.where(EpubDRM.class).equalTo("id", bookId).findFirst();
            if (drm != null) {
                // This derivation must mirror the one in saveKey exactly; otherwise the bytes
                // passed to decrypt no longer match those used at encryption.
                byte[] keyBytes = cryptoKey.replace("-", "").getBytes();
                byte[] md5_keyBytes = MessageDigest.getInstance("MD5").digest(keyBytes);
                result = LinemangaEnc.getInstance().decrypt(drm.getKey(), keyBytes, md5_keyBytes);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }
}
