/*
 * Wraps the periodic webtoons response and validates it step by step: auth status, response
 * status, payload, webtoon, and then articles only when the webtoon needs them.
 */
package jp.quatenex.linemanga.android.data;

public class PeriodicWebtoonsResult extends AuthResult {
	private PeriodicWebtoonsResult$Result result;
	
	public PeriodicWebtoonsResult$Result getResult() {
		return result;
	}
	
	public boolean hasResult() {
		return this.result != null;
	}
	
	public boolean isValid() {
		if (!isValidAuthStatus()) {
			return false;
		}
		
		if (!isValidResponseStatus()) {
			return false;
		}
		
		if (!hasResult()) {
			return false;
		}
		
		if (!result.hasWebtoons()) {
			return false;
		}
		
		// Articles are required only when the webtoon's distribution status is 1. With any other
		// status the response passes even with no articles.
		if (result.getWebtoons().hasDistributed()) {
			if (!result.hasArticles()) {
				return false;
			}
		}
		return true;
	}
}
