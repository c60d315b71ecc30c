// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends UriDataSource {
    /** Sets a request header. */
    void a(String name, String value);

    Map<String, List<String>> getResponseHeaders();

    @Override
    long a(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    int a(byte[] buffer, int offset, int readLength) throws HttpDataSourceException;

    @Override
    void a() throws HttpDataSourceException;

    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
            this.dataSpec = dataSpec;
        }
    }
}
