/*
 * Models a paged store ranking reply that may carry books under three separate lists: products,
 * items and books. Each list has its own emptiness check, and the outer response is valid when the
 * base check passes and a result is present.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class StoreRankingListResponse extends ApiResponse {

	@Getter
	private final Result result;

	public StoreRankingListResponse(Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static class Result extends BasePagingResult {

		private ArrayList<BookDTO> products;

		private ArrayList<BookDTO> items;

		private ArrayList<BookDTO> books;

		/**
		 * Each has-check treats null and zero-size lists alike and looks only at its own list, so
		 * hasData can be false while hasItems is true.
		 */
		public boolean hasData() {
			return products != null && products.size() > 0;
		}

		public boolean hasItems() {
			return items != null && items.size() > 0;
		}

		public boolean hasBooks() {
			return books != null && books.size() > 0;
		}

	}

}
