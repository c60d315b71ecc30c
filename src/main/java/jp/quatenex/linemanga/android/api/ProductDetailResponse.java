/*
 * Wraps the product detail reply; isValid passes only when the base checks pass and the result
 * holds a value.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public class ProductDetailResponse extends ApiResponse {

	private ProductDetailResponse.Result result;

	@Override
	public boolean canEqual(Object o) {
		return o instanceof ProductDetailResponse;
	}

	public boolean hasResult() {
		return result != null;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && hasResult();
	}

	@Data
	public static class Result {
		private Product product;
	}

}
