/*
 * Declares paged Retrofit GET endpoints for the mission sticker campaign, its book list and the
 * sticker log history.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MissionStickerApi {

    /**
     * The campaign id is fixed in the path's query string, and Retrofit appends page after it.
     */
    @GET("api/mission_sticker_campaign/detail2?mission_sticker_campaign_id=1")
    Call<MissionStickerCampaignResult> getMissionStickerCampaignList(@Query("page") int page);


    @GET("api/mission_sticker/book_list2")
    Call<MissionStickerBookListResult> getMissionStickerBookList(@Query("mission_sticker_id") String missionStickerId, @Query("page") int page);


    @GET("api/mission_sticker_log/list")
    Call<MissionStickerHistoryResult> getMissionStickerHistoryList(@Query("page") int page);

}
