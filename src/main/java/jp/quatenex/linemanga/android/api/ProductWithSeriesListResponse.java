/*
 * Models a paged reply carrying one product and its books. isValid needs the base checks and a
 * result; Result adds flags and the book list on top of the inherited paging data.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class ProductWithSeriesListResponse extends ApiResponse {

	private Result result;

	@Override
	public boolean canEqual(Object o) {
		return o instanceof ProductWithSeriesListResponse;
	}

	public boolean hasResult() {
		return result != null;
	}
	@Override
	public boolean isValid() {
		return super.isValid() && hasResult();
	}

	/**
	 * Equality ignores the paging fields inherited from BasePagingResult.
	 */
	@Data
	@EqualsAndHashCode(callSuper = false)
	public static class Result extends BasePagingResult {

		@SerializedName("is_unsupported_version")
		private boolean isUnsupportedVersion;
		/**
		 * Its initializer makes this field true when the reply omits "distribution_region".
		 */
		@SerializedName("distribution_region")
		private boolean distributionRegion = true;
		private Product product;
		private ArrayList<Book> books;

		/**
		 * True only when books is non-null and holds at least one entry.
		 */
		public boolean hasData() {
			return CollectionUtils.isNotEmpty(books);
		}

	}

}
