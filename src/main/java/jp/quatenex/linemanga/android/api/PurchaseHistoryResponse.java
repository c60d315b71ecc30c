/*
 * Holds the paged purchase history reply. isValid requires a result and the base checks, and
 * Result reports whether any history rows were returned.
 */
package jp.quatenex.linemanga.android.api;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BuyHistory;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 購入履歴取得API.
 */

@Data
public class PurchaseHistoryResponse extends ApiResponse {

	private Result result;

	@Override
	public boolean canEqual(Object o) {
		return o instanceof PurchaseHistoryResponse;
	}

	@Override
	public boolean isValid() {
		// The result check runs first, so a missing result rejects the reply before the base
		// checks run.
		return result != null && super.isValid();
	}

	/**
	 * Equality ignores inherited paging fields; hasHistory is false for both null and empty lists.
	 */
	@EqualsAndHashCode(callSuper = false)
	@Data
	public static class Result extends BasePagingResult {

		private List<BuyHistory> history;

		public boolean hasHistory() {
			return CollectionUtils.isNotEmpty(history);
		}

	}
}
