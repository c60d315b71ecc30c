/*
 * Decides from LineNoticeConfig settings alone whether a failed HTTP request is retried. A retry
 * happens only when the policy is on, executionCount is below getRetryCount, and the exception's
 * class is absent from the blacklist and present in the whitelist. For example, with a retry count
 * of 3, attempt 3 returns false.
 */
package jp.quatenex.common.android.notice.commons;

import java.io.IOException;

import jp.quatenex.common.android.notice.LineNoticeConfig;

public class CustomRetryHandler implements HttpRequestRetryHandler {

	@Override
	public boolean retryRequest(IOException exception, int executionCount) {
		if (LineNoticeConfig.isDebug()) {
			new StringBuilder("arg0:").append(exception);
			new StringBuilder("isUseRetryPolicy:").append(LineNoticeConfig.isUseRetryPolicy());
			new StringBuilder("getRetryCount:").append(LineNoticeConfig.getRetryCount());
		}
		if (!LineNoticeConfig.isUseRetryPolicy()) {
			return false;
		}
		else if (executionCount >= LineNoticeConfig.getRetryCount()) {
			return false;
		}
		else if (LineNoticeConfig.getExceptionBlacklist().contains(exception.getClass())) {
			return false;
		}
		else if (LineNoticeConfig.getExceptionWhitelist().contains(exception.getClass())) {
			return true;
		}
		return false;

	}

}
