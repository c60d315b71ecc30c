/*
 * Serializable pair of an arbitrary info object and an MMVideoState, which putIntoIntent stores in
 * an Intent under "video_activity_result". Serializing it needs the runtime value of info to be
 * Serializable as well.
 */
package com.linecorp.multimedia.ui.fullscreen;

import android.content.Intent;

import java.io.Serializable;

public class VideoActivityResult implements Serializable {

    public final MMVideoState videoState;
    private final Object info;

    public VideoActivityResult(Object info, MMVideoState videoState) {
        this.info = info;
        this.videoState = videoState;
    }

    public static void putIntoIntent(Intent intent, VideoActivityResult result) {
        intent.putExtra("video_activity_result", result);
    }

    @Override
    public String toString() {
        return "[VideoActivityResult] info:" + info + ", videoState:" + videoState;
    }

}
