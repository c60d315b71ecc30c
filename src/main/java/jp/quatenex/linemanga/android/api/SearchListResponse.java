/*
 * Models a paged list of book DTOs returned by a search. The outer response is valid only when the
 * base check passes and a result is present.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class SearchListResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SearchListResponse(Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static class Result extends BasePagingResult {

		private ArrayList<BookDTO> products;

		/**
		 * An empty list counts as no data, so both null and zero-size products give false.
		 */
		public boolean hasData() {
			return products != null && products.size() > 0;
		}

	}

}
