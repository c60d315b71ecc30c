/*
 * API response whose nested result holds a status with two friendship flags, read from snake_case
 * JSON keys through Gson's @SerializedName.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LineOfficialAccountStatusResult extends ApiResponse {
    private Result result;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof LineOfficialAccountStatusResult;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // Only the top-level result is checked, so a null status inside it still passes.
        return result != null;
    }

    @Data
    public static class Result {
        /**
         * Both flags are primitives, so they read false when absent from the JSON.
         */
        private Status status;
    }

    @Data
    public static class Status {

        @SerializedName("is_friend")
        private boolean isFriend;

        @SerializedName("is_no_relation")
        private boolean isNoRelation;

    }
}
