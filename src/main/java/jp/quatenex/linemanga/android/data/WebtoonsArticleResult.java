/*
 * Wraps a single-article response. isValid adds a non-null payload requirement to ApiResponse's
 * own check, which runs first and short-circuits when it fails.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class WebtoonsArticleResult extends ApiResponse{
    
	private WebtoonsArticleResult$Result result;

    public WebtoonsArticleResult$Result getResult() {
        return this.result;
    }

    public boolean hasResult() {
        return this.result != null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && hasResult();
    }
}
