/*
 * Models the response to an indies book reserve request. Gson fills result with the image data
 * needed to show the book and a flag for whether ads are enabled. isValid adds a non-null result
 * requirement on top of the base ApiResponse check, so callers should check it before reading
 * getResult.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class IndiesBookReserveResult extends ApiResponse {

    private Result result;

    /**
     * Runs the base check first. It rejects a missing result, but it does not look inside result,
     * so imageData and its lists may still be null.
     */
    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (result == null) {
            return false;
        }
        return true;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Gson fills imageData from the key image_data and enableAds from enable_ads; enableAds
     * defaults to false when the key is absent.
     */
    public static class Result {
        @SerializedName("image_data")
        public ImageData imageData;
        @SerializedName("enable_ads")
        public boolean enableAds;
    }

    public static class ImageData {
        @SerializedName("image_count")
        public int imageCount;
        /**
         * Gson fills this from index_list and images from the key of the same name; either list is
         * null when its key is missing.
         */
        @SerializedName("index_list")
        public ArrayList<Integer> indexList;
        public ArrayList<Image> images;
    }
}
