// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;

/** Hands every call to the given source. */
public class DefaultUriDataSource implements UriDataSource {
    private final UriDataSource source;

    public DefaultUriDataSource(Context context, UriDataSource source) {
        this.source = source;
    }

    @Override
    public long a(DataSpec dataSpec) throws IOException {
        return source.a(dataSpec);
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {
        return source.a(buffer, offset, readLength);
    }

    @Override
    public void a() throws IOException {
        source.a();
    }

    @Override
    public String b() {
        return source.b();
    }
}
