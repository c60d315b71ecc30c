/*
 * Opens a feature page from the feature API as raw HTML in WebViewActivity. On success the
 * progress dialog is hidden first. If the title is non-empty, it replaces the first title element
 * before the intent starts. A null result opens nothing, and failure only hides the dialog after
 * super.failure.
 */
package jp.quatenex.linemanga.android;

import android.text.TextUtils;

import java.util.regex.Matcher;

import jp.quatenex.linemanga.android.api.FeatureApi;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class FeatureCallback extends DefaultErrorApiCallback {

	final LineMangaMainActivity activity;


	FeatureCallback(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void success(ApiResponse response) {
		FeatureApi.FeatureResponse feature = (FeatureApi.FeatureResponse) response;
		super.success(feature);
		activity.hideProgressDialog();
		FeatureApi.FeatureResponse.Feature result = feature.getResult();
		if (result != null) {
			String html = result.getHtml();
			String title = result.getTitle();
			// Example: html containing <title>Old</title> with title News becomes
			// <title>News</title>. If no title element matches, the html passes through unchanged.
			if (!TextUtils.isEmpty(title)) {
				// the title is inserted literally, so "$" and "\" in it are not group references
				html =
						html.replaceFirst(
								"<title>([^<]*)</title>",
								Matcher.quoteReplacement("<title>"+title+"</title>"));
			}
			activity.startActivity(WebViewActivity.createHtmlIntent(activity, html));
		}
	}


	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		activity.hideProgressDialog();
	}

}
