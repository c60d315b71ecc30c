package jp.quatenex.android.commons.lang;

import android.util.Log;

import jp.quatenex.android.commons.AppConfig;

/**
 * デバッグログを出力するJavaBeansの基本クラス。
 *
 *
 */
public class BaseObject {
    /** デフォルトのLog */
    @Deprecated
    public static final String DEFAULT_LOG_TAG = "n";
    @Deprecated
    protected static final String NULL = "null";

    /**
     * ログ出力を用いたデバッグ。ログレベル DEBUG を使用。
     * @param message メッセージ
     */
    @Deprecated
    protected void debug(Object message) {
        if (AppConfig.isDebug()) {
            logTag();
        }
    }

    /**
     * ログ出力を用いたデバッグ。ログレベル DEBUG を使用。
     * @param message メッセージ
     * @param th スタックトレースの対象となるThrowable
     */
    @Deprecated
    protected void debug(Object message, Throwable th) {
        if (AppConfig.isDebug()) {
            logTag();
        }
    }

    /**
     * ログ出力を用いたデバッグ。ログレベル INFO を使用。
     * @param message メッセージ
     */
    @Deprecated
    protected void info(Object message) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.INFO)) {
        }
    }

    /**
     * ログ出力を用いたデバッグ。ログレベル INFO を使用。
     * @param message メッセージ
     * @param th スタックトレースの対象となるThrowable
     */
    @Deprecated
    protected void info(Object message, Throwable th) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.INFO)) {
        }
    }

    /**
     * ログ出力を用いたデバッグ。ログレベル WARN を使用。
     * @param message メッセージ
     */
    @Deprecated
    protected void warn(Object message) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.WARN)) {
        }
    }

    /**
     * ログ出力を用いたデバッグ。ログレベル WARN を使用。
     * @param message メッセージ
     * @param th スタックトレースの対象となるThrowable
     */
    @Deprecated
    protected void warn(Object message, Throwable th) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.WARN)) {
        }
    }


    /**
     * 例外発生時のログ出力を用いたデバッグ。ログレベル ERROR を使用。
     * @param message メッセージ
     */
    @Deprecated
    protected void error(Object message) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.ERROR)) {
        }
    }

    /**
     * 例外発生時のログ出力を用いたデバッグ。ログレベル ERROR を使用。
     * @param message メッセージ
     * @param th スタックトレースの対象となるThrowable
     */
    @Deprecated
    protected void error(Object message, Throwable th) {
        if (android.util.Log.isLoggable(logTag(), android.util.Log.ERROR)) {
            logTag();
        }
    }

    @Deprecated
    protected String logTag() {
        return DEFAULT_LOG_TAG;
    }
}
