/*
 * Empty marker type, passed as the callback to the native run call.
 */
package com.linecorp.multimedia.transcoding.ffmpeg;

public interface TranscodingProgressUpdatable {
}
