/*
 * OkHttp interceptor that rewrites each outgoing request so it carries the User-Agent given at
 * construction, then passes it down the chain.
 */
package jp.quatenex.linemanga.android.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the app's User-Agent with every request.
 */
public class ApiInterceptor implements Interceptor {

    private static final String USER_AGENT_HEADER = "User-Agent";

    private final String userAgent;

    public ApiInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any User-Agent already on the request instead of adding a second one.
        Request request = chain.request().newBuilder().header(USER_AGENT_HEADER, userAgent).build();
        return chain.proceed(request);
    }
}
