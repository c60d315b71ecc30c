/*
 * Models the response for a single indies book. isValid passes only when the base ApiResponse
 * check succeeds and a result object is present, and hasResult exposes that presence check on its
 * own.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

public class IndiesBookResult extends ApiResponse {

    private Result result;

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (!hasResult()) {
            return false;
        }
        return true;
    }

    /**
     * Checks only that result is present; the book inside it may still be null.
     */
    public boolean hasResult() {
        return result != null;
    }

    public Result getResult() {
        return result;
    }


    @Data
    public static class Result {
        public IndiesBook book;
    }
}
