/*
 * Parses a VAST XML string into tracking URL lists, click data, progress checkpoints and media
 * files, all at construction time. A pull-parser loop remembers the latest start tag and its
 * attributes, then routes each text node by that tag into the matching field. Progress checkpoints
 * keep their threshold in a sorted array and their URL in a map keyed by the same threshold, which
 * AdEventTracker looks up for PLAYTIME events. Any parse failure is caught and printed, leaving
 * whatever was filled before it.
 */
package com.linecorp.advertise.family.delivery.model;

import com.linecorp.advertise.family.util.DurationParser;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastAd implements Serializable
{
    /**
     * Error, Impression and Viewable texts are appended in document order and these lists start
     * empty, so they are never null.
     */
    public List<String> errorUrls = new ArrayList<>();
    public List<String> impressionUrls = new ArrayList<>();
    public List<String> viewableUrls = new ArrayList<>();

    private String xmlData;

    private String title;
    /**
     * Stays 0 when the VAST has no Duration element.
     */
    private int durationSeconds = 0;
    /**
     * Filled in document order; the getters below always read the first entry.
     */
    private List<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Single-valued fields such as this and the event URLs below hold the last matching element's
     * text when one repeats, and stay null when absent.
     */
    public String clickThroughUrl;
    List<String> clickTrackingUrls = new ArrayList<>();
    String muteUrl;
    String unmuteUrl;

    public String pauseUrl;
    public String resumeUrl;
    public String expandUrl;
    public String collapseUrl;

    /**
     * Threshold arrays stay null until the first matching Tracking event, since ArrayUtils.add on
     * null makes a new one-element array.
     */
    public int[] progressPercents;
    public int[] offsetMillis;
    /**
     * Keyed by the same numbers as the arrays: percentages here, parsed offsets in
     * progressOffsetUrls. A repeated threshold adds a second array entry but the map keeps only
     * the later URL, e.g. two midpoint trackers give [50, 50] and one URL under 50.
     */
    HashMap<Integer, String> progressUrls = new HashMap<>();
    HashMap<Integer, String> progressOffsetUrls = new HashMap<>();

    /**
     * Parsing happens inside the constructor and never throws; a malformed document yields a
     * partly filled object.
     */
    public VastAd(String xmlData)
    {
        this.xmlData = xmlData;
        this.parse();
    }

    private void parse()
    {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(this.xmlData));

            // Tag of the latest START_TAG. It is reset on END_TAG, so text that follows a closing
            // tag is not routed.
            String parentTag = "";
            // Collects attributes from every start tag and is cleared only after a text event, so
            // later attributes overwrite same-named earlier ones and a start tag with no text
            // before the next child passes its attributes on.
            HashMap<String, String> attrMap = new HashMap<>();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        parentTag = parser.getName();
                        if (parser.getAttributeCount() > 0) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                attrMap.put(parser.getAttributeName(i).trim(), parser.getAttributeValue(i).trim());
                            }
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives here; after an end tag parentTag is
                        // empty and matches no case, but the attribute map is still cleared.
                        String content = parser.getText().trim();
                        switch (parentTag) {

                            case "Error":
                                this.errorUrls.add(content);
                                break;
                            case "Impression":
                                this.impressionUrls.add(content);
                                break;
                            case "Viewable":
                                this.viewableUrls.add(content);
                                break;
                            case "AdTitle":
                                this.title = content;
                                break;
                            case "Duration":
                                this.durationSeconds = DurationParser.parseDuration(content);
                                break;
                            case "MediaFile":
                                MediaFile newMediaFile;
                                // Every height branch builds the MediaFile the same way, but
                                // parsing the height still requires the attribute: a missing or
                                // non-numeric height throws and ends parsing through the catch
                                // below.
                                switch (Integer.parseInt(attrMap.get("height"))) {
                                    case 360:
                                        newMediaFile = new MediaFile(attrMap, content);
                                        break;
                                    case 480:
                                        newMediaFile = new MediaFile(attrMap, content);
                                        break;
                                    case 540:
                                        newMediaFile = new MediaFile(attrMap, content);
                                        break;
                                    case 720:
                                        newMediaFile = new MediaFile(attrMap, content);
                                        break;
                                    default:
                                        newMediaFile = new MediaFile(attrMap, content);
                                }
                                this.mediaFiles.add(newMediaFile);
                                break;
                            case "ClickThrough":
                                this.clickThroughUrl = content;
                                break;
                            case "ClickTracking":
                                this.clickTrackingUrls.add(content);
                                break;
                            case "Tracking":
                                // A Tracking element without an event attribute makes this switch
                                // throw, which also ends parsing; unknown event names are ignored.
                                switch (attrMap.get("event")) {
                                    case "start":
                                        // The five quartile events map to fixed percentages 0, 25,
                                        // 50, 75 and 100, stored like percentage progress offsets.
                                        this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, 0);
                                        this.progressUrls.put(0, content);
                                        break;
                                    case "firstQuartile":
                                        this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, 25);
                                        this.progressUrls.put(25, content);
                                        break;
                                    case "midpoint":
                                        this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, 50);
                                        this.progressUrls.put(50, content);
                                        break;
                                    case "thirdQuartile":
                                        this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, 75);
                                        this.progressUrls.put(75, content);
                                        break;
                                    case "complete":
                                        this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, 100);
                                        this.progressUrls.put(100, content);
                                        break;
                                    case "mute":
                                        this.muteUrl = content;
                                        break;
                                    case "unmute":
                                        this.unmuteUrl = content;
                                        break;
                                    case "pause":
                                        this.pauseUrl = content;
                                        break;
                                    case "resume":
                                        this.resumeUrl = content;
                                        break;
                                    case "playerExpand":
                                        expandUrl = content;
                                        break;
                                    case "playerCollapse":
                                        collapseUrl = content;
                                        break;
                                    case "progress":
                                        // Offsets ending in "%" are percentages, others are time offsets
                                        if (attrMap.get("offset").substring(attrMap.get("offset").length() - 1, attrMap.get("offset").length()).equals("%")) {
                                            // E.g. offset "10%" stores 10 in progressPercents and
                                            // keys its URL by 10; a non-percent offset goes
                                            // through DurationParser.parseOffset into offsetMillis
                                            // and progressOffsetUrls instead.
                                            int per = Integer.parseInt(attrMap.get("offset").substring(0, attrMap.get("offset").length() - 1));
                                            this.progressPercents = org.apache.commons.lang3.ArrayUtils.add(this.progressPercents, per);
                                            this.progressUrls.put(per, content);
                                        } else {
                                            int per = DurationParser.parseOffset(attrMap.get("offset"));
                                            this.offsetMillis = org.apache.commons.lang3.ArrayUtils.add(this.offsetMillis, per);
                                            this.progressOffsetUrls.put(per, content);
                                        }
                                        break;
                                }
                                break;
                        }
                        // Clearing after each text node keeps one element's attributes from
                        // leaking into the next text-bearing element.
                        attrMap.clear();
                        break;
                    case XmlPullParser.END_TAG:
                        parser.getName();
                        parentTag = "";
                        break;
                }
                eventType = parser.next();
            }

            // Sorted ascending after parsing, so XML order does not matter: complete listed before
            // start gives [0, 100]. A thrown exception skips this sort.
            if (offsetMillis != null) Arrays.sort(offsetMillis);
            if (progressPercents != null) Arrays.sort(progressPercents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first parsed media file, so it throws IndexOutOfBoundsException when the VAST had
     * no MediaFile text.
     */
    public final String getMediaUrl() {
        return this.mediaFiles.get(0).url;
    }

    /**
     * Width and height likewise come from the first media file, 0 when its attribute was absent.
     */
    public final int getMediaWidth() {
        return this.mediaFiles.get(0).width;
    }

    public final int getMediaHeight() {
        return this.mediaFiles.get(0).height;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
