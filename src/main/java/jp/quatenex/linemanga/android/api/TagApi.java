/*
 * Retrofit interface for paged listings of books and products: rankings, new arrivals, campaign
 * lists, recommendations, tag item lists and visit history. Each method takes a page number as a
 * query parameter. Results parse into one of two shapes, StoreRankingListResponse or
 * TagItemListResponse, depending on the method.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TagApi {

  /**
   * sort_type is fixed in the path, and Retrofit appends genre_id and page to it. This call and
   * getFreeNewBookList hit the same path and differ only by sort_type 0 versus 1.
   */
  @GET("api/product/campaign/list?sort_type=0")
  Call<StoreRankingListResponse> getFreeBookRankingList(@Query("genre_id") String genreId,
                                                        @Query("page") int page);

  @GET("api/v2/ranking/book_weekly_ranking")
  Call<StoreRankingListResponse> getBookRanking(
                                                @Query("genre_id") String genreId,
                                                @Query("page") int page);

  @GET("api/v2/book/recent_list")
  Call<StoreRankingListResponse> getNewBookList(@Query("genre_id") String genreId,
                                                @Query("page") int page);

  @GET("api/product/campaign/list?sort_type=1")
  Call<StoreRankingListResponse> getFreeNewBookList(@Query("genre_id") String genreId,
                                                    @Query("page") int page);

  /**
   * Filters by an int gender instead of a genre id string.
   */
  @GET("api/book/campaign_ranking")
  Call<StoreRankingListResponse> getBookCampaignRanking(@Query("gender") int gender,
                                                        @Query("page") int page);

  @GET("api/recommend/book/list")
  Call<TagItemListResponse> getRecommendList(@Query("page") int page);

  @Deprecated
  @GET("api/tag_item/list")
  Call<TagItemListResponse> getTagItemList(@Query("tag_id") String tagId,
                                           @Query("page") int page);

  /**
   * The book, product, indies and periodic variants below all take the same tag_id and page and
   * differ only in path.
   */
  @GET("api/tag_item/book_list")
  Call<TagItemListResponse> getTagBookList(@Query("tag_id") String tagId,
                                           @Query("page") int page);

  @GET("api/tag_item/product_list")
  Call<TagItemListResponse> getTagProductList(@Query("tag_id") String tagId,
                                              @Query("page") int page);

  @GET("api/tag_item/indies_product_list")
  Call<TagItemListResponse> getIndiesProductList(@Query("tag_id") String tagId,
                                                 @Query("page") int page);

  @GET("api/tag_item/periodic_product_list")
  Call<TagItemListResponse> getPeriodicProductList(@Query("tag_id") String tagId,
                                                   @Query("page") int page);

  /**
   * The query is built in parameter order, so page comes before id.
   */
  @GET("api/recommend/book/list_by_product")
  Call<TagItemListResponse> getRecommendListByProduct(@Query("page") int page,
                                                      @Query("id") String productId);

  @GET("api/recommend/periodic2/list_by_product")
  Call<TagItemListResponse> getPeriodicRecommendListByProduct(@Query("page") int page,
                                                              @Query("id") String productId);

  @GET("api/book/visit_history")
  Call<TagItemListResponse> getBookVisitHistory(@Query("page") int page);

  @GET("api/v2/book/personal_recent_list")
  Call<TagItemListResponse> getPersonalRecentList(@Query("page") int page);

  /**
   * This path is declared again below with StoreRankingListResponse. The JSON that gets parsed
   * depends on which method the caller picks.
   */
  @GET("api/recommend/product/free/list")
  Call<TagItemListResponse> getBookCampaignRecommend(@Query("page") int page);

  @GET("api/recommend/product/free/list")
  Call<StoreRankingListResponse> getBookRecommendFreeList(@Query("page") int page);

}
