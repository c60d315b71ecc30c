package com.linecorp.advertise.family.view.video;

/**
 * video play state
 */
public enum PlaybackState {
    /**
     * READY shows the play button only after a successful load. PLAY is the only state that hides
     * the thumbnail.
     */
    LOADING,
    READY,
    PLAY,
    FINISH;
}
