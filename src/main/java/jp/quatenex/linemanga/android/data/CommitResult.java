/*
 * Parses the JSON reply to a commit call into an error code and message, two first-purchase flags,
 * a list of mission stickers and a list of custom genre ids. setFromJSON fills the fields, and
 * isSuccess and hasMissionSticker then read them. Both lists are created in the constructor and
 * are only ever appended to.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.utils.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitResult {

    /**
     * isSuccess treats this error code as a success.
     */
    public static final String ALREADY_PURCHASED = "10002";

    public String errorCode;
    public String errorMessage;

    public boolean firstPurchasedBook, firstPurchase;

    public ArrayList<CommitResultMissionSticker> mCommitResultMissionStickers;

    public ArrayList<String> customGenres;

    public static class CommitResultMissionSticker implements Serializable {

        private static final long serialVersionUID = 1477287605790952276L;

        public String id;
        public String title;

        @SerializedName("line_shop_url")
        public String lineShopUrl;
    }

    public CommitResult() {
        mCommitResultMissionStickers = new ArrayList<>();
        customGenres = new ArrayList<>();
    }

    public void setFromJSON(JSONObject root) throws JSONException {

        DebugLog.log("JSON:%s", root.toString());
        // A reply without a result object throws JSONException before any field is set.
        JSONObject result = root.getJSONObject("result");
        if (result.has("error") && !result.isNull("error")) {
            JSONObject e = result.getJSONObject("error");
            errorCode = e.getString("error_code");
            errorMessage = e.getString("message");
            // An error object ends parsing early, so the flags and lists stay as they were.
            return;
        }

        // Only has is checked here, so a JSON null value makes getBoolean throw JSONException.
        if (result.has("first_purchased_book")) {
            firstPurchasedBook = result.getBoolean("first_purchased_book");
        }

        if (result.has("first_purchase")) {
            firstPurchase = result.getBoolean("first_purchase");
        }

        if (result.has("mission_stickers")) {
            JSONArray stickerArray = result.getJSONArray("mission_stickers");
            int count = stickerArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject sticker = stickerArray.getJSONObject(i);

                CommitResultMissionSticker item = new CommitResultMissionSticker();

                if (sticker.has("id") && !sticker.isNull("id")) {
                    item.id = sticker.getString("id");
                }

                if (sticker.has("title") && !sticker.isNull("title")) {
                    item.title = sticker.getString("title");
                }

                if (sticker.has("line_shop_url") && !sticker.isNull("line_shop_url")) {
                    item.lineShopUrl = sticker.getString("line_shop_url");
                }

                // Items are appended, so a second call on the same instance adds to the stickers
                // from the first. A missing or null key leaves that field of the item null.
                mCommitResultMissionStickers.add(item);
            }
        }

        if (result.has("custom_genres")) {
            JSONArray gnlArray = result.getJSONArray("custom_genres");
            int count = gnlArray.length();
            for (int j = 0; j < count; j++) {
                JSONObject gnl = gnlArray.getJSONObject(j);
                if (gnl.has("id") && !gnl.isNull("id")) {
                    String gnlId = gnl.getString("id");
                    // Entries with a missing, null or empty id are skipped.
                    if (!TextUtils.isEmpty(gnlId)) {
                        customGenres.add(gnlId);
                    }
                }
            }
        }
    }

    public boolean isSuccess() {
        // No error code means success. The ALREADY_PURCHASED code also counts as success, so a
        // repeat purchase is not reported as a failure.
        if (errorCode == null) {
            return true;
        }

        if (ALREADY_PURCHASED.equals(errorCode)) {
            return true;
        }

        return false;
    }

    public boolean hasMissionSticker() {
        if (mCommitResultMissionStickers.size() > 0) {
            return true;
        }

        return false;
    }
}
