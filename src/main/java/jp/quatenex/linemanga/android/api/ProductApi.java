/*
 * Retrofit endpoints for product detail, periodic detail and periodic related books, each taking
 * the product id as the "id" query parameter.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.PeriodicProductResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ProductApi {

	@GET("api/product/detail")
	Call<ProductDetailResponse> getProductDetail(
			@Query("id") String id
	);

	/**
	 * The path itself fixes record_history=1, so Retrofit appends id to that query.
	 */
	@GET("api/v2/product/periodic?record_history=1")
	Call<PeriodicProductResult> getPeriodicDetail(
			@Query("id") String id
	);

	/**
	 * The argument named offset is sent as the "page" query parameter.
	 */
	@GET("api/product/periodic_related_books")
	Call<BookDTOListResponse> getPeriodicRelatedBooks(
			@Query("id") String productId,
			@Query("page") int offset);
}
