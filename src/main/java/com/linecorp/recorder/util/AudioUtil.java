/*
 * Maps a requested input channel count to an AudioFormat channel mask: 2 gives stereo, 3 gives
 * left, right and front, and 4 adds front and back to stereo.
 */
package com.linecorp.recorder.util;

import android.media.AudioFormat;

public class AudioUtil {

    public static int getChannelConfig(int channelCount) {
        int channelConfig;
        switch (channelCount) {
            case 2:
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;
            case 3:
                channelConfig = AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT | AudioFormat.CHANNEL_IN_FRONT;
                break;
            case 4:
                channelConfig = AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_FRONT | AudioFormat.CHANNEL_IN_BACK;
                break;
            // Any other count, including 1, 0 or a negative value, falls back to
            // CHANNEL_IN_DEFAULT.
            default:
                channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
                break;
        }
        return channelConfig;
    }
}
