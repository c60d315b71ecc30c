/*
 * Fetches the periodic manga top data from a fixed path through the inherited API client and
 * returns it parsed as PeriodicTopResult, with IOException and AuthException passed on.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import jp.quatenex.linemanga.android.data.PeriodicTopResult;

/**
 * 定期API
 */
public class PeriodicAPI extends APIBase {
	public PeriodicAPI(Context context) {
		super(context);
	}

	/**
	 * API : 定期マンガTOPを取得する
	 * @return PeriodicTopResult
	 */
	public PeriodicTopResult getTop() throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		return this.getAPIClient().fetchObject("/api/periodic2/top", PeriodicTopResult.class);
	}
}
