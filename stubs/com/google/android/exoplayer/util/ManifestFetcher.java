// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.util;

import android.os.Looper;

import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/** Loads a manifest (a playlist) from a URL. */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void a(T manifest);

        void a(IOException e);
    }

    /** parser, data source, URL */
    public final UriLoadable.Parser<T> a;
    public final UriDataSource b;
    public final String c;

    public ManifestFetcher(String url, UriDataSource dataSource, UriLoadable.Parser<T> parser) {
        this.a = parser;
        this.b = dataSource;
        this.c = url;
    }

    /** One load of the manifest: c.a(b, a, this) starts it. */
    public class SingleFetchHelper implements Loader.Callback {
        /** loadable, looper, loader, start time */
        public final UriLoadable<T> a;
        public final Looper b;
        public final Loader c;
        public long d;
        private final ManifestCallback<T> callback;

        public SingleFetchHelper(UriLoadable<T> loadable, Looper looper, ManifestCallback<T> callback) {
            this.a = loadable;
            this.b = looper;
            this.c = new Loader("manifestLoader:single");
            this.callback = callback;
        }

        @Override
        public void j_() {
            callback.a(new IOException("Load cancelled"));
            c.b();
        }

        @Override
        public void a(Loader.Loadable loadable, IOException e) {
            callback.a(e);
            c.b();
        }

        @Override
        public void a(Loader.Loadable loadable) {
            callback.a(a.a);
            c.b();
        }
    }
}
