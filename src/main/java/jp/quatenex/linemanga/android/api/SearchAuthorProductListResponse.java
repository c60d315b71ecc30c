/*
 * Models the reply of an author product search: a search result page that also carries the author.
 * The response is valid when the base check passes and a result is present.
 */
package jp.quatenex.linemanga.android.api;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.data.Author;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Data
public final class SearchAuthorProductListResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SearchAuthorProductListResponse(Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static final class Result extends SearchListResponse.Result {

		@Getter
		private final Author author;

		public Result(Author author) {
			this.author = author;
		}

		/**
		 * True only when the author exists with both a non-empty name and a non-empty id, so an
		 * author with a name but an empty id yields false.
		 */
		public boolean hasAuthor() {
			return author != null && !TextUtils.isEmpty(author.getName()) && !TextUtils.isEmpty(author.getId());
		}

	}

}
