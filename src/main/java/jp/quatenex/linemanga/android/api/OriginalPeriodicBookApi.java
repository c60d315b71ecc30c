/*
 * Declares two asynchronous Retrofit endpoints for a periodic book: a GET that fetches its detail
 * by id and a form-encoded POST that sends its book_id to the private reserve endpoint, each
 * answering through an ApiCallback.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.PeriodicBookDetailResult;
import jp.quatenex.linemanga.android.data.PeriodicBookReserveResult;
import jp.quatenex.linemanga.android.network.ApiCallback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface OriginalPeriodicBookApi {

    @GET("/api/book/detail")
    void getBookDetail(@Query("id") String id,
                       ApiCallback<PeriodicBookDetailResult> callback);

    @FormUrlEncoded
    @POST("/api/periodic2/private_reserve")
    void postPrivateReserve(@Field("book_id") String bookId,
                            ApiCallback<PeriodicBookReserveResult> callback);
}
