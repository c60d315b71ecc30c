/*
 * Plain holder for metadata read from a media file, with public fields filled by MediaMetaInfoUtil
 * and a toString that prints every field in quotes.
 */
package com.linecorp.recorder.util;

public class MediaMetaInfo {
    /**
     * Both flags stay false when the retriever reports nothing or a value without "yes".
     */
    public boolean hasAudio;
    public boolean hasVideo;
    /**
     * Text fields hold the retriever's strings as returned, null when a key is absent or
     * extraction stopped early.
     */
    public String mimeType;

    public String title;
    public String album;
    public String artist;
    public String author;

    /**
     * Numeric fields are boxed so that null means unknown; the two average rates are derived from
     * totalBitRate, not read from the file.
     */
    public Integer totalBitRate;
    public Integer videoAvgBitRate;
    public Integer audioAvgBitRate;

    public String cdTrackNumber;
    public String albumArtist;
    public String compilation;
    public String composer;
    public String date;
    public String year;
    public String discNumber;
    /**
     * Parsed from METADATA_KEY_DURATION, which MediaMetadataRetriever reports in milliseconds.
     */
    public Long duration;
    public String genre;
    public String location;
    public String numberOfTracks;
    public String writer;
    public Integer videoWidth;
    public Integer videoHeight;
    public Integer videoRotation;
    public Float capturedFps;

    @Override
    public String toString() {
        // Null fields print as null inside the quotes.
        return "MediaMetaInfo{" +
                "hasAudio='" + hasAudio +
                "', hasVideo='" + hasVideo +
                "', mieType='" + mimeType +
                "', title='" + title +
                "', album='" + album +
                "', albumArtist='" + albumArtist +
                "', artist='" + artist +
                "', author='" + author +
                "', writer='" + writer +
                "', totalBitRate='" + totalBitRate +
                "', videoAvgBitRate='" + videoAvgBitRate +
                "', audioAvgBitRate='" + audioAvgBitRate +
                "', cdTrackNumber='" + cdTrackNumber +
                "', compilation='" + compilation +
                "', composer='" + composer +
                "', date='" + date +
                "', year='" + year +
                "', discNumber='" + discNumber +
                "', duration='" + duration +
                "', genre='" + genre +
                "', location='" + location +
                "', numberOfTracks='" + numberOfTracks +
                "', videoWidth='" + videoWidth +
                "', videoHeight='" + videoHeight +
                "', videoRotation='" + videoRotation +
                "', capturedFps='" + capturedFps + "'}";
    }
}
