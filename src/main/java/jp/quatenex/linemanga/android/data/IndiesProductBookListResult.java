/*
 * API response for an indies product's books; it is valid only when the base checks pass and the
 * result holds at least one book.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class IndiesProductBookListResult extends ApiResponse {

	private IndiesProductBookListResult$Result result;

	public IndiesProductBookListResult$Result getResult() {
		return result;
	}

	public boolean hasResult() {
		return result != null;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && hasResult() && getResult().hasBooks();
	}

}
