/*
 * Passes each request down the chain unchanged and returns its response; it logs nothing.
 */
package jp.quatenex.linemanga.android.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class LineMangaHttpLoggingInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
