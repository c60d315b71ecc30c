/*
 * Formats error reports and routes them to NeloLog at a chosen severity. reportError and
 * reportErrorDetail build one comma-joined message and log it at INFO, and logWithClass builds a
 * tag from class names. Both paths end in logToNelo, which maps each level to one NeloLog call.
 * logDebugMessage logs a tag and text without a throwable.
 */
package jp.quatenex.linemanga.android.utils;

import android.text.TextUtils;

import com.nhncorp.nelo2.android.NeloLog;

import jp.quatenex.linemanga.android.LineManga;

public class NeloUtil {
    public static long reportTimestamp = 0;

    /**
     * Severity used to choose the NeloLog call; each constant keeps a numeric code, but nothing
     * here reads it.
     */
    public enum NeloDebugLevel {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        FATAL(4);

        private final int code;

        NeloDebugLevel(int code) {
            this.code = code;
        }
    }
    
    /**
     * Throwable that reportError passes so that logToNelo, which does nothing for a null
     * throwable, still logs. It reports no stack trace and a fixed message, and reportErrorDetail
     * leaves that message out of the text.
     */
    static class CustomApiError extends Exception {
        @Override
        public StackTraceElement[] getStackTrace() {
            return new StackTraceElement[0];
        }

        @Override
        public String getMessage() {
            return "Api Error info";
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }

    public static void reportError(String message, String extraString) {
        reportErrorDetail(message, new CustomApiError(), extraString);
    }

    /**
     * e must not be null when errorInfo is non-empty, because its message is read. Empty errorInfo
     * logs nothing. Example: "Load failed" with member id 123, exception message timeout and extra
     * id=5 becomes "Load failed, 123, timeout, id=5"; with member id 0 and no extras it stays
     * "Load failed".
     */
    public static void reportErrorDetail(String errorInfo, Throwable e, String extraString) {
        if (TextUtils.isEmpty(errorInfo)) return;

        // ・現行の送信する値
        //  ・ログ種別ごとのエラーメッセージ ＋「, メンバーID」
        //  ・(キャッチした例外のエラーメッセージ)
        //  ・(ログ種別ごとの補足情報)
        //    ＊例外のエラーメッセージや補足情報がない場合は記録しない
        if (LineManga.getInstance().memberId != 0) {
            errorInfo += ", " + LineManga.getInstance().memberId;
        }
        if (!(e instanceof CustomApiError) && !TextUtils.isEmpty(e.getMessage())) {
            errorInfo += ", " + e.getMessage();
        }
        if (!TextUtils.isEmpty(extraString)) {
            errorInfo += ", " + extraString;
        }
        logToNelo(NeloDebugLevel.INFO, e, errorInfo, null);
    }

    public static void logWithClass(NeloDebugLevel level, Throwable e, Class clazz, String errorInfo) {
        // Example: class com.a.Reader with an IOException and info eof gives the tag "com.a.Reader
        // java.io.IOException eof". A null class or throwable leaves that slot empty, and a null
        // throwable means logToNelo logs nothing.
        String tag = (clazz == null ? "" : clazz.getName()) + " " + (e == null ? "" : e.getClass().getName());
        if (!TextUtils.isEmpty(errorInfo)) {
            tag += " " + errorInfo;
        }
        logToNelo(level, e, tag, null);
    }

    public static void logToNelo(NeloDebugLevel level, Throwable e, String tag, String log) {
        // Without a throwable nothing is logged, whatever the level.
        if (e == null) return;

        // Each level picks its own NeloLog method. A non-empty log selects the form that takes it
        // as an extra argument, and in both forms the throwable's class name is passed along with
        // the tag.
        switch (level) {
        case INFO:
            if (!TextUtils.isEmpty(log)) {
                NeloLog.b(e, e.getClass().getName(), tag, log);
            } else {
                NeloLog.b(e, e.getClass().getName(), tag);
            }
            break;
        case DEBUG:
            if (!TextUtils.isEmpty(log)) {
                NeloLog.a(e, e.getClass().getName(), tag, log);
            } else {
                NeloLog.a(e, e.getClass().getName(), tag);
            }
            break;
        case WARN:
            if (!TextUtils.isEmpty(log)) {
                NeloLog.c(e, e.getClass().getName(), tag, log);
            } else {
                NeloLog.c(e, e.getClass().getName(), tag);
            }
            break;
        case FATAL:
            if (!TextUtils.isEmpty(log)) {
                NeloLog.e(e, e.getClass().getName(), tag, log);
            } else {
                NeloLog.e(e, e.getClass().getName(), tag);
            }
            break;
        case ERROR:
            if (!TextUtils.isEmpty(log)) {
                NeloLog.d(e, e.getClass().getName(), tag, log);
            } else {
                NeloLog.d(e, e.getClass().getName(), tag);
            }
            break;
        }
    }
    
    /**
     * Logs a tag and text with no throwable; a null level matches none of the branches and logs
     * nothing.
     */
    public static void logDebugMessage(NeloDebugLevel level, String tag, String log) {
        if (level == NeloDebugLevel.DEBUG) {
            if (!TextUtils.isEmpty(null)) {
                NeloLog.a(tag, log);
            } else {
                NeloLog.b(tag, log);
            }
        } else if (level == NeloDebugLevel.INFO) {
            if (!TextUtils.isEmpty(null)) {
                NeloLog.c(tag, log);
            } else {
                NeloLog.d(tag, log);
            }
        } else if (level == NeloDebugLevel.WARN) {
            if (!TextUtils.isEmpty(null)) {
                NeloLog.e(tag, log);
            } else {
                NeloLog.f(tag, log);
            }
        } else if (level == NeloDebugLevel.ERROR) {
            if (!TextUtils.isEmpty(null)) {
                NeloLog.g(tag, log);
            } else {
                NeloLog.h(tag, log);
            }
        } else if (level == NeloDebugLevel.FATAL) {
            if (!TextUtils.isEmpty(null)) {
                NeloLog.i(tag, log);
            } else {
                NeloLog.j(tag, log);
            }
        }
    }

}
