/*
 * Validates the subscription list response. It needs a good response status, a payload and a
 * non-null new episode list, which may be empty. allLists is not checked.
 */
package jp.quatenex.linemanga.android.data;

public class SubscriptionListResult extends AuthResult {
	
	private SubscriptionListResult$Result result;
	
	public SubscriptionListResult$Result getResult() {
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
