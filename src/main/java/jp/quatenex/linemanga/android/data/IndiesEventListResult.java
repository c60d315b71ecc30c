/*
 * Models the response that lists indies events, each read into an IndiesTopTag. It does not
 * override isValid, so a response can pass validation while result is null.
 */
package jp.quatenex.linemanga.android.data;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

public class IndiesEventListResult extends ApiResponse {

    private Result result;

    public Result getResult() {
        return result;
    }


    @Data
    public static class Result {
        private ArrayList<IndiesTopTag> events;
    }
}
