package jp.quatenex.common.android.notice.model;

/**
 * The server's answer: isSuccess is false when it refused the request, and data is then null.
 */
public class NoticeCallbackResult<T> {

	private final boolean success;

	private final T data;

	public NoticeCallbackResult(boolean success, T data) {
		this.success = success;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public T getData() {
		return data;
	}
}
