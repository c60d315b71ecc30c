/*
 * Holds tracking identifiers and ad flags and renders them as a short-keyed map.
 */
package com.linecorp.trackingservice.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class IdentifierInfo {

    public String trackingTerminalId;
    public String trackingUserId;
    public String trackingMemberId;
    public String trackingAdId;

    public Boolean adLimit = false;
    public Boolean adTrackingDisabled = false;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final Map<String, String> toMap() {
        // raw map: "ad_limit" holds a Boolean value
        Map map = new LinkedHashMap();
        map.put("tmid", trackingMemberId);
        map.put("tuid", trackingUserId);
        map.put("ttid", trackingTerminalId);
        map.put("taid", trackingAdId);

        // ad_limit is added only when adLimit is true, and it is stored as a Boolean in the
        // nominally String-valued map.
        if (adLimit) {
            map.put("ad_limit", adLimit);
        }

        return map;
    }
}
