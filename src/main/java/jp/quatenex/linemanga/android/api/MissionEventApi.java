/*
 * Declares the Retrofit endpoints for the mission event: polling for unread updates and new
 * present items, paging through presents, and marking a mission's present as received. Each typed
 * response is valid only when the base ApiResponse check passes and its result is present. Call
 * its convenience getter only after that check, because the getter reads result without a null
 * test.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.Present;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MissionEventApi {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL, unlike the relative paths in the other interfaces.
     */
    @GET("/api/mission_event2/check_unread_updates")
    Call<MissionEventStatusResponse> checkUnreadUpdates();

    @GET("/api/mission_event2/present/check_new_items")
    Call<MissionEventItemResponse> checkNewItems();

    /**
     * page is sent as a query parameter; the result's paging fields come from BasePagingResult.
     */
    @GET("/api/mission_event2/present/list")
    Call<PresentListResponse> getPresentList(@Query("page") int page);

    @FormUrlEncoded
    @POST("/api/mission_event2/present/update_received_on")
    Call<ApiResponse> updateReceivedOn(@Field("mission_event2_mission_id") int missionEvent2MissionId);

    @Data
    final class MissionEventStatusResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof MissionEventStatusResponse;
        }

        /**
         * Throws NullPointerException when result is null, so check isValid first; hasNewItems
         * below behaves the same way.
         */
        public boolean hasUnreadUpdates() {
            return result.hasUnreadUpdates;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public final static class Result {
            @SerializedName("has_unread_updates")
            private final boolean hasUnreadUpdates;
        }
    }

    @Data
    final class MissionEventItemResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof MissionEventItemResponse;
        }

        public boolean hasNewItems() {
            return result.hasNewItems;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public final static class Result {
            @SerializedName("has_new_items")
            private final boolean hasNewItems;
        }
    }

    @Data
    final class PresentListResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof PresentListResponse;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public final static class Result extends BasePagingResult {
            private final List<Present> presents;
        }
    }
}
