package jp.tjkapp.adfurikunsdk.moviereward;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A slot's settings from the Adfurikun server: its ad networks, how it loads (1: keep loading, 2:
 * stop), the limits of custom params, the intervals of its events and how long they stay fresh.
 */
class AdInfo {
    final List<AdInfoDetail> adInfoDetailArray = new ArrayList<>();
    final Map<String, AdInfoEvent> adInfoEventMap = new HashMap<>();
    private final int loadMode;
    private final int customMaxKeyLength;
    private final int customMaxValueLength;
    private final int customMaxKeyNum;
    /** Seconds the settings stay fresh. */
    final long cacheExpiration;

    AdInfo(JSONObject json) {
        loadMode = json.optInt("load_mode", 1);
        customMaxKeyLength = json.optInt("custom_max_key_length", 50);
        customMaxValueLength = json.optInt("custom_max_value_length", 100);
        customMaxKeyNum = json.optInt("custom_max_key_num", 50);
        cacheExpiration = json.optLong("cache_expiration", 3600);
        JSONArray details = json.optJSONArray("ad_info_detail");
        for (int i = 0; details != null && i < details.length(); i++) {
            adInfoDetailArray.add(new AdInfoDetail(details.optJSONObject(i)));
        }
        JSONObject events = json.optJSONObject("events");
        if (events != null) {
            for (Iterator<String> keys = events.keys(); keys.hasNext(); ) {
                String key = keys.next();
                adInfoEventMap.put(key, new AdInfoEvent(events.optJSONObject(key).optInt("interval")));
            }
        }
    }

    int getLoadMode() {
        return loadMode;
    }

    int getCustomMaxKeyLength() {
        return customMaxKeyLength;
    }

    int getCustomMaxValueLength() {
        return customMaxValueLength;
    }

    int getCustomMaxKeyNum() {
        return customMaxKeyNum;
    }
}
