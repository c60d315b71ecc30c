/*
 * Parses a reserve response's JSON into a download link, a list of mission stickers and two flags,
 * and exposes them through has/get pairs so callers can test presence before reading. setFromJSON
 * has to run first. Until it does, or when "result" is missing or null, the getters return null or
 * false.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicReserveResult {

    private DownloadLink downloadLink;

    private ArrayList<MissionSticker> missionStickers;

    private boolean enableAds;

    private boolean enableChangeWayOfRead;

    public void setFromJSON(JSONObject object) throws JSONException {
        // An absent or null "result" returns before any field is touched, so a later call with
        // such input keeps whatever an earlier call stored.
        if (!object.has("result") || object.isNull("result")) {
            return;
        }
        downloadLink = new DownloadLink();
        // The whole response object is passed rather than resultObject, so DownloadLink reads its
        // keys from the top level.
        downloadLink.setFromJSON(object);
        JSONObject resultObject = object.getJSONObject("result");
        if (resultObject.has("mission_stickers") && !resultObject.isNull("mission_stickers")) {
            missionStickers = new ArrayList<MissionSticker>();
            JSONArray stickers = resultObject.getJSONArray("mission_stickers");
            for (int i = 0; i < stickers.length(); i++) {
                // Each array element is turned back into a JSON string and handed to the shared
                // Gson instance, giving one MissionSticker per entry in array order.
                MissionSticker missionSticker = LineManga.getGson().fromJson(stickers.getJSONObject(i).toString(), MissionSticker.class);
                missionStickers.add(missionSticker);
            }
        }
        // Without this key the flag keeps its prior value, which is false on a fresh instance. The
        // same holds for the next flag.
        if (resultObject.has("enable_ads") && !resultObject.isNull("enable_ads")) {
            enableAds = JSONUtils.getBoolean(resultObject, "enable_ads");
        }
        if (resultObject.has("enable_change_way_of_read") && !resultObject.isNull("enable_change_way_of_read")) {
            enableChangeWayOfRead = JSONUtils.getBoolean(resultObject, "enable_change_way_of_read");
        }
    }

    public boolean hasDownloadLink() {
        // Reports true only when an object exists and its downloadLink string is neither null nor
        // empty.
        return downloadLink != null && !TextUtils.isEmpty(downloadLink.downloadLink);
    }

    public DownloadLink getDownloadLink() {
        return downloadLink;
    }

    public boolean hasMissionStickers() {
        // A missing key leaves the list null, while an empty array gives an empty list; this
        // returns false in both cases.
        return missionStickers != null && missionStickers.size() > 0;
    }

    public ArrayList<MissionSticker> getMissionStickers() {
        return missionStickers;
    }

    public boolean isEnableAds() {
        return enableAds;
    }

    public boolean enableChangeWayOfRead() {
        return enableChangeWayOfRead;
    }
}
