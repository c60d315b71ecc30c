/*
 * Wraps a three-value State enum and declares nothing else.
 */
package jp.quatenex.linemanga.android.viewer.data;

public class ProgressiveState {

    public enum State {
        WAIT_FOR_DOWNLOAD,
        READY_TO_PLAY,
        LEGACY
    }
}
