/*
 * Wraps a magazine search reply, requiring a non-null result on top of the base validity check.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Magazine;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class SearchMagazinesResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SearchMagazinesResponse(final Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static final class Result {

		private final ArrayList<Magazine> magazines;

		/**
		 * Unlike the search book list, an empty magazine list still counts as data here; only null
		 * gives false.
		 */
		public boolean hasData() {
			return magazines != null;
		}

	}
}
