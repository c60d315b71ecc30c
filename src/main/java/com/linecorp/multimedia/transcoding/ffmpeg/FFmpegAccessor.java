package com.linecorp.multimedia.transcoding.ffmpeg;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FFmpegAccessor {

	private static String TAG = "FFmpegAccessor";

	/**
	 * cancelTranscoding builds this same path, so the launcher gets the same executable for run
	 * and cancel.
	 */
	private static String getFFmpegPath(Context context) {
		return context.getApplicationInfo().nativeLibraryDir + "/libffmpegencoder.so";
	}

	/**
	 * Returns 10000 if the launcher library can't load, 1000 if the probe reports it, otherwise
	 * the status of the run.
	 */
	public static int transcode(Context ctx, String inputPath, String outputPath, FFmpegCommandListener ffmpegCmd,
								TranscodingProgressUpdatable callback) throws Throwable {

		/** path of the ffmpeg encoder library **/
		String ffmpeg = getFFmpegPath(ctx);

		/** load library **/
		boolean success = FFmpegLauncher.load(ctx);
		if (!success) {
			return 10000;
		}

		/** instance of ffmpeg launcher */
		final FFmpegLauncher ffmpegLauncher = new FFmpegLauncher();

		/** probe video */
		String[] probe = new String[]{"ffprobe", "-show_streams", "-i", inputPath};
		// The probe fills width, height and rotation; the listener gets the same object before
		// building its command.
		MediaInfo vInfo = new MediaInfo();
		int transcodingStatus = ffmpegLauncher.probe(ffmpeg, probe, vInfo);
		if (transcodingStatus == 1000) {
			return transcodingStatus;
		}

		List<String> cmdChunk = null;
		if (ffmpegCmd != null) {
			cmdChunk = ffmpegCmd.buildCommand(inputPath, outputPath, vInfo);
		}

		// A null list from the listener, or no listener at all, falls back to this default
		// command.
		if (cmdChunk == null) {
			cmdChunk = new ArrayList<String>();
			cmdChunk.add("ffmpeg");
			cmdChunk.add("-i");
			cmdChunk.add(inputPath);

			/** Audio encoding parameters */
			cmdChunk.add("-shortest");
			cmdChunk.add("-acodec");
			cmdChunk.add("aac");
			cmdChunk.add("-ab");
			cmdChunk.add("96k");
			cmdChunk.add("-ar");
			cmdChunk.add("22050");

			/** encoding parameters */
			cmdChunk.add("-strict");
			cmdChunk.add("-2");
			cmdChunk.add("-cpuflags");
			cmdChunk.add("neon");
			cmdChunk.add("-sws_flags");
			cmdChunk.add("fast_bilinear");

			/** Video encoding parameters */
			cmdChunk.add("-vcodec");
			cmdChunk.add("mpeg4");
			cmdChunk.add("-g");
			cmdChunk.add("60");
			cmdChunk.add("-refs");
			cmdChunk.add("1");
			cmdChunk.add("-vsync");
			cmdChunk.add("0");
			cmdChunk.add("-vb");
			cmdChunk.add("960k");

			/** original width and height */
			int videoWidth = vInfo.width;
			int videoHeight = vInfo.height;

			/** currently, spec of output video is no bigger than VGA */
			float widthToHeightRatio = (float) videoWidth / videoHeight;
			StringBuilder scaleLine = new StringBuilder("scale=");

			final int MAX_VIDEO_WIDTH = 640;
			final int MAX_VIDEO_HEIGHT = 480;

			// Example: 1280x720 gives ratio 1.78, so scale=640.0:'trunc(640.0/a/2)*2' and height
			// 360. A 480x640 source gives height 480.0 and width 360. Smaller inputs keep their
			// size. Floats print with ".0".
			if (widthToHeightRatio > 4f/3) {
				float scaledWidth = Math.min(videoWidth, MAX_VIDEO_WIDTH);
				scaleLine.append(scaledWidth);
				scaleLine.append(":");
				scaleLine.append("'trunc("); // prevent conversion error at below actual width is not even number
				scaleLine.append(scaledWidth);
				scaleLine.append("/a/2)*2'");

			} else {
				/** resize width and height */
				float scaledHeight = Math.min(videoHeight, MAX_VIDEO_HEIGHT);
				scaleLine.append("'trunc("); // prevent conversion error at below actual width is not even number
				scaleLine.append(scaledHeight);
				scaleLine.append("*a/2)*2'");
				scaleLine.append(":");
				scaleLine.append(scaledHeight);
			}

			// The scale filter comes before any transpose, so the caps apply to the stored frame.
			// rotate=0 clears the tag so players don't rotate the frame a second time.
			String widthHeightParams = scaleLine.toString();

			/** rotate the picture according to the rotation of the original video */
			if (vInfo.rotation == 90) {
				cmdChunk.add("-vf");
				cmdChunk.add(widthHeightParams + ",transpose=1");
				cmdChunk.add("-metadata:s:v:0");
				cmdChunk.add("rotate=0");
			} else if (vInfo.rotation == 180) {
				cmdChunk.add("-vf");
				cmdChunk.add(widthHeightParams + ",transpose=2,transpose=2");
				cmdChunk.add("-metadata:s:v:0");
				cmdChunk.add("rotate=0");
			} else if (vInfo.rotation == 270) {
				cmdChunk.add("-vf");
				cmdChunk.add(widthHeightParams + ",transpose=2");
				cmdChunk.add("-metadata:s:v:0");
				cmdChunk.add("rotate=0");
			} else {
				cmdChunk.add("-vf");
				cmdChunk.add(widthHeightParams);
			}

			/** other parameters */
			cmdChunk.add("-r");
			cmdChunk.add("30");

			/** Muxer parameters */
			cmdChunk.add("-movflags");
			cmdChunk.add("faststart");

			/** output video */
			cmdChunk.add("-y");
			// The output path must stay last; -y lets an existing file be overwritten.
			cmdChunk.add(outputPath);
		}

		/** allocate memory for command array */
		String cmdArray[] = new String[cmdChunk.size()];
		cmdChunk.toArray(cmdArray);

		/** execute ffmpeg command */
		transcodingStatus = ffmpegLauncher.run(ffmpeg, cmdArray, callback);

		return transcodingStatus;
	}

	public static void cancelTranscoding(Context context) {
		String ffmpeg = getFFmpegPath(context);
		FFmpegLauncher ffmpegLauncher = new FFmpegLauncher();
		ffmpegLauncher.cancel(ffmpeg);
	}
}
