package com.linecorp.multimedia.ui;

/**
 * Receives completion, error, start, pause and prepared events.
 */
public interface VideoViewManagerListener<T> {
    void onCompletion(LineVideoView video);

    void onError(Exception error);

    void onStart();

    void onPause();

    void onPrepared();
}
