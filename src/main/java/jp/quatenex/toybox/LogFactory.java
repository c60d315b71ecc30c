/*
 * Hands every caller the same toybox logger, created once when the class loads.
 */
package jp.quatenex.toybox;

import jp.quatenex.toybox.system.Logger2;

/**
 * toybox 의 공용 로거를 돌려준다.
 */
public final class LogFactory {

    private static final Logger2 logger = new Logger2("toybox");

    private LogFactory() {
    }

    public static Logger2 getLogger() {
        return logger;
    }
}
