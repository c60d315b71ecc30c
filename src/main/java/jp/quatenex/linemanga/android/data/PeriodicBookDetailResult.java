/*
 * API response for one periodic book; isValid checks auth and response status directly, then
 * requires a result that holds a book.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class PeriodicBookDetailResult extends ApiResponse {
    
    private PeriodicBookDetailResult$Result result;

    public PeriodicBookDetailResult$Result getResult() {
        return result;
    }

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        return isValidAuthStatus() && isValidResponseStatus() && hasResult() && result.hasBook();
    }
}
