/*
 * Requests periodic webtoons data for one ID, asking for large thumbnails.
 */
package jp.quatenex.linemanga.android.model;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Locale;

import jp.quatenex.linemanga.android.data.PeriodicWebtoonsResult;

public class WebtoonsAPI extends APIBase {
	public WebtoonsAPI(Context context) {
		super(context);
	}

	@SuppressLint("DefaultLocale")
	public PeriodicWebtoonsResult getPeriodic(String id) throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		// The ID is placed into the query unchanged, so id "42" gives
		// "/api/webtoons/periodic?id=42&thumbnail_size=large".
		String apiPath = String.format(Locale.US, "/api/webtoons/periodic?id=%s&thumbnail_size=large", id);
		return getAPIClient().fetchObject(apiPath, PeriodicWebtoonsResult.class);
	}
}
