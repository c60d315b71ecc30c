/*
 * Wraps one app-private SharedPreferences file in a lazily created singleton and gives typed
 * getters and setters for account, sharing, sticker, analytics, viewer, region and UI-flag values.
 * The session token and the viewer user key are stored AES-encrypted under a device key built by
 * MD5-hashing a fixed prefix plus device identifiers, and getToken moves a plaintext token to the
 * encrypted entry on read. String collections are kept as JSON arrays, as the platform string set,
 * or as strings joined with "__" or commas. Some writes use commit, which blocks and returns
 * whether the write succeeded, others apply, which writes in the background and returns nothing.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.ShareInfo;
import jp.quatenex.linemanga.android.setting.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefUtils {

    /**
     * Monitor used only by getViewerUserKey so that the check for an existing key and the creation
     * of a new one cannot interleave between threads; it is separate from the instance monitor
     * taken by the synchronized token methods.
     */
    public static final Object lock = new Object();
    /**
     * Volatile so that a thread reading this field outside the lock in getInstance sees a fully
     * constructed object once createInstance has published it.
     */
    private static volatile PrefUtils instance;
    /**
     * Cached handle to the file; the token and viewer-key methods fetch it again through
     * getPreferences, which returns the same process-wide object for the same name.
     */
    public SharedPreferences preferences;
    public Context context;

    /**
     * Separator that setWhiteList and setLinemangaDomain insert between list entries when
     * flattening a list into one stored string.
     */
    private final String keyDelimiter = "__";

    private PrefUtils(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // does not hold on to a short-lived Activity passed in.
        this.context = context.getApplicationContext();

        this.preferences = PrefUtils.getPreferences(this.context);
    }

    /**
     * The file name is the package name plus "_preferences", the same name the platform uses for
     * default preferences, so values written through the default-preferences API land in this file
     * too.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Fast path reads the volatile field without locking; only the first successful creation uses
     * its context, and contexts passed on later calls are ignored.
     */
    public static PrefUtils getInstance(Context context) {
        if (instance == null) {
            return createInstance(context);
        }
        return instance;
    }

    private static PrefUtils createInstance(Context context) {
        synchronized (PrefUtils.class) {
            // Second null check inside the lock, so two threads that both saw null outside it
            // create only one instance.
            if (instance == null) {
                instance = new PrefUtils(context);
            }
            return instance;
        }
    }

    public final boolean isBookType() {
        // Returns true when the key has never been written.
        return preferences.getBoolean("BookType", true);
    }

    /**
     * Concatenates the fixed prefix, ANDROID_ID, Build.MODEL and Build.BRAND, skipping any that
     * are null, and MD5-hashes the default-charset bytes into 16 bytes, which is an AES-128 key
     * length. If any input changes, the key changes and earlier ciphertext no longer decrypts. A
     * null return, only when MD5 is unavailable, makes SecretKeySpec throw inside encryptAes or
     * decryptAes, which then return null.
     */
    private byte[] buildDeviceKey() {
        StringBuilder keyBuilder = new StringBuilder().append("xAJ8QpI4");

        String aid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid != null) {
            keyBuilder.append(aid);
            DebugLog.debug("ANDROID_ID:%s", aid);
        }

        String model = Build.MODEL;
        if (model != null) {
            keyBuilder.append(model);
            DebugLog.debug("MODEL:%s", model);
        }

        String brand = Build.BRAND;
        if (brand != null) {
            keyBuilder.append(brand);
            DebugLog.debug("BRAND:%s", brand);
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] keyHex = md.digest(keyBuilder.toString().getBytes());
            return keyHex;
        } catch (NoSuchAlgorithmException e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same derivation as buildDeviceKey with the Wi-Fi MAC address inserted between ANDROID_ID and
     * the model; the order of the parts matters, since the resulting key has to match the one the
     * value was encrypted with. In this class it is used only as the second decryption attempt in
     * getToken.
     */
    private byte[] buildDeviceKeyWithMac() {
        StringBuilder keyBuilder = new StringBuilder().append("xAJ8QpI4");

        String aid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid != null) {
            keyBuilder.append(aid);
            DebugLog.debug("ANDROID_ID:%s", aid);
        }

        // Each of the manager, the connection info and the MAC string may be null; a missing one
        // is skipped and the key is built from the remaining parts.
        WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null) {
                String macAdress = wifiInfo.getMacAddress();
                if (macAdress != null) {
                    keyBuilder.append(macAdress);
                    DebugLog.debug("MAC:%s", macAdress);
                }
            }
        }

        String model = Build.MODEL;
        if (model != null) {
            keyBuilder.append(model);
            DebugLog.debug("MODEL:%s", model);
        }

        String brand = Build.BRAND;
        if (brand != null) {
            keyBuilder.append(brand);
            DebugLog.debug("BRAND:%s", brand);
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] keyHex = md.digest(keyBuilder.toString().getBytes());
            return keyHex;
        } catch (NoSuchAlgorithmException e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        return null;

    }

    /**
     * Uses the bare "AES" transformation, so mode and padding are the provider's defaults, then
     * encodes the ciphertext with URL-safe Base64, which decryptAes reverses with the same flag.
     * Any exception, including a null text or key, yields null.
     */
    private static String encryptAes(String text, byte[] key) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // Plaintext bytes use the platform default charset, and decryptAes rebuilds the string
            // with the same default, so a round trip holds as long as that default does not
            // change.
            byte[] encrypted = aesCipher.doFinal(text.getBytes());
            return Base64.encodeToString(encrypted, Base64.URL_SAFE);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null on malformed Base64, a null input or any cipher failure; a key that does not
     * match normally surfaces here as a padding exception, so getToken can treat null as "wrong
     * key" and try the next one.
     */
    private static String decryptAes(String text, byte[] key) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] decoded = Base64.decode(text, Base64.URL_SAFE);
            byte[] decrypted = aesCipher.doFinal(decoded);
            return new String(decrypted);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Synchronized on the instance so that the migration of a plaintext token and a concurrent
     * setToken cannot interleave their edits.
     */
    public final synchronized String getToken() {
        final SharedPreferences pref = PrefUtils.getPreferences(this.context);
        String token = pref.getString("X-LINE-MANGA-TOKEN", "");
        // A non-empty plaintext token is encrypted, and only if decrypting it again yields the
        // same text is the encrypted copy written and the plaintext entry removed; otherwise the
        // plaintext stays and the migration is retried on the next call.
        if (!TextUtils.isEmpty(token)) {
            byte[] deviceKey = buildDeviceKey();
            String encryptedToken = encryptAes(token, deviceKey);

            // 暗号化・複合化テスト
            if (token.equals(decryptAes(encryptedToken, deviceKey))) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("X-LINE-MANGA-TOKEN-ENCRYPTED", encryptedToken);
                editor.remove("X-LINE-MANGA-TOKEN");
                editor.commit();
            }
        }

        // The result is read only from the encrypted entry, so a plaintext token whose migration
        // failed above is not returned and the method yields null.
        token = null;
        final SharedPreferences pref2 = PrefUtils.getPreferences(this.context);
        final String encryptedToken = pref2.getString("X-LINE-MANGA-TOKEN-ENCRYPTED", null);
        if (!TextUtils.isEmpty(encryptedToken)) {
            token = decryptAes(encryptedToken, buildDeviceKey());
            // isEmpty treats both a failed decryption (null) and an empty decrypted string as a
            // miss; if the second key also fails, the method returns null.
            if (TextUtils.isEmpty(token)) {
                // Fall back to the key that also includes the Wi-Fi MAC address
                token = decryptAes(encryptedToken, buildDeviceKeyWithMac());
            }
        }

        // Logs the instance, not the token value.
        DebugLog.debug("GET_TOKEN(%s)", this);

        return token;
    }


    /**
     * Encrypts with the key that leaves out the MAC address and drops any plaintext entry in the
     * same edit. If encryption fails, null is stored, which SharedPreferences treats as removing
     * the key, so a later getToken returns null.
     */
    public final synchronized void setToken(String token) {
        SharedPreferences pref = PrefUtils.getPreferences(this.context);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("X-LINE-MANGA-TOKEN-ENCRYPTED", encryptAes(token, buildDeviceKey()));
        editor.remove("X-LINE-MANGA-TOKEN");
        editor.commit();
    }

    public final boolean getBooleanPref(String key) {
        // Missing keys read as false.
        return this.preferences.getBoolean(key, false);
    }

    public final void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public final void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        // apply returns at once and writes in the background, unlike the commit used by
        // setBooleanPref.
        editor.apply();
    }

    /**
     * A null itemType leaves the previous item type untouched while the three strings are always
     * overwritten; passing null for any string removes that entry, and getShareInfo then returns
     * null.
     */
    public final void saveShareInfo(final ItemType itemType, final String type, final String bookID, final String uh) {
        SharedPreferences.Editor editor = preferences.edit();
        if (itemType != null) {
            editor.putInt("ITEM_TYPE", itemType.getId());
        }
        editor.putString("SHARE_TYPE", type);
        editor.putString("SHARE_BOOK_ID", bookID);
        editor.putString("SHARE_USER_HASH", uh);
        editor.commit();
    }

    /**
     * Builds a ShareInfo only when all three strings are present; a missing item type falls back
     * to the BOOK id.
     */
    public final ShareInfo getShareInfo() {
        int itemType;
        String type, bookID, uh;

        itemType = preferences.getInt("ITEM_TYPE", ItemType.BOOK.getId());

        type = preferences.getString("SHARE_TYPE", null);
        bookID = preferences.getString("SHARE_BOOK_ID", null);
        uh = preferences.getString("SHARE_USER_HASH", null);

        if (type == null || bookID == null || uh == null) {
            return null;
        } else {
            return new ShareInfo(itemType, type, bookID, uh);
        }
    }

    public final void clearShareInfo() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("ITEM_TYPE");
        editor.remove("SHARE_TYPE");
        editor.remove("SHARE_BOOK_ID");
        editor.remove("SHARE_USER_HASH");
        editor.commit();
    }

    public final boolean setMemberHash(String memberHash) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("MEMBER_HASH", memberHash);
        return editor.commit();
    }

    public final String getMemberHash() {
        return preferences.getString("MEMBER_HASH", null);
    }

    public final boolean setPushFlag(boolean isEnabled) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PUSH_FLAG", isEnabled);
        return editor.commit();
    }

    public final boolean isPushEnabled() {
        return preferences.getBoolean("PUSH_FLAG", true);
    }

    /**
     * Read-modify-write of the JSON-array string: the current set is loaded, the id added (a
     * duplicate leaves the set unchanged) and the whole array rewritten. Because the set is a
     * HashSet, the stored array order is unspecified.
     */
    public final boolean addStickerId(String id) {
        DebugLog.debug("id = %s", id);
        final HashSet<String> stickerIdSet = getStickerIdSet();
        stickerIdSet.add(id);
        final JSONArray stickerIdJsonArray = new JSONArray(stickerIdSet);
        DebugLog.debug("json = %s", stickerIdJsonArray.toString());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("STICKER_JSON_STRING", stickerIdJsonArray.toString());
        return editor.commit();
    }

    /**
     * Same read-modify-write as addStickerId; removing an id that is not present still rewrites
     * the unchanged array.
     */
    public final boolean removeStickerId(String id) {
        DebugLog.debug("id = %s", id);
        final HashSet<String> stickerIdSet = getStickerIdSet();
        stickerIdSet.remove(id);
        final JSONArray stickerIdJsonArray = new JSONArray(stickerIdSet);
        DebugLog.debug("json = %s", stickerIdJsonArray.toString());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("STICKER_JSON_STRING", stickerIdJsonArray.toString());
        return editor.commit();
    }

    public final boolean clearStickerIds() {
        DebugLog.trace();
        final SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, so getStickerIdSet then finds nothing and returns an empty
        // set.
        editor.putString("STICKER_JSON_STRING", null);
        return editor.commit();
    }

    /**
     * A missing or empty stored string gives an empty set; a string that is not a JSON array
     * throws before any element is added, so an empty set is returned and the stored value is left
     * as it was.
     */
    private HashSet<String> getStickerIdSet() {
        DebugLog.trace();
        final HashSet<String> stickerIdSet = new HashSet<>();
        final String stickerJsonString = preferences.getString("STICKER_JSON_STRING", null);
        DebugLog.debug("stickerJsonString = %s", stickerJsonString);
        if (TextUtils.isEmpty(stickerJsonString)) {
            return stickerIdSet;
        }
        try {
            JSONArray ja = new JSONArray(stickerJsonString);
            for (int i = 0; i < ja.length(); i++) {
                stickerIdSet.add(ja.optString(i));
            }
        } catch (JSONException e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return stickerIdSet;
    }

    public final boolean hasStickerIds() {
        // Parses the stored JSON each time rather than caching the set.
        return this.getStickerIdSet().size() > 0;
    }

    public final int getBbsNoticeNewCount() {
        DebugLog.trace();
        // Missing key reads as 0, so hasBbsNotice is false until a positive count is stored.
        return preferences.getInt("BBS_NOTICE_NEW_COUNT_VER_2", 0);
    }

    public final boolean hasBbsNotice() {
        return getBbsNoticeNewCount() > 0;
    }

    public final boolean setAdLeadInfoNewLabelHash(String adLeadInfoNewLabelHash) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AD_LEAD_INFO_NEW_LABEL_HASH", adLeadInfoNewLabelHash);
        return editor.commit();
    }

    public final String getAdLeadInfoNewLabelHash() {
        return preferences.getString("AD_LEAD_INFO_NEW_LABEL_HASH", null);
    }

    public final boolean setPayUser(boolean isPayUser) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PAY_USER", isPayUser);
        return editor.commit();
    }

    /**
     * TreeSet keeps entries in natural string order, so the array written back by
     * addGenreDimensions is sorted. Unlike the sticker set, a stored value that fails to parse is
     * cleared here before the empty set is returned.
     */
    public TreeSet<String> getGenreDimensionSet() {
        final TreeSet<String> genreDimensionSet = new TreeSet<>();
        final String genreDimensionJsonString = preferences.getString("ANALYTICS_DIMENSION_GENRE_JSON_STRING", null);
        if (TextUtils.isEmpty(genreDimensionJsonString)) {
            return genreDimensionSet;
        }
        try {
            JSONArray ja = new JSONArray(genreDimensionJsonString);
            for (int i = 0; i < ja.length(); i++) {
                genreDimensionSet.add(ja.optString(i));
            }
        } catch (JSONException e) {
            clearGenreDimensions();
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return genreDimensionSet;
    }

    /**
     * An empty list returns false without writing, and a null list throws on size(). Example:
     * stored ["b"] plus input ["a","b"] gives the set {a, b}, written as ["a","b"].
     */
    public final boolean addGenreDimensions(List<String> genreDimensions) {
        if (genreDimensions.size() <= 0) {
            return false;
        }

        TreeSet<String> genreDimensionSet = getGenreDimensionSet();
        for (String genreDimension : genreDimensions) {
            genreDimensionSet.add(genreDimension);
        }

        JSONArray genreDimensionJsonArray = new JSONArray(genreDimensionSet);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ANALYTICS_DIMENSION_GENRE_JSON_STRING", genreDimensionJsonArray.toString());
        return editor.commit();
    }

    public final boolean clearGenreDimensions() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ANALYTICS_DIMENSION_GENRE_JSON_STRING", null);
        return editor.commit();
    }

    public final int getUpdateVersion() {
        return preferences.getInt("UPDATE_VERSION", 0);
    }

    public final boolean setViewerReadDirection(int direction) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_KEY_VIEWER_READ_DIRECTION", direction);
        return editor.commit();
    }

    public final int getViewerReadDirection() {
        return preferences.getInt("PREF_KEY_VIEWER_READ_DIRECTION", 0);
    }

    public final String getViewerUserKey() {
        // The stored value is the encrypted form; the plain key is only returned, never stored.
        final String KEY_VIEWER_USER_KEY = "viewer_user_key_encrypted";
        String userKey = "";

        // The whole read-or-create runs under the shared lock so that two first callers cannot
        // each generate and store a different UUID.
        synchronized (lock) {
            final SharedPreferences sharedPreferences = PrefUtils.getPreferences(this.context);
            String encryptedUserKey = sharedPreferences.getString(KEY_VIEWER_USER_KEY, null);
            if (TextUtils.isEmpty(encryptedUserKey)) {
                // First call: a random UUID is generated, encrypted with the device key and
                // committed, and the plain UUID is returned even if the encryption failed. In that
                // case null is stored, which removes the entry, so the next call generates a new
                // UUID.
                userKey = UUID.randomUUID().toString();
                encryptedUserKey = encryptAes(userKey, buildDeviceKey());

                final SharedPreferences.Editor editor = PrefUtils.getPreferences(this.context).edit();
                editor.putString(KEY_VIEWER_USER_KEY, encryptedUserKey);
                editor.commit();
            } else {
                // Later calls decrypt the stored value; if that fails, null is returned and the
                // stored value is kept as it is.
                userKey = decryptAes(encryptedUserKey, buildDeviceKey());
            }
        }

        return userKey;
    }

    public final boolean setLineMangaRegion(String region) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("line_manga_region", region);
        return editor.commit();
    }

    public final String getLineMangaRegion() {
        return preferences.getString("line_manga_region", null);
    }

    public final String getRegionLanguage() {
        return preferences.getString("line_manga_region_language", null);
    }

    public final boolean setLineMangaRegionLanguage(String regionLanguage) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("line_manga_region_language", regionLanguage);
        return editor.commit();
    }

    /**
     * Stores the caller's long unchanged; its unit is decided by the caller.
     */
    public final boolean setRegionLastCheckTime(long lastCheckTime) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("region_last_check_time", lastCheckTime);
        return editor.commit();
    }

    public final void setLastSelectedBookShelfTabId(String lastSelectedBookShelfTabId) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastSelectedBookShelfTabId", lastSelectedBookShelfTabId);
        editor.apply();
    }

    public final String getLastSelectedBookShelfTabId() {
        return preferences.getString("lastSelectedBookShelfTabId", null);
    }

    public final void addReadNoticeId(String noticeId) {
        // Copies the set first because the set returned by getStringSet must not be modified in
        // place; writing a new set also makes the change detectable.
        final Set<String> readNoticeIdSet = new HashSet<>(getReadNoticeIdSet());
        readNoticeIdSet.add(noticeId);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove("readNoticeIdSet");
        editor.putStringSet("readNoticeIdSet", readNoticeIdSet);
        editor.apply();
    }

    /**
     * Returns the preferences' own set when one is stored, so callers should copy it before
     * changing it, as addReadNoticeId does.
     */
    public final Set<String> getReadNoticeIdSet() {
        return preferences.getStringSet("readNoticeIdSet", new HashSet<String>());
    }

    public final void setAdjustDeepLink(Uri uri) {
        // A null Uri is ignored and leaves any earlier value in place; otherwise its string form
        // is stored.
        if (uri == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("adjustDeepLink", uri.toString());
        editor.commit();
    }

    public final void clearAdjustDeepLink() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Writes an empty string rather than removing the key, so a reader gets "" instead of its
        // default.
        editor.putString("adjustDeepLink", "");
        editor.commit();
    }

    public final void setFirstInstall() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstInstall", true);
        editor.apply();
    }

    public final boolean isFirstInstall() {
        return preferences.getBoolean("firstInstall", false);
    }

    /**
     * The welcome tutorial of the first start has been shown.
     */
    public final void setWelcomeShown() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasShownWelcome", true);
        editor.apply();
    }

    public final boolean hasShownWelcome() {
        return preferences.getBoolean("hasShownWelcome", false);
    }

    /**
     * The offer wall's extra info when it was last opened; a different one marks new bonus coins.
     */
    public final void setOfferwallInfo(String extraInfo) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("offerwallExtraInfo", extraInfo);
        editor.apply();
    }

    public final String getSavedExtraInfo() {
        return preferences.getString("offerwallExtraInfo", null);
    }

    public final void setFreeBookTutorialShown() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasFreeBookTutorialShown", true);
        editor.apply();
    }

    public final boolean isFreeBookTutorialShown() {
        return preferences.getBoolean("hasFreeBookTutorialShown", false);
    }

    public final void setPaidBookTutorialShown() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasPaidBookTutorialShown", true);
        editor.apply();
    }

    public final boolean isPaidBookTutorialShown() {
        return preferences.getBoolean("hasPaidBookTutorialShown", false);
    }

    public final void setLineOfficialAccountPopupShown() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasLineOfficialAccountPopupShown", true);
        editor.apply();
    }

    public final boolean isLineOfficialAccountPopupShown() {
        return preferences.getBoolean("hasLineOfficialAccountPopupShown", false);
    }

    public final void setOldBookShelfMode(boolean enabled) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isOldBookShelfMode", enabled);
        editor.commit();
    }

    public final boolean isOldBookShelfMode() {
        // Defaults to true until a value is written.
        return preferences.getBoolean("isOldBookShelfMode", true);
    }

    public final boolean setRefreshPurchaseList(boolean refreshPurchaseList) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("refreshPurchaseList", refreshPurchaseList);
        return editor.commit();
    }

    public final String getRecommendShownBookIdSet() {
        // A comma-separated id list; missing reads as "".
        return preferences.getString("recommendShownBookIdSet", "");
    }

    public final void setNotificationReadList(final String readList) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREF_KEY_NOTIFICATION_READ_LIST", readList);
        editor.apply();
    }

    public final void setNotificationIgnoreList(final String ignoreList) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREF_KEY_NOTIFICATION_IGNORE_LIST", ignoreList);
        editor.apply();
    }

    /**
     * Matches whole comma-separated tokens: with stored "12,34", id "34" is found but "3" is not.
     * Empty or null ids return false, and an empty stored string splits into one empty token that
     * matches no non-empty id.
     */
    public final boolean isRecommendShownBookId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        String[] idList = getRecommendShownBookIdSet().split(",");
        for (String shownId : idList) {
            if (id.equals(shownId)) {
                return true;
            }
        }
        return false;
    }

    public final void clearShowInfoDeleteNotification() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Writes false explicitly instead of removing the key; the getter's default is also false.
        editor.putBoolean("showInfoDeleteNotification", false);
        editor.apply();
    }

    public final boolean isShowInfoDeleteNotification() {
        return preferences.getBoolean("showInfoDeleteNotification", false);
    }

    public final void setPurchaseListUpdated(boolean isUpdated) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("purchaseListUpdated", isUpdated);
        editor.apply();
    }

    public final boolean isPurchaseListUpdated() {
        return preferences.getBoolean("purchaseListUpdated", false);
    }

    public final void setFirstTimeWishListTip() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FIRST_TIME_WISH_LIST_TIP", true);
        editor.apply();
    }

    public final boolean isFirstTimeWishListTip() {
        return preferences.getBoolean("FIRST_TIME_WISH_LIST_TIP", false);
    }

    public final void setViewerScheme(final String viewerScheme) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("viewerScheme", viewerScheme);
        editor.apply();
    }

    public final String getViewerScheme() {
        return preferences.getString("viewerScheme", null);
    }

    /**
     * Drops null or empty entries and puts the delimiter only between kept ones, so ["a", "", "b"]
     * becomes "a__b". If the list is empty or every entry is empty, nothing is written and the
     * previously stored value stays.
     */
    public final void setWhiteList(List<String> whiteList) {
        if (CollectionUtils.isEmpty(whiteList)) {
            return;
        }

        StringBuilder whiteListString = new StringBuilder();
        for (String whiteListItem : whiteList) {
            if (TextUtils.isEmpty(whiteListItem)) {
                continue;
            }

            if (whiteListString.length() != 0) {
                whiteListString.append(keyDelimiter);
            }

            whiteListString.append(whiteListItem);
        }

        if (whiteListString.length() == 0) {
            return;
        }
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("whiteList", whiteListString.toString());
        editor.apply();
    }

    /**
     * Same flattening as setWhiteList: ["x.com", null, "y.com"] is stored as "x.com__y.com", and
     * an empty result leaves the earlier value in place.
     */
    public final void setLinemangaDomain(List<String> domain) {
        if (CollectionUtils.isEmpty(domain)) {
            return;
        }

        StringBuilder domains = new StringBuilder();
        for (String domainItem : domain) {
            if (TextUtils.isEmpty(domainItem)) {
                continue;
            }

            if (domains.length() != 0) {
                domains.append(keyDelimiter);
            }

            domains.append(domainItem);
        }

        if (domains.length() == 0) {
            return;
        }
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("linemangaDomain", domains.toString());
        editor.apply();
    }

    public final void setGender(int genderId) {
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("gender", genderId);
        editor.apply();
    }

    public final int getGender() {
        // -1 is returned when no gender has been stored.
        return this.preferences.getInt("gender", -1);
    }

    public final void setLastViewTabIndex(int lastViewTabIndex) {
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("PREF_KEY_LAST_VIEW_TAB_INDEX", lastViewTabIndex);
        editor.apply();
    }

    public final void setSortOrderList(final String sortOrderList) {
        // Stores the caller's string as is, with the same background write as the other
        // apply-based setters.
        this.preferences.edit().putString("sort_order_list", sortOrderList).apply();
    }
}
