/*
 * Stream attributes passed to the native probe; size and rotation default to zero.
 */
package com.linecorp.multimedia.transcoding.ffmpeg;

public class MediaInfo {
	public String codecName;
	public String container;
	public int width = 0;
	public int height = 0;
	public int rotation = 0;
}
