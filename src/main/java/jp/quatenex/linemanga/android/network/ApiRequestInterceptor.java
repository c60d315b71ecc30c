/*
 * Adds the app's identifying headers to every outgoing request before passing it on. The
 * X-Requested-With marker, app version and API version are always sent; the token and tablet flag
 * are sent only when present. The token and tablet check are evaluated on every request rather
 * than at construction.
 */
package jp.quatenex.linemanga.android.network;

import android.content.Context;

import java.io.IOException;

import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiRequestInterceptor implements Interceptor {

    private static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";
    private static final String X_REQUESTED_WITH_PARAMETER = "android-app";
    private static final String TOKEN_HEADER = "X-LINE-MANGA-TOKEN";
    private static final String APP_VERSION_HEADER = "X-Line-Manga-APP-Version";
    private static final String VERSION_HEADER = "X-Line-Manga-API-Version";
    private static final String TABLET_HEADER = "X-Line-Manga-Tablet";
    private static final String TABLET_PARAMETER = "1";

    private Context context;
    private String appVersion;
    private String apiVersion;

    public ApiRequestInterceptor(Context context, String appVersion, String apiVersion) {
        this.context = context;
        this.appVersion = appVersion;
        this.apiVersion = apiVersion;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();

        // addHeader appends, so a header of the same name already on the request would be sent
        // twice rather than replaced.
        requestBuilder.addHeader(X_REQUESTED_WITH_HEADER, X_REQUESTED_WITH_PARAMETER);
        // Read per request, so a token saved later is picked up without rebuilding the client;
        // with no token the header is omitted.
        String token = PrefUtils.getInstance(context).getToken();
        if (token != null) {
            requestBuilder.addHeader(TOKEN_HEADER, token);
        }
        requestBuilder.addHeader(APP_VERSION_HEADER, appVersion);

        requestBuilder.addHeader(VERSION_HEADER, apiVersion);

        if (Utils.isTablet(context)) {
            requestBuilder.addHeader(TABLET_HEADER, TABLET_PARAMETER);
        }

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

}
