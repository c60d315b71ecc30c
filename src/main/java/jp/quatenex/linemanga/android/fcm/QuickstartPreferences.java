package jp.quatenex.linemanga.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The push registration state kept in the preferences, and the broadcast sent when it completes.
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_PENDING = "registrationPending";
    public static final String REGISTRATION_COMPLETE = "jp.quatenex.linemanga.android.fcm.QuickstartPreferences.registrationComplete";

    static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A registration that could not be done yet (no token) and is to be retried.
     */
    public static boolean isRegistrationPending(Context context) {
        return preferences(context).getBoolean(REGISTRATION_PENDING, false);
    }
}
