/*
 * Coordinates LineVideoView playback: views send start, pause and release requests here, and
 * report prepared, start, pause, completion and error events.
 */
package com.linecorp.multimedia.ui;

public interface VideoViewManager<T> {

    void requestStart(LineVideoView view);

    void onStart();

    void requestPause(LineVideoView view);

    void onPause();

    void requestStop(LineVideoView view);

    void requestRelease(LineVideoView view);

    void onPrepared();

    void onCompletion(LineVideoView view);

    void onError(Exception error);
}
