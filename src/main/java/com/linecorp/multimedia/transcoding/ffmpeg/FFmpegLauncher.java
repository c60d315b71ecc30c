/*
 * Loads the native launcher library once per process and declares three native entry points that
 * run, cancel or probe an ffmpeg command through the library at the given path.
 */
package com.linecorp.multimedia.transcoding.ffmpeg;

import android.content.Context;

public class FFmpegLauncher {
	public native int run(String jniPath, String[] cmd, TranscodingProgressUpdatable callback);
	public native int cancel(String jniPath);
	public native int probe(String jniPath, String[] cmd, MediaInfo mediaInfo);
	
	private static boolean loaded = false;
	
	public static final boolean load(Context appContext)
	{
		// The app's native library directory is tried first, then a fixed system path; if both
		// throw, false is returned and loaded stays false.
		if (!loaded) {
			try {
				System.load(appContext.getApplicationInfo().nativeLibraryDir + "/libffmpeglauncher.so");
				loaded = true;
			} catch (Throwable err) {
				if (loaded) {
					return true;
				}
				// Any Throwable from this second load returns false.
				try {
					// fully hard-coded path, eek
					System.load("/system/lib/libffmpeglauncher.so");
					loaded = true;
				} catch (Throwable e) {
					return false;
				}
			}

		}
		return loaded;
	}
}
