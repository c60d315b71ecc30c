package com.linecorp.multimedia.transcoding.ffmpeg;

import java.util.List;

/**
 * A non-null list replaces the whole default command, so it must include the leading program name
 * and the output path.
 */
public interface FFmpegCommandListener {
	/**
	 * @param inputPath Input(Original) file path
	 * @param outputPath Output(Transcoded) file path
	 * @param vInfo Video attributes of original video file
	 * 
	 * @return command arguments, or null to use the default command
	 */	
	public List<String> buildCommand(String inputPath, String outputPath, MediaInfo vInfo);
}
