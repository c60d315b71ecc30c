// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Loads a URI and parses it. */
public final class UriLoadable<T> implements Loader.Loadable {

    public interface Parser<T> {
        T a(String url, InputStream in) throws IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;
    private volatile boolean canceled;
    /** The result. */
    public volatile T a;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    @Override
    public void b() {
        canceled = true;
    }

    @Override
    public boolean c() {
        return canceled;
    }

    @Override
    public void d() throws IOException {
        dataSource.a(new DataSpec(Uri.parse(url), 0, -1, null));
        try {
            a = parser.a(url, new InputStream() {
                private final byte[] one = new byte[1];

                @Override
                public int read() throws IOException {
                    return dataSource.a(one, 0, 1) == 1 ? one[0] & 0xff : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return dataSource.a(b, off, len);
                }
            });
        } finally {
            dataSource.a();
        }
    }
}
