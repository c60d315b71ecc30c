package com.linecorp.multimedia.ui;

/**
 * Receives an attached view along with error, start, pause and prepared events.
 */
public interface VideoViewManagerListener<T> {
    void onAttached(LineVideoView video);

    void onError(Exception error);

    void onStart();

    void onPause2();

    void onPrepared();
}
