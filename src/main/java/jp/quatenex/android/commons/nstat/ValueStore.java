/*
 * Static helpers that keep small identifiers in the private SharedPreferences file
 * "_commons_core_prefs": a per-install user id, created on first request, and an "lcs_NNB" string
 * that only this package reads and writes. Every accessor reopens the preferences through
 * getSharedPreferences. Writes go through commit, so a value is stored synchronously before the
 * method returns.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.quatenex.android.commons.annotation.NotThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.MD5;

/**
 * [_commons]
 *   jp.quatenex.android.commons.nstat
 */
@NotThreadSafe // SharedPreferences와 다르게..
public final class ValueStore {
    
    private ValueStore() { }
    
    public static String getId(Context context) {
        // Without a context nothing can be stored, so each call returns a fresh id that is never
        // persisted.
        if (context == null) {
            return generateUserId();
        }
        SharedPreferences pref = getSharedPreferences(context);
        String userId = pref.getString("nStat_user_id", null);
        // A missing value and an empty stored value both count as absent; the new id is saved so
        // that later calls return the same one.
        if (StringUtils.isEmpty(userId)) {
            userId = generateUserId();
            saveUserId(pref, userId);
        }
        return userId;
    }

    /**
     * nStat에서 사용하는 'commons' 용법이 아니고
     * _core 내부에서 쓰는 메소드이므로 패키지 내부로 한정해둔다.
     */
    static String getNNB(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = getSharedPreferences(context);
        return pref.getString("lcs_NNB", null);
    }
    
    /**
     * nStat에서 사용하는 'commons' 용법이 아니고
     * _core 내부에서 쓰는 메소드이므로 패키지 내부로 한정해둔다.
     */
    static void setNNB(Context context, String str) {
        // Null or empty input is ignored, so an existing value can't be cleared through this
        // method.
        if (context == null || StringUtils.isEmpty(str)) {
            return;
        }
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lcs_NNB", str);
        editor.commit();
    }
    
    private static String generateUserId() {
        return MD5.getMD5(UUID.randomUUID().toString());
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("_commons_core_prefs", Context.MODE_PRIVATE);
    }
    
    private static void saveUserId(SharedPreferences pref, String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nStat_user_id", userId);
        editor.commit();
    }
    
}
