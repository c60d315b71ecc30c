/*
 * Caches a login session state both in memory and in a private SharedPreferences file. String
 * values of the Otp and RequestToken go through the SDK encryption helper before they are written.
 * save copies a changed state into the fields via applyState and then rewrites the preferences.
 * load returns the in-memory copy while it is younger than one hour; otherwise it rebuilds the
 * state from preferences and clears them once they have expired. Both run synchronized on the
 * single instance, and applyState is called only inside those blocks.
 */
package jp.elvivan.android.sdk.session.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.session.cache.c;
import jp.elvivan.android.sdk.encryption.LineSdkEncryption;
import jp.elvivan.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.RequestToken;

public class LoginStateCache {

    // A saved state is valid for one hour.
    private static final long INFO_TIMEOUT = 3600000L;

    /**
     * Singleton created lazily by getInstance.
     */
    private static LoginStateCache instance;

    /**
     * Epoch milliseconds of the cached state. It is 0 before any load or save and -1 after a
     * reset; load trusts memory only when this is positive.
     */
    private long savedTime;

    private LineLoginFuture.ProgressOfLogin progress;

    private Otp otp;

    private RequestToken requestToken;

    private boolean loggedIn;

    private Locale locale;

    private LoginStateCache() {
    }

    /**
     * Double-checked locking, so only callers that find no instance take the class lock.
     */
    public static LoginStateCache getInstance() {
        if (instance == null) {
            synchronized (LoginStateCache.class) {
                if (instance == null) {
                    instance = new LoginStateCache();
                }
            }
        }
        return instance;
    }

    /**
     * Removes every key from the preference file, and commit writes synchronously. The in-memory
     * fields are not reset, so load can still return the cached state until its hour runs out.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor e = getPreferences().edit();
        e.clear();
        e.commit();
    }

    private static SharedPreferences getPreferences() {
        return LineSdkContextManager.a().a().getSharedPreferences("linesdk-1", Context.MODE_PRIVATE);
    }

    /**
     * A null state, or one whose time and progress equal the cached ones, is ignored, so repeated
     * saves of an unchanged step cause no disk write. Otherwise memory is updated first and the
     * preferences are rewritten afterwards.
     */
    public final void save(c loginState) {
        synchronized (this) {
            boolean p;
            if (loginState != null) {
                p = savedTime == loginState.a && progress == loginState.b;
            } else {
                p = true;
            }
            if (!p) {
                applyState(loginState);
                p = false;
            } else {
                p = true;
            }
            if (!p) {
                try {
                    SharedPreferences.Editor e = getPreferences().edit();
                    // Clearing first drops keys from an earlier state that this one lacks, such as
                    // the "3"/"4" pair when the new state has no Otp, so load cannot mix two
                    // states.
                    e.clear();
                    e.putBoolean("9", loginState.c_3);
                    e.putLong("1", loginState.a);
                    e.putInt("2", loginState.b.k);
                    // Only the Otp and RequestToken strings are encrypted; the booleans, longs,
                    // progress int and locale parts are stored as plain values.
                    LineSdkEncryption ec = LineSdkEncryptionFactory.a();
                    Context context = LineSdkContextManager.a().a();
                    if (loginState.e != null) {
                        e.putString("3", ec.a(context, 32454345, loginState.e.b));
                        e.putString("4", ec.a(context, 32454345, loginState.e.a));
                    }
                    if (loginState.f != null) {
                        e.putString("5", ec.a(context, 32454345, loginState.f.a));
                        e.putLong("6", loginState.f.b);
                        e.putString("7", ec.a(context, 32454345, loginState.f.c));
                        e.putBoolean("8", loginState.f.d);
                    }
                    if (loginState.d != null) {
                        e.putString("10", loginState.d.getLanguage());
                        e.putString("11", loginState.d.getCountry());
                    }
                    e.commit();
                } catch (Throwable t) {
                    // If any write step throws, the in-memory copy is reset, so memory does not
                    // hold a state the file may lack.
                    applyState(null);
                }
            }
        }
    }

    /**
     * Example: a state saved at 1,000,000 ms is returned from memory until the clock passes
     * 4,600,000. After that the preferences are consulted, and if they are also stale they are
     * cleared and null is returned.
     */
    public final c load() {
        synchronized (this) {
            if (savedTime > 0 && savedTime + INFO_TIMEOUT >= System.currentTimeMillis()) {
                return new c(savedTime, progress, otp, requestToken, loggedIn, locale);
            }
            SharedPreferences preferences = getPreferences();
            // -1 marks a missing key. A stored 0 counts as expired but is not cleared, because
            // only positive times trigger clearPreferences.
            long savedTime = preferences.getLong("1", -1);
            if (savedTime < 0 || savedTime + INFO_TIMEOUT < System.currentTimeMillis()) {
                if (savedTime > 0) {
                    clearPreferences();
                }
            } else {
                boolean loggedIn = preferences.getBoolean("9", false);
                LineLoginFuture.ProgressOfLogin progress = LineLoginFuture.ProgressOfLogin.a(preferences.getInt("2", -1));
                LineSdkEncryption ec = LineSdkEncryptionFactory.a();
                Context context = LineSdkContextManager.a().a();
                String cryptotoken = ec.b(context, 32454345, preferences.getString("3", null));
                String cryptotokenSecret = ec.b(context, 32454345, preferences.getString("4", null));
                // An Otp is built only when both decrypted strings are present. The value from "4"
                // goes first, matching save, which wrote e.a there.
                Otp otp = cryptotoken != null && cryptotokenSecret != null ? new Otp(cryptotokenSecret, cryptotoken) : null;
                cryptotoken = ec.b(context, 32454345, preferences.getString("5", null));
                boolean isLegacy = preferences.getBoolean("8", false);
                // Key "8" selects the three-argument RequestToken.a, using the long at "6" (-1 if
                // absent) and the decrypted "7". Otherwise only the token string is passed.
                RequestToken requestToken = cryptotoken == null ? null : isLegacy ? RequestToken.a(cryptotoken, preferences.getLong("6", -1), ec.b(context, 32454345, preferences.getString("7", null))) : RequestToken.a(cryptotoken);
                String locLang = preferences.getString("10", null);
                String locCountry = preferences.getString("11", null);
                // A missing language gives no Locale, and a missing country gives a language-only
                // Locale.
                Locale locale = locLang == null ? null : locCountry == null ? new Locale(locLang) : new Locale(locLang, locCountry);
                c state = new c(savedTime, progress, otp, requestToken, loggedIn, locale);
                // The rebuilt state is cached, so later loads within the hour skip the
                // preferences.
                applyState(state);
                return state;
            }
        }
        return null;
    }

    /**
     * Null resets every field to the empty state with progress STARTED; a non-null state is copied
     * field by field.
     */
    private final void applyState(c state) {
        if (state == null) {
            savedTime = -1;
            progress = LineLoginFuture.ProgressOfLogin.STARTED;
            otp = null;
            requestToken = null;
            loggedIn = false;
            locale = null;
        } else {
            savedTime = state.a;
            progress = state.b;
            otp = state.e;
            requestToken = state.f;
            loggedIn = state.c_3;
            locale = state.d;
        }
    }
}
