/*
 * Reads file metadata and finds seek start times that line up across tracks, using Android's
 * MediaMetadataRetriever and MediaExtractor. extractMetaInfo copies retriever keys into a
 * MediaMetaInfo, then splits the total bit rate between audio and video; when both are present it
 * calls estimateAudioBitRate to measure the audio share from sampled packets. findSyncTime seeks
 * every track in two passes, using recordFirstSampleTimes to note each track's first sample time
 * and findFarthestTime to pick the one farthest from the seek point. Metadata failures leave
 * fields null instead of throwing.
 */
package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaMetaInfoUtil {

    /**
     * Does not throw for unreadable input: an exception in the main try ends extraction, keeps the
     * fields already set and still releases the retriever.
     */
    public static MediaMetaInfo extractMetaInfo(String srcPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final MediaMetaInfo metaInfo = new MediaMetaInfo();

        try {
            retriever.setDataSource(srcPath);

            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            metaInfo.hasAudio = hasAudio != null && hasAudio.contains("yes");
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            metaInfo.hasVideo = hasVideo != null && hasVideo.contains("yes");

            metaInfo.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            metaInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metaInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metaInfo.albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            metaInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metaInfo.author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            metaInfo.writer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);

            // Each numeric key has its own try, so a missing or non-numeric value leaves just that
            // field null and extraction goes on.
            try {
                String totalBitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                metaInfo.totalBitRate = Integer.parseInt(totalBitRate);
            } catch (Exception ignore) {
            }

            metaInfo.cdTrackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            metaInfo.compilation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
            metaInfo.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            metaInfo.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            metaInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            metaInfo.discNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);

            try {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                metaInfo.duration = Long.parseLong(duration);
            } catch (Exception ignore) {
            }

            metaInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            metaInfo.location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            metaInfo.numberOfTracks = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);

            try {
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                metaInfo.videoWidth = Integer.parseInt(videoWidth);
            } catch (Exception ignore) {
            }
            try {
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                metaInfo.videoHeight = Integer.parseInt(videoHeight);
            } catch (Exception ignore) {
            }
            try {
                String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                metaInfo.videoRotation = Integer.parseInt(videoRotation);
            } catch (Exception ignore) {
            }
            // A missing or unparsable frame rate throws to the outer catch; as this is the last
            // key, only capturedFps stays null.
            String capturedFps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            metaInfo.capturedFps = Float.parseFloat(capturedFps);

        } catch (Exception ignore) {
        } finally {
            // release() declares IOException on API 29 and later
            try { retriever.release(); } catch (java.io.IOException ignore) { }
        }

        // The averages are derived only when a total is known; with neither flag set, both stay
        // null.
        if (metaInfo.totalBitRate != null) {
            if (metaInfo.hasAudio && metaInfo.hasVideo) {
                Integer audioBitRate = estimateAudioBitRate(srcPath);
                if (audioBitRate != null) {
                    metaInfo.audioAvgBitRate = audioBitRate;
                    // Example: a total of 2000000 with an estimated audio rate of 128000 gives a
                    // video rate of 1872000.
                    metaInfo.videoAvgBitRate = metaInfo.totalBitRate - metaInfo.audioAvgBitRate;
                } else {
                    // Without an audio estimate the whole total is credited to video and the audio
                    // average stays null.
                    metaInfo.videoAvgBitRate = metaInfo.totalBitRate;
                }
            } else if (metaInfo.hasAudio && !metaInfo.hasVideo) {
                metaInfo.audioAvgBitRate = metaInfo.totalBitRate;
            } else if (!metaInfo.hasAudio && metaInfo.hasVideo) {
                metaInfo.videoAvgBitRate = metaInfo.totalBitRate;
            }
        }

        return metaInfo;
    }

    /**
     * Estimates the audio bit rate in bits per second from the sizes and timestamps of a few audio
     * samples; returns null when there is no audio track, nothing was measured or the extractor
     * throws.
     */
    private static Integer estimateAudioBitRate(String path) {
        MediaExtractor media = new MediaExtractor();
        try {
            media.setDataSource(path);

            Integer peakAudioBtiRate = null;

            int trackCount = media.getTrackCount();
            boolean hasAudio = false;
            // Defaults used unless an audio track's format changes them: a 4 MiB read buffer and
            // 10 sampling rounds.
            int maxInputSize = 4*1024*1024;
            int max = 10;
            long step = 0;
            for (int index = 0; index < trackCount; ++index) {
                MediaFormat format = media.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Every audio track is selected and every other track unselected; settings from
                // later audio tracks overwrite those from earlier ones.
                if (mime != null && mime.startsWith("audio")) {
                    Integer temp = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    Long duration = format.getLong(MediaFormat.KEY_DURATION);
                    // Tracks longer than 3000000 microseconds are sampled in rounds a tenth of the
                    // duration apart; shorter ones, or ones without a duration, get a single round
                    // from the start.
                    if (duration != null && duration > 3000000) {
                        step = duration / 10;
                    } else {
                        max = 1;
                    }
                    if (temp != null) {
                        maxInputSize = temp;
                    }
                    media.selectTrack(index);
                    hasAudio = true;
                } else {
                    media.unselectTrack(index);
                }
            }

            if (!hasAudio) return null;

            ByteBuffer tempData = ByteBuffer.allocateDirect(maxInputSize);
            int frameCount = 3;

            long timeUs, lastTimeUs = 0;
            long dataSize = 0;
            long totalAudioTime = 0;
            for (int n = 0; n < max; n++) {
                timeUs = media.getSampleTime();

                for (int i = 0; i < frameCount; i++) {
                    int sampleTrackIndex = media.getSampleTrackIndex();
                    if (sampleTrackIndex < 0) break;

                    media.readSampleData(tempData, 0);
                    // getSampleTime is read before advance, so the first sample of a round adds 0
                    // and each later one adds its gap back to the previous sample.
                    lastTimeUs = media.getSampleTime();
                    totalAudioTime = totalAudioTime + lastTimeUs - timeUs;
                    timeUs = lastTimeUs;
                    dataSize += tempData.remaining();
                    media.advance();
                }

                // Adds the gap to the next sample so a round spans all the samples it read.
                // Example: three 500-byte samples 20000 microseconds apart add 1500 bytes and
                // 60000 microseconds.
                if (media.getSampleTrackIndex() >= 0) {
                    lastTimeUs = media.getSampleTime();
                    totalAudioTime = totalAudioTime + lastTimeUs - timeUs;
                    timeUs = lastTimeUs;
                }

                // Moves to the start of the next tenth, snapping back to a sync sample; nothing is
                // read after the seek that follows the final round.
                media.seekTo(step * (n + 1), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            // No measurable span or no bytes gives null, which also avoids dividing by zero.
            if (totalAudioTime <= 0 || dataSize <= 0) return null;

            // Bytes per microsecond times 8 times 1000000 gives bits per second; the example above
            // yields 1500 / 60000 * 8 * 1000000 = 200000.
            peakAudioBtiRate = (int) (((float) dataSize / totalAudioTime) * 8 * (1000 * 1000));

            return peakAudioBtiRate;
        } catch (Exception ignore) {
            return null;
        } finally {
            media.release();
        }
    }

    /**
     * Seeks all tracks to startTimeUs with the given MediaExtractor mode and takes the first
     * sample time farthest from it, then seeks again from that time with the mode reversed and
     * returns the first time farthest from it; throws when there are no tracks or no track yields
     * a sample.
     */
    public static long findSyncTime(String sourcePath, long startTimeUs, int seekTo) throws Exception {
        Long[] tracks;

        MediaExtractor media = new MediaExtractor();
        try {
            media.setDataSource(sourcePath);
            int trackCount = media.getTrackCount();
            if (trackCount <= 0) {
                throw new Exception("Not available tracks.");
            }
            tracks = new Long[trackCount];

            for (int t = 0; t < trackCount; t++) {
                media.selectTrack(t);
            }

            media.seekTo(startTimeUs, seekTo);
            recordFirstSampleTimes(media, tracks);
        } finally {
            media.release();
        }

        // Example: a previous-sync seek to 5000000 that lands video at 4000000 and audio at
        // 4990000 picks 4000000, the larger gap.
        Long reasonable = findFarthestTime(tracks, startTimeUs);
        if (reasonable == null) {
            throw new Exception("Not found reasonable start time.");
        }

        media = new MediaExtractor();
        try {
            media.setDataSource(sourcePath);
            int trackCount = media.getTrackCount();
            tracks = new Long[trackCount];

            for (int t = 0; t < trackCount; t++) {
                media.selectTrack(t);
            }

            // The second seek goes the opposite way: previous becomes next, next becomes previous,
            // closest moves back toward startTimeUs, and any other mode passes through unchanged.
            switch (seekTo) {
                case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
                    seekTo = MediaExtractor.SEEK_TO_NEXT_SYNC;
                    break;
                case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                    if (reasonable < startTimeUs) {
                        seekTo = MediaExtractor.SEEK_TO_NEXT_SYNC;
                    } else {
                        seekTo = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
                    }
                    break;
                case MediaExtractor.SEEK_TO_NEXT_SYNC:
                    seekTo = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
                    break;
                default:
                    // do nothing
                    break;
            }

            media.seekTo(reasonable, seekTo);
            recordFirstSampleTimes(media, tracks);
        } finally {
            media.release();
        }

        // Distances are now measured from the first-pass time, not from startTimeUs.
        reasonable = findFarthestTime(tracks, reasonable);
        if (reasonable == null) {
            throw new Exception("Not found reasonable start time.");
        }

        return reasonable;
    }

    /**
     * Walks the interleaved samples of the selected tracks and stores the first timestamp seen for
     * each track index; stops once every slot is filled or the samples run out, leaving the slots
     * of tracks without samples null.
     */
    private static void recordFirstSampleTimes(MediaExtractor extractor, Long[] outFirstSamples) {
        int recordedCount = 0;
        while (true) {
            int sampleTrackIndex = extractor.getSampleTrackIndex();
            if (sampleTrackIndex < 0) break;

            if (outFirstSamples[sampleTrackIndex] == null) {
                outFirstSamples[sampleTrackIndex] = extractor.getSampleTime();
                ++recordedCount;
            }

            if (recordedCount == outFirstSamples.length) break;

            extractor.advance();
        }
    }

    /**
     * Returns the entry with the largest absolute distance from startTimeUs, skipping nulls; ties
     * keep the earlier track, and all-null input gives null.
     */
    private static Long findFarthestTime(Long[] tracks, long startTimeUs) {
        Long reasonableSample = null;
        long longestDuration = Long.MIN_VALUE;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == null) continue;

            long duration = Math.abs(startTimeUs - tracks[i]);
            if (duration > longestDuration) {
                longestDuration = duration;
                reasonableSample = tracks[i];
            }
        }

        return reasonableSample;
    }
}
