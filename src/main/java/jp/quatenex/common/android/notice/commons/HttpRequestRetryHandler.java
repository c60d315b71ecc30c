package jp.quatenex.common.android.notice.commons;

import java.io.IOException;

/**
 * Decides whether a request that failed with the exception is sent again; executionCount is the
 * number of sends so far.
 */
public interface HttpRequestRetryHandler {

	boolean retryRequest(IOException exception, int executionCount);
}
