/*
 * Callback tied to an AnalyticsApiSender; its success and failure handlers defer entirely to
 * ApiCallback's default handling.
 */
package jp.quatenex.linemanga.android.api.sender;

import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

class AnalyticsApiSender$1 extends ApiCallback<ApiResponse> {

    final AnalyticsApiSender sender;

    AnalyticsApiSender$1(AnalyticsApiSender analyticsApiSender)
    {
        sender = analyticsApiSender;
    }

    /**
     * Passes the response straight to the base handler with no extra work.
     */
    @Override
    public void success(ApiResponse response){
        super.success(response);
    }

    @Override
    public void failure(ApiResponse response){
        super.failure(response);
    }
}
