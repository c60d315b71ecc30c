/*
 * Retrofit declarations for the search screens: featured magazines, pickup keywords, word
 * suggestions, and paged product lists filtered by author id or by magazine id.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchApi {

    @GET("api/featured_search_magazine/list")
    Call<SearchMagazinesResponse> getFeaturedSearchMagazineList();

    @GET("api/pickup_keyword/list")
    Call<SearchPickUpKeyWordsResponse> getPickupKeyWords();

    @GET("api/search_product/suggest")
    Call<SuggestListResponse> getSuggestList(@Query("word") String word);

    @GET("api/search_product/author_list")
    Call<SearchAuthorProductListResponse> getAuthorProductList(@Query("author_id") String author_id,
                                                               @Query("page") int page);

    @GET("api/search_product/magazine_list")
    Call<SearchListResponse> getMagazineProductList(@Query("magazine_id") String magazine_id,
                                                    @Query("page") int page);
}
