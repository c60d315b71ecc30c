/*
 * Builds the offer wall URL and query from a user id, a publisher id and an orientation, on top of
 * Request's common query map; serverUrl also gives ActionRequest its base.
 */
package com.linecorp.ads.sdk.android;

import java.util.Map;

/**
 * The offer wall page of a publisher, posted by the Offerwall activity; the server base is the
 * setting linemanga.ad.url.
 */
public class OfferwallRequest extends Request {
    private final String userId;
    private final String publisherId;
    private final int orientation;

    public OfferwallRequest(String userId, String publisherId, int orientation) {
        this.userId = userId;
        this.publisherId = publisherId;
        this.orientation = orientation;
    }

    /**
     * The property is read on each call, so a change applies to the next request; the value must
     * end with a slash because paths are appended to it directly.
     */
    static String serverUrl() {
        return System.getProperty("linemanga.ad.url", "https://ads.example/");
    }

    @Override
    public String getUrl() {
        return serverUrl() + "sdk/offerwall";
    }

    @Override
    public String getQuery() {
        Map<String, String> params = getCommonQueryMap();
        params.put("publisherid", publisherId);
        params.put("orientation", String.valueOf(orientation));
        if (userId != null) {
            params.put("userid", userId);
        }
        return Util.mapToQuery(params);
    }
}
