/*
 * Gson-mapped response for the latest unread notifications, reusing
 * NotificationListResponse.Notification items. isValid requires the inherited check to pass and
 * result to be non-null.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public final class NotificationUnreadLatestResponse extends ApiResponse {
    private final Result result;

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static class Result extends BasePagingResult {
        /**
         * Items arrive under the JSON key unread_latest, not list as in NotificationListResponse,
         * even though the field is still named list.
         */
        @SerializedName(value = "unread_latest")
        private ArrayList<NotificationListResponse.Notification> list;

        public boolean hasData() {
            return list != null && list.size() > 0;
        }
    }

    @Override
    public final boolean canEqual(Object o) {
        return o instanceof NotificationUnreadLatestResponse;
    }

    @Override
    public final boolean isValid() {
        return super.isValid() && result != null;
    }
}
