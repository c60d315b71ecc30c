package jp.quatenex.common.android.billing.google.iab3;

/**
 * A Google Play billing call that could not be made.
 */
public class IabException extends Exception {

	public IabException(String message, Throwable cause) {
		super(message, cause);
	}
}
