/*
 * Writes Android log lines only when a flag read from the app context holds. The debug_ methods
 * log at debug, info, warn and error levels under the debug flag, and the detail methods log under
 * the detail flag. With no app context yet, both checks are false and every message is dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: debug lines when the app's meta-data sets "adfurikun_test", detail lines when it
 * sets "adfurikun_detail_log".
 */
class LogUtil {

    static void debug(String tag, String message) {
        if (isDebug()) {
            Log.d(tag, message);
        }
    }

    static void debug_i(String tag, String message) {
        if (isDebug()) {
            Log.i(tag, message);
        }
    }

    static void debug_w(String tag, String message) {
        if (isDebug()) {
            Log.w(tag, message);
        }
    }

    static void debug_e(String tag, String message) {
        if (isDebug()) {
            Log.e(tag, message);
        }
    }

    static void detail(String tag, String message) {
        if (isDetail()) {
            Log.d(tag, message);
        }
    }

    static void detail_i(String tag, String message) {
        if (isDetail()) {
            Log.i(tag, message);
        }
    }

    /**
     * The context and flag are looked up on each message rather than cached, so lines logged
     * before the SDK has its context are skipped instead of failing.
     */
    private static boolean isDebug() {
        Context context = AdfurikunSdk.getInstance().getAppContext();
        return context != null && AdrurikunBuildConfig.isDebugMode(context);
    }

    private static boolean isDetail() {
        Context context = AdfurikunSdk.getInstance().getAppContext();
        return context != null && AdrurikunBuildConfig.isDetailLog(context);
    }
}
