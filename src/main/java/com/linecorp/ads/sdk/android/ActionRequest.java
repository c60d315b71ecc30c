package com.linecorp.ads.sdk.android;

import java.util.Map;

/**
 * A conversion (an action of the user, or the install) sent to the LINE Ads server; the server
 * base is the setting linemanga.ad.url.
 */
public class ActionRequest extends Request {
    private final String publisherId;
    private final String action;

    /** The connection check made by requestConnect. */
    public ActionRequest() {
        this(null, null);
    }

    public ActionRequest(String publisherId, String action) {
        this.publisherId = publisherId;
        this.action = action;
    }

    @Override
    public String getUrl() {
        return OfferwallRequest.serverUrl() + "sdk/conversion";
    }

    @Override
    public String getQuery() {
        Map<String, String> params = getCommonQueryMap();
        params.put("operation", action == null ? "echo" : "conversion");
        if (action != null) {
            params.put("action", action);
        }
        if (publisherId != null) {
            params.put("publisherid", publisherId);
        }
        return Util.mapToQuery(params);
    }
}
