/*
 * Resolves the tracking URLs to fire for one ad event, computing them once in the constructor and
 * exposing them through urls. The tracking type selects the source: the impression, viewable and
 * mute types read TrackingInfo lists, VIDEO reads the ad's parsed VAST data and runs macro
 * expansion, and CLICK reads the clicked asset's LinkInfo trackers. hasUrls then tells callers
 * whether anything is worth sending.
 */
package com.linecorp.advertise.family.delivery.model;

import com.linecorp.advertise.family.util.MacroReplacer;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

import java.util.ArrayList;
import java.util.List;

public class AdEventTracker {
    /**
     * Can be null, e.g. when the chosen link has no click trackers; hasUrls handles that case.
     */
    public final List<String> urls;

    private final AdvertiseContent content;
    private final int height;
    private final AdTrackingType trackingType;
    private final VideoEvent videoEvent;
    private final String playTime;
    private AdvertiseClickType clickType;

    /**
     * videoEvent must be non-null for VIDEO, playTime for the PLAYTIME event and clickType for
     * CLICK, since each is switched on or parsed without a null check; height is used only as a
     * macro value.
     */
    public AdEventTracker(AdvertiseContent content, AdTrackingType trackingType, VideoEvent videoEvent, String playTime, AdvertiseClickType clickType, int height) {
        assert content != null;
        assert trackingType != null;
        this.content = content;
        this.trackingType = trackingType;
        this.videoEvent = videoEvent;
        this.playTime = playTime;
        this.clickType = clickType;
        this.height = height;

        List<String> curl = null;

        switch (this.trackingType) {
            case IMPRESSION_1PX:
                curl = this.content.tracking.impressionUrls;
                break;
            case IMPRESSION_100P:
                curl = this.content.tracking.impression100pUrls;
                break;
            case VIEWABLE:
                curl = this.content.tracking.viewableUrls;
                break;
            case VIEWABLE_100P:
                curl = this.content.tracking.viewable100pUrls;
                break;
            case VIEWABLE_VIDEO:
                curl = this.content.tracking.viewableVideoUrls;
                break;
            case VIDEO:
                // Single-URL VAST events wrap their one URL in this list so every branch hands a
                // List to expandMacros.
                List<String> videoUrls = new ArrayList<>();
                switch (this.videoEvent) {
                    case IMPRESSION:
                        curl = this.content.video.vastAd.impressionUrls;
                        break;
                    case VIEWABLE:
                        curl = this.content.video.vastAd.viewableUrls;
                        break;
                    case PLAYTIME:

                        // playTime is a number plus a one-character unit: "10s" looks up
                        // progressOffsetUrls key 10, while any other suffix, e.g. "25%", looks up
                        // progressUrls key 25.
                        String timeStr = this.playTime.substring(this.playTime.length() - 1, this.playTime.length());

                        int time = Integer.parseInt(this.playTime.substring(0, this.playTime.length() - 1));

                        if (timeStr.equals("s")) {
                            videoUrls.add(this.content.video.vastAd.progressOffsetUrls.get(time));
                            curl = videoUrls;
                        } else {
                            videoUrls.add(this.content.video.vastAd.progressUrls.get(time));
                            curl = videoUrls;
                        }

                        break;
                    case MUTE:
                        videoUrls.add(this.content.video.vastAd.muteUrl);
                        curl = videoUrls;
                        break;
                    case UNMUTE:
                        videoUrls.add(this.content.video.vastAd.unmuteUrl);
                        curl = videoUrls;
                        break;
                    case PAUSE:
                        videoUrls.add(this.content.video.vastAd.pauseUrl);
                        curl = videoUrls;
                        break;
                    case RESUME:
                        videoUrls.add(this.content.video.vastAd.resumeUrl);
                        curl = videoUrls;
                        break;
                    case PLAY_EREXPAND:
                        videoUrls.add(this.content.video.vastAd.expandUrl);
                        curl = videoUrls;
                        break;
                    case PLAY_ERCOLLAPSE:
                        videoUrls.add(this.content.video.vastAd.collapseUrl);
                        curl = videoUrls;
                        break;
                    case ERROR:
                        curl = this.content.video.vastAd.errorUrls;
                        break;
                }
                // Every VIDEO result, including the VAST impression, viewable and error lists,
                // goes through macro expansion, which returns a new list rather than the VAST's
                // own.
                curl = expandMacros(curl);
                break;

            case CLICK:
                LinkInfo linkInfo = null;

                switch (this.clickType) {
                    case TITLE:
                        linkInfo = this.content.title.link;
                        break;
                    case DESCRIPTION:
                        linkInfo = this.content.description.link;
                        break;
                    case IMAGE:
                        linkInfo = this.content.image.link;
                        break;
                    case VIDEO:
                        // A VAST click-through takes precedence over the video asset's JSON link,
                        // and its click trackers are macro-expanded like other VIDEO URLs.
                        if (this.content.video.vastAd != null && this.content.video.vastAd.clickThroughUrl != null) {
                            linkInfo = new LinkInfo();
                            linkInfo.clickUrl = this.content.video.vastAd.clickThroughUrl;
                            linkInfo.clickTrackers = expandMacros(this.content.video.vastAd.clickTrackingUrls);
                        } else {
                            linkInfo = this.content.video.link;
                        }
                        break;
                    case BUTTON:
                        linkInfo = this.content.button.link;
                        break;
                    case THUMBNAIL:
                        linkInfo = this.content.thumbnail.link;
                        break;
                    case ADVERTISER:
                        linkInfo = this.content.advertiser.link;
                        break;
                    case ICON:
                        linkInfo = this.content.icon.link;
                        break;
                }

                // An absent asset link, or one without a click URL, falls back to the ad's own link
                if (linkInfo == null || linkInfo.clickUrl == null)
                    linkInfo = this.content.link;

                // clickTrackers may be null, since LinkInfo stores null for an empty or absent
                // tracker array.
                curl = linkInfo.clickTrackers;
                break;

            case ADMUTE:
                curl = this.content.tracking.admuteUrls;
                break;

            case ADVMUTE:
                curl = this.content.tracking.advmuteUrls;
                break;
        }
        this.urls = curl;
    }

    /**
     * True when at least one entry is non-null: [null, "a"] gives true, while null, [] and [null]
     * give false.
     */
    public final boolean hasUrls() {
        if (this.urls == null) {
            return false;
        }
        int urlCount = 0;

        for (String url : this.urls) {
            if (url != null) {
                urlCount++;
            }
        }

        return urlCount > 0;
    }

    /**
     * Replaces macros in each URL using the ad height and the first VAST media file's URL. If that
     * media URL is null, every entry is dropped and the result is empty; an input of null also
     * gives an empty list. getMediaUrl reads the first media file, so a VAST with no MediaFile
     * throws here when the input is non-empty.
     */
    private List<String> expandMacros(List<String> urls) {
        List<String> trackingUrls = new ArrayList<>();
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                if (content.video.vastAd.getMediaUrl() != null) {
                    trackingUrls.add(MacroReplacer.replaceMacros(height, urls.get(i), content.video.vastAd.getMediaUrl()));
                }
            }
        }
        return trackingUrls;
    }
}
