/*
 * Wraps the reply listing pick-up search keywords. Validity needs the base check plus a non-null
 * result.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class SearchPickUpKeyWordsResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SearchPickUpKeyWordsResponse(final Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static final class Result {

		/**
		 * Filled from the JSON key pickup_keywords by Gson's name mapping.
		 */
		@SerializedName("pickup_keywords")
		private final ArrayList<SearchWord> pickupKeywords;

		/**
		 * Returns true for an empty list too; only a null list means no data.
		 */
		public boolean hasData() {
			return pickupKeywords != null;
		}

	}

}
