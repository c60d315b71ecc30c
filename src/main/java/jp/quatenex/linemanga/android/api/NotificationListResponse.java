/*
 * Gson-mapped page of in-app notifications. Result carries the items under the JSON key list, plus
 * paging fields inherited from BasePagingResult. Each Notification holds a key, text, type, uri,
 * type label, thumbnails and timestamp. isValid passes only when the inherited check passes and
 * result is non-null.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Thumbnails;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public final class NotificationListResponse extends ApiResponse {
    private final Result result;

    /**
     * Because callSuper is false, equals and hashCode compare only list and ignore the inherited
     * paging fields.
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    public static class Result extends BasePagingResult {
        @SerializedName(value = "list")
        private ArrayList<Notification> list;

        /**
         * Returns false both for a missing list and for an empty one, so callers need no separate
         * null check.
         */
        public boolean hasData() {
            return list != null && list.size() > 0;
        }
    }

    @Data
    public static class Notification implements Serializable {
        private static final long serialVersionUID = 8338709272697261885L;

        @SerializedName(value = "key")
        private String key;

        @SerializedName(value = "text")
        private String text;

        @SerializedName(value = "type")
        private String type;

        @SerializedName(value = "uri")
        private String uri;

        @SerializedName(value = "type_text")
        private String typeText;

        @SerializedName(value = "thumbnails")
        private Thumbnails thumbnails;

        @SerializedName(value = "timestamp")
        private long timestamp;

    }

    @Override
    public final boolean canEqual(Object o) {
        return o instanceof NotificationListResponse;
    }

    @Override
    public final boolean isValid() {
        return super.isValid() && result != null;
    }
}
