/*
 * Holds one static method that reads AppConfig's debug flag into a local.
 */
package jp.quatenex.linemanga.android.utils;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class LogWrapper {
    static public void checkDebugFlag() {
        boolean debug = AppConfig.isDebug();
    }

}
