/*
 * Holds app-wide settings (a debug flag, an app phase, and an NSTAT send flag and phase) in static
 * fields. Static accessors read and write them, so every caller shares one copy. The fields are
 * volatile, so a value set on one thread is seen by readers on other threads.
 */
package jp.quatenex.android.commons;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.Phase;

/**
 * アプリとしての基本的な設定項目<br>
 *
 */
@ThreadSafe
public class AppConfig {
    /**
     * Each field keeps its default until its setter runs, and each setter changes only its own
     * field.
     */
    private static volatile boolean debug = false;
    private static volatile Phase phase = Phase.RELEASE;
    private static volatile boolean nstatSendable = true;
    private static volatile Phase nstatPhase = Phase.RELEASE;

    protected AppConfig() {
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * debugモードの有効/無効設定<br>
     * Application#onCreateで設定してください。<br>
     * default = false<br>
     *
     * @param debug  デバッグモード 有効/無効
     */
    public static void setDebug(final boolean debug) {
        AppConfig.debug = debug;
    }

    public static Phase getNstatPhase() {
        return nstatPhase;
    }

    /**
     * NSTATのフェイズを設定<br>
     * Application#onCreateで設定してください。<br>
     * default = Phase.RELEASE<br>
     *
     * @param phase NSTATフェイズ
     */
    public static void setNstatPhase(final Phase phase) {
        nstatPhase = (phase == null) ? Phase.RELEASE : phase;
    }

    public static boolean isNstatSendable() {
        return nstatSendable;
    }

    public static void setNstatSendable(final boolean sendable) {
        nstatSendable = sendable;
    }

    public static Phase getPhase() {
        return phase;
    }

    /**
     * 現時点のphaseを設定する<br>
     * Application#onCreateで設定してください。<br>
     * default = Phase.RELEASE<br>
     *
     * @param currentPhase アプリの現在のPhase
     */
    public static void setPhase(final Phase currentPhase) {
        // A null argument falls back to RELEASE, as in setNstatPhase, so getPhase and
        // getNstatPhase never return null.
        phase = (currentPhase == null) ? Phase.RELEASE : currentPhase;
    }
}
