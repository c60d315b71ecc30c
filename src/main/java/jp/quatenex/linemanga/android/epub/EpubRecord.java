/*
 * Debug-only timing log. Each call prints a tag with the milliseconds since the previous call,
 * using one static timestamp shared by all callers. When debug is off, it does nothing.
 */
package jp.quatenex.linemanga.android.epub;

import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class EpubRecord {
    /**
     * Zero means there is no earlier record, so the next call prints "0 ms". For example, after a
     * reset, calls at times 1000 and 1250 print 0 ms and then 250 ms.
     */
    private static long lastTimeMillis;

    public static void log(String tag) {
        log(tag, false);
    }

    // Logs the time elapsed since the previous record; reset starts a new measurement.
    public static void log(String tag, boolean reset) {
        if (AppConfig.debugEnabled) {
            if (reset) {
                lastTimeMillis = 0;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("-----EPUB RECORD-----  ");
            sb.append(tag);
            sb.append("  :  ");
            long currentTimeMillis = System.currentTimeMillis();
            if (lastTimeMillis == 0) {
                sb.append("0 ms");
            } else {
                sb.append(currentTimeMillis - lastTimeMillis);
                sb.append(" ms");
            }
            lastTimeMillis = currentTimeMillis;
            DebugLog.log(sb.toString());
        }
    }
}
