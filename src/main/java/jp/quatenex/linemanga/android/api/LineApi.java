/*
 * Retrofit calls for the user's LINE profile, friend and group lists, and the official account's
 * contact status and add action. The friend and group lists take display and start integers to
 * page through results.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.data.LineFriendsResult;
import jp.quatenex.linemanga.android.data.LineGroupsResult;
import jp.quatenex.linemanga.android.data.LineOfficialAccountStatusResult;
import jp.quatenex.linemanga.android.data.LineProfileResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LineApi {
  @GET("api/line/profile")
  Call<LineProfileResult> getLineProfile();

  @GET("api/line/friends")
  Call<LineFriendsResult> getLineFriends(
      @Query("display") int display,
      @Query("start") int start
  );

  @GET("api/line/groups")
  Call<LineGroupsResult> getLineGroups(
      @Query("display") int display,
      @Query("start") int start
  );

  /**
   * The reply's result reports a failure through an error code instead of an exception, so callers
   * should check failed() even when the request itself succeeds.
   */
  @POST("api/line_official_account/add_contact")
  Call<AddLineOfficialAccountResponse> addLineOfficialAccount();

  @GET("api/line_official_account/status")
  Call<LineOfficialAccountStatusResult> getLineOfficialAccountStatus();


  @Data
  class AddLineOfficialAccountResponse extends ApiResponse {
    private final Result result;

    @Data
    public static class Result {
      @SerializedName("error_code")
      private Integer errorCode;
      private String message;

      /**
       * Any non-null code counts as failure, zero included; success is shown only by the code
       * being absent from the JSON.
       */
      public boolean failed() {
        return errorCode != null;
      }
    }
  }
}
