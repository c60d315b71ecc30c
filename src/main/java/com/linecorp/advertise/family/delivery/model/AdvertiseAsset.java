/*
 * Holds one ad asset (URL, size, text, colors, click link and optional VAST video) read from a
 * JSON object with short keys. The no-argument constructor gives an empty placeholder whose link
 * is an empty LinkInfo.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseAsset implements Serializable {

    public VastAd vastAd;
    public String url = null;
    public String text = null;
    private String textColor = null;
    private String backgroundColor = null;
    private String vastXml = null;
    public LinkInfo link = new LinkInfo();
    public boolean unclickable;
    private int width = 0;
    private int height = 0;


    public AdvertiseAsset() {
    }

    public AdvertiseAsset(JSONObject json) throws JSONException {
        this.url = json.optString("url", null);
        this.width = json.optInt("w", 0);
        this.height = json.optInt("h", 0);
        this.text = json.optString("txt", null);
        this.textColor = json.optString("txtclr", null);
        this.backgroundColor = json.optString("bgclr", null);
        this.unclickable = json.optBoolean("unclk", false);


        this.vastXml = json.optString("vast", null);

        // A missing link object still yields an empty LinkInfo, so link is never null after either
        // constructor.
        JSONObject jsonObject = json.optJSONObject("link");
        if (jsonObject != null) {
            this.link = new LinkInfo(jsonObject);
        } else {
            this.link = new LinkInfo();
        }

        // An absent or empty vast string leaves vastAd null, so readers must check it before using
        // VAST data.
        if (vastXml != null && !vastXml.equals("")) {
            this.vastAd = new VastAd(vastXml);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
