/*
 * Models a series book list reply: the BookDTOListResponse result extended with the series
 * product. The response is valid when the base check passes and a result exists.
 */
package jp.quatenex.linemanga.android.api;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class SeriesBookDTORListResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SeriesBookDTORListResponse(Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static class Result extends BookDTOListResponse.Result {

		private Product product;

		/**
		 * Requires a product with a non-empty id, so a product whose id is null or empty reports
		 * false.
		 */
		public boolean hasProduct() {
			return product != null && !TextUtils.isEmpty(product.id);
		}

	}

}
