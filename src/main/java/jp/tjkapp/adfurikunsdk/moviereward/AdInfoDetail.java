package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One ad network of a slot: its key, the slot's id at the network, its weight per country, whether
 * it serves test ads, and the network's own parameters.
 */
class AdInfoDetail {
    final String adnetworkKey;
    final String userAdId;
    final Map<String, Integer> weight = new HashMap<>();
    final String testMode;
    private final JSONObject param;

    AdInfoDetail(JSONObject json) {
        adnetworkKey = json.optString("adnetwork_key");
        userAdId = json.optString("user_ad_id");
        testMode = json.optString("test_mode", "0");
        JSONObject weights = json.optJSONObject("weight");
        if (weights != null) {
            for (Iterator<String> keys = weights.keys(); keys.hasNext(); ) {
                String country = keys.next();
                weight.put(country, weights.optInt(country));
            }
        }
        param = json.optJSONObject("param");
    }

    Bundle convertParamToBundle() {
        Bundle bundle = new Bundle();
        if (param != null) {
            for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, param.optString(key));
            }
        }
        return bundle;
    }
}
