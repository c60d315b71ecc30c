/*
 * Extends Picasso's OkHttp downloader by registering an interceptor in its constructor, so
 * requests made through this downloader pass through it.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;

import java.io.IOException;

import jp.quatenex.linemanga.android.LineManga;

public class LineMangaPicassoDownloader extends OkHttpDownloader {
    public LineMangaPicassoDownloader(Context context) {
        super(context);
        // Adds the app's User-Agent header to every image request
        a.a().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.a();
                Request requestWithUseragent = originalRequest.d()
                        .b("User-Agent", LineManga.getUserAgent())
                        .a();
                return chain.proceed(requestWithUseragent);
            }
        });
    }
}
