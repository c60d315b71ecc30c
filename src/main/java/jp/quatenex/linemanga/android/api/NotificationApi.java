/*
 * Retrofit declarations for the in-app notification list, paged by page and row query parameters,
 * and for the latest unread notifications.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NotificationApi {
    @GET("api/in_app_notification/list")
    Call<NotificationListResponse> getNotificationList(@Query("page") int page, @Query("row") int row);

    @GET("api/in_app_notification/unread_latest")
    Call<NotificationUnreadLatestResponse> getUnreadNewest();
}
