/*
 * Lists the two phases the app can run in: release and beta.
 */
package jp.quatenex.android.commons.lang;

/**
 * アプリの動作フェイズ<br>
 */
public enum Phase {
    RELEASE,
    BETA
}
