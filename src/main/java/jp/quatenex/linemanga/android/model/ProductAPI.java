/*
 * Fetches periodic product details for one manga id, always asking for large thumbnails, and
 * returns the response parsed as PeriodicProductResult.
 */
package jp.quatenex.linemanga.android.model;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Locale;

import jp.quatenex.linemanga.android.data.PeriodicProductResult;

public class ProductAPI extends APIBase {
	public ProductAPI(Context context) {
		super(context);
	}

	/**
	 * API : 商品情報(定期マンガ)を取得する
	 * @param id マンガID
	 * @return PeriodicProductResult
	 */
	@SuppressLint("DefaultLocale")
	public PeriodicProductResult getPeriodic(String id) throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		// Locale.US keeps the formatting independent of the device locale; id 123 gives
		// /api/product/periodic?id=123&thumbnail_size=large.
		final String path = String.format(Locale.US, "/api/product/periodic?id=%s&thumbnail_size=large", id);
		return this.getAPIClient().fetchObject(path, PeriodicProductResult.class);
	}
}
