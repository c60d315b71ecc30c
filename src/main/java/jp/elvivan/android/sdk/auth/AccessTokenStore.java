/*
 * Keeps one access token in memory and in a private preferences file named linesdk-2, behind one
 * lazily created shared instance. saveToken writes the token and caches it, getToken returns the
 * cached token or loads it from preferences on first use, and clearToken empties the file and the
 * cache. All three touch the file only under the instance lock, and saveToken and clearToken
 * report failure by returning false.
 */
package jp.elvivan.android.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.encryption.LineSdkEncryption;
import jp.elvivan.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.elvivan.android.sdk.model.AccessToken;

public final class AccessTokenStore {

    private static AccessTokenStore mInstance;

    /**
     * Volatile so that the unlocked first check in getToken sees a token written by another
     * thread.
     */
    private volatile AccessToken mToken;

    private AccessTokenStore() {
    }

    /**
     * Double-checked creation: the class lock is taken only while mInstance is null.
     */
    public static final AccessTokenStore getInstance() {
        if (mInstance == null) {
            synchronized (AccessTokenStore.class) {
                if (mInstance == null) {
                    mInstance = new AccessTokenStore();
                }
            }
        }

        return mInstance;
    }

    private static SharedPreferences getPreferences() {
        Context appContext = LineSdkContextManager.a().a();
        return appContext.getSharedPreferences("linesdk" + "-2", Context.MODE_PRIVATE);
    }

    public final boolean saveToken(AccessToken token) {
        try {
            synchronized (this) {
                SharedPreferences sp = getPreferences();
                LineSdkEncryption encryption = LineSdkEncryptionFactory.a();
                Context appContext = LineSdkContextManager.a().a();

                SharedPreferences.Editor editor = sp.edit();
                // Token fields a, b and d pass through encryption.a with the app context and
                // 3455546 and go under keys 1, 2 and 4. Field c is stored unchanged as a long
                // under key 3, and getToken reads the four keys back in that order.
                editor.putString("1", encryption.a(appContext, 3455546, token.a));
                editor.putString("2", encryption.a(appContext, 3455546, token.b));
                editor.putLong("3", token.c);
                editor.putString("4", encryption.a(appContext, 3455546, token.d));
                editor.commit();

                mToken = token;
            }

            // Any Throwable thrown before mToken is set yields false and leaves mToken unchanged.
            return true;
        } catch (Throwable e) {
        }

        return false;
    }

    public final AccessToken getToken() {
        // When nothing usable is stored, mToken stays null, so every call repeats this load.
        if (mToken == null) {
            synchronized (this) {
                if (mToken == null) {
                    SharedPreferences sp = getPreferences();
                    LineSdkEncryption encryption = LineSdkEncryptionFactory.a();
                    Context appContext = LineSdkContextManager.a().a();

                    AccessToken token = null;
                    String accessToken = encryption.b(appContext, 3455546, sp.getString("1", null));
                    if (accessToken != null) {
                        String validity = encryption.b(appContext, 3455546, sp.getString("2", null));
                        // A missing key 3 gives -1. merchant may be null, but the token is built
                        // only when the key 1 and key 2 values both come back non-null.
                        long expiresIn = sp.getLong("3", -1);
                        String merchant = encryption.b(appContext, 3455546, sp.getString("4", null));

                        if (accessToken != null && validity != null) {
                            token = new AccessToken(accessToken, validity, expiresIn, merchant);
                        }
                    }

                    mToken = token;
                }
            }
        }

        return mToken;
    }

    public final boolean clearToken() {
        synchronized (this) {
            try {
                SharedPreferences sp = getPreferences();
                SharedPreferences.Editor editor = sp.edit();
                // Removes every entry in the linesdk-2 file, not just the four token keys, then
                // drops the cached token; any Throwable returns false.
                editor.clear();
                editor.commit();

                mToken = null;
            } catch (Throwable e) {
                return false;
            }
        }

        return true;
    }

}
