/*
 * Holds one VAST media file: its URL plus the attributes of the MediaFile element, with numbers
 * and flags converted from their string form. VastAd builds it during parsing and reads url, width
 * and height for the first file.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;
import java.util.HashMap;

public class MediaFile implements Serializable {

    String url;
    private String fileId;
    private String delivery;
    private String type;
    private int bitrate;
    int width;
    int height;
    private boolean scalable;
    private int minBitrate;
    private int maxBitrate;
    private boolean maintainAspectRatio;
    private String codec;

    /**
     * mediaMap holds the element's attribute strings and url its trimmed text content, both
     * supplied by VastAd.
     */
    public MediaFile(HashMap<String, String> mediaMap, String url) {

        this.url = url;

        this.fileId = mediaMap.get("id");
        this.delivery = mediaMap.get("delivery");
        this.type = mediaMap.get("type");

        // Numeric attributes are parsed only when present, so an absent one stays 0, while a
        // non-numeric value such as "720p" throws NumberFormatException.
        if (mediaMap.get("bitrate") != null) this.bitrate = Integer.parseInt(mediaMap.get("bitrate"));
        if (mediaMap.get("width") != null) this.width = Integer.parseInt(mediaMap.get("width"));
        if (mediaMap.get("height") != null) this.height = Integer.parseInt(mediaMap.get("height"));
        if (mediaMap.get("minBitrate") != null) this.minBitrate = Integer.parseInt(mediaMap.get("minBitrate"));
        if (mediaMap.get("maxBitrate") != null) this.maxBitrate = Integer.parseInt(mediaMap.get("maxBitrate"));

        // Only the exact lowercase string "true" sets a flag; "TRUE", "1" or a missing attribute
        // all give false.
        if (mediaMap.get("scalable") != null && mediaMap.get("scalable").equals("true")) this.scalable = true;
        else this.scalable = false;

        if (mediaMap.get("maintainAspectRatio") != null && mediaMap.get("maintainAspectRatio").equals("true")) this.maintainAspectRatio = true;
        else this.maintainAspectRatio = false;

        // codec stays null when the attribute is absent.
        this.codec = mediaMap.get("codec");
    }

    @Override
    public String toString() {

        return "MediaFile{" +
                "url='" + url + '\'' +
                ", id='" + fileId + '\'' +
                ", delivery='" + delivery + '\'' +
                ", type='" + type + '\'' +
                ", bitrate='" + bitrate + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", minBitrate='" + minBitrate + '\'' +
                ", maxBitrate='" + maxBitrate + '\'' +
                ", scalable=" + scalable +
                ", maintainAspectRatio=" + maintainAspectRatio +
                ", codec='" + codec + '\'' +
                '}';
    }
}
