/*
 * Serializable pair of a playback position and a source string, held in public final fields.
 */
package com.linecorp.advertise.family.view.video;

import java.io.Serializable;

/**
 * simple video playback parameter object
 */
public class VideoPlaybackArgs implements Serializable {
    public final int position;
    public final String source;

    public VideoPlaybackArgs(int position, String source) {
        this.position = position;
        this.source = source;
    }
}
