/*
 * Gson model for ad lead info: a result holding a new-label hash and a display flag, accepted only
 * when base checks pass and the result is present.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class AdLeadInfoResponse extends ApiResponse {
    private Result result;
    @Data
    public static class Result {
        @SerializedName("new_label_hash")
        private String newLabelHash;
        @SerializedName("is_display")
        private boolean isDisplay;
    }

    /**
     * Limits Lombok's generated equality to this class, so it never equals a plain ApiResponse.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof AdLeadInfoResponse;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        return result != null;
    }
}
