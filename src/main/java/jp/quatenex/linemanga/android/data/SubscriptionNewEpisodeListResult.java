/*
 * Validates a new episode list response the same way as the full subscription list: a good
 * response status, a payload, and a non-null list that may be empty.
 */
package jp.quatenex.linemanga.android.data;

public class SubscriptionNewEpisodeListResult extends AuthResult {
	
	private SubscriptionNewEpisodeListResult$Result result;
	
	public SubscriptionNewEpisodeListResult$Result getResult() {
		return result;
	}
	
	public boolean isValid() {
		if (!isValidResponseStatus()) {
			return false;
		}
		if (result == null) {
			return false;
		}
		if (result.newEpisodeLists == null) {
			return false;
		}
		return true;
	}

}
