// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads a URI over HTTP with HttpURLConnection. */
public class DefaultHttpDataSource implements HttpDataSource {
    /** The open connection. */
    protected HttpURLConnection a;
    private final String userAgent;
    private final TransferListener listener;
    private final Map<String, String> headers = new HashMap<>();
    private InputStream stream;
    private DataSpec dataSpec;

    public DefaultHttpDataSource(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public void a(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return a == null ? null : a.getHeaderFields();
    }

    @Override
    public long a(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        try {
            a = (HttpURLConnection) new URL(dataSpec.a.toString()).openConnection();
            a.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                a.setRequestProperty(header.getKey(), header.getValue());
            }
            if (dataSpec.d != 0 || dataSpec.e != -1) {
                a.setRequestProperty("Range", "bytes=" + dataSpec.d + "-" + (dataSpec.e == -1 ? "" : String.valueOf(dataSpec.d + dataSpec.e - 1)));
            }
            // A response outside 2xx is wrapped here as a plain IOException, so callers cannot
            // read the status code from the error; in ExoPlayer it is an
            // InvalidResponseCodeException, which carries the response code and headers.
            if (a.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + a.getResponseCode());
            }
            stream = a.getInputStream();
        } catch (IOException e) {
            a();
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (listener != null) {
            listener.b();
        }
        long length = a.getContentLength();
        return dataSpec.e != -1 ? dataSpec.e : length;
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            int read = stream.read(buffer, offset, readLength);
            if (read > 0 && listener != null) {
                listener.a(read);
            }
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
    }

    @Override
    public void a() throws HttpDataSourceException {
        try {
            if (stream != null) {
                stream.close();
                if (listener != null) {
                    listener.c();
                }
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        } finally {
            stream = null;
            if (a != null) {
                a.disconnect();
                a = null;
            }
        }
    }

    @Override
    public String b() {
        return a == null ? null : a.getURL().toString();
    }
}
