/*
 * Holds the tracking URL lists of an ad, one per event kind, read from a JSON object;
 * AdEventTracker picks the list matching its tracking type.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingInfo implements Serializable {
    /**
     * Package-private lists are read directly by AdEventTracker.
     */
    List<String> impressionUrls;
    List<String> impression100pUrls;
    List<String> viewableUrls;
    /**
     * These two are public, so code outside the package can read or replace them.
     */
    public List<String> viewable100pUrls, viewableVideoUrls;
    private List<String> expandUrls;
    List<String> admuteUrls;
    List<String> advmuteUrls;

    public TrackingInfo(JSONObject json) throws JSONException {
        this.impressionUrls = parseUrlList(json.optJSONArray("imp"));
        this.impression100pUrls = parseUrlList(json.optJSONArray("imp100p"));
        this.viewableUrls = parseUrlList(json.optJSONArray("vimp"));
        this.viewable100pUrls = parseUrlList(json.optJSONArray("vimp100p"));
        this.viewableVideoUrls = parseUrlList(json.optJSONArray("vimpvdo"));
        this.expandUrls = parseUrlList(json.optJSONArray("expd"));
        this.admuteUrls = parseUrlList(json.optJSONArray("admute"));
        this.advmuteUrls = parseUrlList(json.optJSONArray("advmute"));
    }

    /**
     * Always returns a list, empty for an absent array, so every field here is non-null after
     * construction, unlike LinkInfo's parser which yields null.
     */
    private static List parseUrlList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
