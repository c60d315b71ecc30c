/*
 * Single Retrofit call that files a user report on an indies book, posting the book id, an integer
 * reason code and a free-text body as form fields.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.IndiesUserReportCreateResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IndiesUserReportApi {
    @FormUrlEncoded
    @POST("api/indies/user_report/create")
    Call<IndiesUserReportCreateResult> create(
            @Field("book_id") String bookId,
            @Field("report_reason") int reportReason,
            @Field("body") String body
    );
}
