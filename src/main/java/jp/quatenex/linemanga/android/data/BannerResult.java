/*
 * API response carrying a banner result; it is valid only when the base checks pass and a result
 * object is present, even if that result's banner is null.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class BannerResult extends ApiResponse {
	private BannerResult$Result result;

	public BannerResult$Result getResult() {
		return result;
	}

	public boolean hasResult() {
		return result != null;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && hasResult();
	}

}
