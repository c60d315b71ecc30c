/*
 * Holds an ad link (click URL, fallback URL, click tracker URLs and a numeric policy) parsed from
 * JSON, or empty with the no-argument constructor.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkInfo implements Serializable {
    public String clickUrl = null;
    public String fallbackUrl = null;
    /**
     * Package-private so AdEventTracker can read and set it; null unless the JSON has a non-empty
     * ctrac array.
     */
    List<String> clickTrackers = null;
    private int policy = 1;

    public LinkInfo() {
    }

    public LinkInfo(JSONObject json) throws JSONException {
        this.clickUrl = json.optString("curl", null);
        this.fallbackUrl = json.optString("furl", null);
        this.clickTrackers = parseStringList(json.optJSONArray("ctrac"));
        // The policy comes from "ebp" and defaults to 1, the same as the field initializer.
        this.policy = json.optInt("ebp", 1);
    }

    /**
     * Returns null instead of an empty list, unlike TrackingInfo's parser.
     */
    private static List parseStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return (list.size() > 0) ? list : null;
    }

    @Override
    public String toString() {
        return "LinkInfo{"
                + "curl='" + clickUrl + '\''
                + ", furl='" + fallbackUrl + '\''
                + ", ctrac=" + clickTrackers
                + ", ebp=" + policy
                + '}';
    }
}
