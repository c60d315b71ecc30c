/*
 * Rx action run on each timer emission that sends the fragment's playback position to the static
 * VideoPlayerFragment.listener through onProgress, skipping positions of zero or less.
 */
package com.linecorp.advertise.family.view.video.player;

/**
 * 타이머가 돌 때마다 현재 재생 위치를 리스너에 전달한다.
 */
/* default */class PlayPositionCallback implements rx.functions.Action1<Object> {

    final VideoPlayerFragment fragment;

    /* default */PlayPositionCallback(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void call(Object item) {
        if (VideoPlayerFragment.listener != null) {
            if (this.fragment.getPlaybackPosition() > 0) {
                VideoPlayerFragment.listener.onProgress(this.fragment.getPlaybackPosition());
            }
        }
    }
}
