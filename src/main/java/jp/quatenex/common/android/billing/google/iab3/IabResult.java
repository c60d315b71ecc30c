package jp.quatenex.common.android.billing.google.iab3;

/**
 * Outcome of a Google Play billing call: the store's response code (0 = OK, 1 = user canceled,
 * 7 = item already owned, 8 = item not owned, negative = this library's own errors) and a message.
 */
public class IabResult {

	private int response;
	private String message;

	public IabResult(int response) {
		this(response, null);
	}

	public IabResult(int response, String message) {
		setResponse(response, message);
	}

	public void setResponse(int response) {
		setResponse(response, null);
	}

	public void setResponse(int response, String message) {
		this.response = response;
		this.message = message != null ? message : "response " + response;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + response + " " + message;
	}
}
