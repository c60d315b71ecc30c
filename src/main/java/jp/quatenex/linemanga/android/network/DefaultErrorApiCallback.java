/*
 * Adds a toast to each failure, chosen by showErrorByStatus; a null response shows nothing.
 */
package jp.quatenex.linemanga.android.network;

public abstract class DefaultErrorApiCallback<T extends ApiResponse> extends ApiCallback<T> {

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        if (apiResponse != null) {
            showErrorByStatus(apiResponse.getStatus());
        }
    }
}
