/*
 * Turns each Retrofit outcome into exactly one of the hooks success, failure or unauthorized, or
 * into a posted server-action event. Every non-success is reported to NeloUtil first. A response
 * counts as an error when the HTTP call fails or the parsed body's isValid returns false. Error
 * bodies are parsed with Gson into ApiResponse and routed by auth status, then by specific error
 * code, then by status. Transport and parse failures map to fixed 500 or 503 responses, which
 * showErrorByStatus turns into a network or generic API toast.
 */
package jp.quatenex.linemanga.android.network;

import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Annotation;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.eventbus.ServerActionEvent;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.NeloUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiCallback<T extends ApiResponse> implements Callback<T> {

    /**
     * Shared instances handed to failure; ApiResponse has setters, so these must never be modified
     * by a receiver.
     */
    private static final ApiResponse RESPONSE_500 = new ApiResponse(new Status(null, "500", "Internal Server Error"));
    private static final ApiResponse RESPONSE_503 = new ApiResponse(new Status(null, "503", "Service Unavailable"));

    @Override
    @Deprecated
    public void onResponse(Call<T> call, Response<T> response) {
        // Only the encoded path is reported, so the query string is not included.
        String requestUrl = null;
        if (call != null && call.request() != null && call.request().url() != null) {
            requestUrl = call.request().url().encodedPath();
        }

        if (response == null) {
            failure(RESPONSE_500);
            NeloUtil.reportError(requestUrl, "Null Response");
            return;
        }

        // Example: HTTP 200 whose body has status code "503" fails isValidResponseStatus and
        // enters this branch; Retrofit gives no errorBody on success, so it ends at
        // failure(response.body()) below.
        if (!response.isSuccessful() || (response.body() != null && !response.body().isValid())) {
            if (response.errorBody() != null) {
                ResponseBody errorBody = response.errorBody();
                ApiResponse apiResponse = null;
                try {
                    // Parses the error JSON with a fresh Gson converter; a parse exception ends
                    // the call with RESPONSE_503.
                    Converter<ResponseBody, ?> errorConverter =
                            GsonConverterFactory.create().responseBodyConverter(ApiResponse.class, new Annotation[0], null);
                    apiResponse = (ApiResponse) errorConverter.convert(errorBody);
                } catch (Exception e) {
                    failure(RESPONSE_503);
                    NeloUtil.reportError(requestUrl, e.getMessage() + " : " + errorBody.toString());
                    return;
                }

                Error error = apiResponse.getError();
                NeloUtil.reportError(requestUrl, (error == null || TextUtils.isEmpty(error.getMessage())) ? errorBody.toString() : error.getMessage());

                // Order matters: a 403 with error code 20001 logs out even if it also carries a
                // maintenance or update code. Neither of the first two branches calls failure.
                if (!apiResponse.isValidAuthStatus()) {
                    unauthorized();
                } else if (apiResponse.containSpecificError()) {
                    handleServerAction(apiResponse.getError());
                } else if (apiResponse.getStatus() != null) {
                    failure(apiResponse);
                } else {
                    // A new instance is built here because setError would otherwise modify the
                    // shared RESPONSE_503.
                    ApiResponse ret503 = new ApiResponse(new Status(null, "503", "Service Unavailable"));
                    if (error != null) {
                        ret503.setError(apiResponse.getError());
                    }
                    failure(ret503);
                }
            } else {
                if (response.body() == null) {
                    NeloUtil.reportError(requestUrl, "Null response body with : " + response.code());
                    failure(RESPONSE_500);
                } else {
                    NeloUtil.reportError(requestUrl, response.body().toString());
                    failure(response.body());
                }
            }
        } else {
            if (response.body() == null) {
                NeloUtil.reportError(requestUrl, "Null response body with : " + response.code());
                failure(RESPONSE_500);
            } else {
                success(response.body());
            }
        }
    }

    /**
     * Default hook does nothing; it takes ApiResponse rather than T because it may receive the
     * synthetic 500 and 503 responses.
     */
    public void failure(ApiResponse apiResponse) {

    }

    public void success(T data) {

    }

    @Override
    @Deprecated
    public void onFailure(Call<T> call, Throwable t) {
        String requestUrl = null;
        if (call != null && call.request() != null && call.request().url() != null) {
            requestUrl = call.request().url().encodedPath();
        }

        // A throwable with a null message still reports and toasts null.
        String throwableMessage = t == null ? "Unknown Throwable Error" : t.getMessage();
        NeloUtil.reportError(requestUrl, throwableMessage);
        // The toast appears only in debug builds; release builds just report the error and call
        // failure.
        if (AppConfig.DEBUG) {
            LineManga.getToastUtility().showToast(throwableMessage, Toast.LENGTH_LONG);
        }
        failure(RESPONSE_500);
    }

    /**
     * Logs the user out; subclasses may override this to change how a lost session is handled.
     */
    protected void unauthorized() {
        LineManga.getInstance().logout(true);
    }

    private void handleServerAction (Error serverAction) {
        ServerActionEvent event = new ServerActionEvent();
        event.actionId = serverAction.getErrorCode();
        event.message = serverAction.getMessage();
        EventBus.getDefault().post(event);
    }

    public static void showErrorByStatus(Status status) {
        // Example: onFailure's RESPONSE_500 shows network_error, while a parse failure's
        // RESPONSE_503 shows error_api.
        if (status == null || "500".equals(status.getCode())) {
            showError(R.string.network_error);
        } else {
            showError(R.string.error_api);
        }
    }

    protected static void showError(int errorResId) {
        LineManga.getToastUtility().showToastResource(errorResId);
    }

}
