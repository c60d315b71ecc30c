/*
 * Reads two boolean switches, adfurikun_test and adfurikun_detail_log, from the Bundle returned by
 * Util.getBundle and caches each in a static Boolean, where null means not read yet. The first
 * call fixes the value: a missing Bundle or key caches false, and later calls ignore their
 * context.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Bundle;

class AdrurikunBuildConfig {
    public static int SERVER_TYPE = 4;

    private static Boolean debugMode = null;
    public static boolean isDebugMode(Context context) {
        if (debugMode != null) {
            return debugMode;
        }
        Bundle bundle = Util.getBundle(context);
        if (bundle == null) {
            debugMode = false;
        } else {
            debugMode = bundle.getBoolean("adfurikun_test", false);
        }
        return debugMode;
    }

    private static Boolean detailLog = null;
    public static boolean isDetailLog(Context context) {
        if (detailLog != null) {
            return detailLog;
        }
        Bundle bundle = Util.getBundle(context);
        if (bundle == null) {
            detailLog = false;
        } else {
            detailLog = bundle.getBoolean("adfurikun_detail_log", false);
        }
        return detailLog;
    }
}
