/*
 * Builds one delivered ad from its JSON payload: eight assets, a default link, tracking URL lists
 * and identifiers, plus two timestamps supplied by the caller. Every asset field is filled, with
 * an empty AdvertiseAsset for an absent key, and link is always non-null, while tracking is null
 * when "trac" is missing. AdEventTracker reads these public fields to pick tracking URLs, and
 * equality rests only on the unique ad id.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseContent implements Serializable {
    private final String appId;
    private final String memberId;
    public final String uniqueAdId;
    public final Long expireTime;
    private final AdType adType;
    private final String promotionUrl;
    public final AdvertiseAsset title;
    public final AdvertiseAsset description;
    public final AdvertiseAsset image;
    public final AdvertiseAsset video;
    public final AdvertiseAsset thumbnail;
    public final AdvertiseAsset icon;
    public final AdvertiseAsset advertiser;
    public final AdvertiseAsset button;
    public final LinkInfo link;
    public final TrackingInfo tracking;

    public final Long serverCreatedTime;
    private final Long createTimeMillis;

    /**
     * The assertions run only when assertions are enabled in the JVM; otherwise null arguments
     * pass through unchecked.
     */
    public AdvertiseContent(JSONObject json, String appId, Long serverCreatedTime, Long createTimeMillis) throws JSONException {
        assert appId != null;
        assert serverCreatedTime != null;
        assert createTimeMillis != null;

        this.uniqueAdId = json.optString("uaid");
        // A missing exp gives 0 rather than null, since optLong falls back to zero.
        this.expireTime = json.optLong("exp");
        // A missing type defaults to "IM", and fromString also maps unknown values to IM.
        this.adType = AdType.fromString(json.optString("type", AdType.IM.name()));
        // parseAsset turns each absent asset key into an empty AdvertiseAsset, so title through
        // button are never null.
        this.title = parseAsset(json.optJSONObject("tit"));
        this.description = parseAsset(json.optJSONObject("des"));
        this.image = parseAsset(json.optJSONObject("img"));
        this.video = parseAsset(json.optJSONObject("vdo"));
        this.thumbnail = parseAsset(json.optJSONObject("thm"));
        this.icon = parseAsset(json.optJSONObject("ico"));
        this.advertiser = parseAsset(json.optJSONObject("adv"));
        this.button = parseAsset(json.optJSONObject("btn"));

        JSONObject jsonObject = json.optJSONObject("link");
        this.link = (jsonObject != null) ? new LinkInfo(jsonObject) : new LinkInfo();

        jsonObject = json.optJSONObject("trac");
        // Unlike link, an absent trac object leaves tracking null rather than empty.
        this.tracking = (jsonObject != null) ? new TrackingInfo(jsonObject) : null;

        this.appId = json.optString("appid");
        this.memberId = json.optString("mid");
        this.promotionUrl = json.optString("prurl");
        this.serverCreatedTime = serverCreatedTime;
        this.createTimeMillis = createTimeMillis;
    }

    private static AdvertiseAsset parseAsset(JSONObject json) throws JSONException {
        return (json != null) ? new AdvertiseAsset(json) : new AdvertiseAsset();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AdvertiseContent))
            return false;

        AdvertiseContent other = (AdvertiseContent) obj;
        // Equality needs both ids non-null; two contents with equal ids match even if every other
        // field differs.
        if (uniqueAdId == null || other.uniqueAdId == null) return false;

        return uniqueAdId.equals(other.uniqueAdId);
    }

    @Override
    public String toString() {
        return "AdvertiseContent{"
                + ", uaid='" + uniqueAdId + '\''
                + ", expire=" + expireTime
                + ", adType=" + adType
                + ", title=" + title
                + ", description=" + description
                + ", image=" + image
                + ", video=" + video
                + ", thumbnail=" + thumbnail
                + ", icon=" + icon
                + ", advertiser=" + advertiser
                + ", button=" + button
                + ", link=" + link
                + ", tracking=" + tracking
                + ", appId='" + appId + '\''
                + ", mid='" + memberId + '\''
                + ", prurl='" + promotionUrl + '\''
                + ", serverCreatedTime=" + serverCreatedTime
                + ", createTimeMillis=" + createTimeMillis
                + "}";
    }
}
