/*
 * Apache HttpClient shared by the downloaders: one DefaultHttpClient over a thread-safe pooled
 * connection manager, so execute calls from several threads reuse connections, and
 * resetConnections drops the idle ones.
 */
package jp.quatenex.toybox.common.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.quatenex.toybox.util.http.HostResolver;
import jp.quatenex.toybox.util.http.ToyboxHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 다운로더들이 공유하는 HTTP 클라이언트. 연결은 스레드 간에 풀링된다.
 */
public class SimpleHttpExecutor implements ToyboxHttpClient {

    private final ThreadSafeClientConnManager connections;
    private final DefaultHttpClient client;

    /**
     * The downloader resolves host names itself, so the resolver is not used for the requests.
     */
    public SimpleHttpExecutor(HostResolver resolver) {
        HttpParams params = new BasicHttpParams();
        // Both the connect and the read timeouts are 20 seconds; a longer stall ends as an
        // IOException from execute.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        // Plain and TLS sockets on the default ports 80 and 443; no factory is registered for any
        // other scheme.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        connections = new ThreadSafeClientConnManager(params, registry);
        client = new DefaultHttpClient(connections, params);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    @Override
    public void resetConnections() {
        // An idle time of 0 closes every connection currently idle in the pool; connections in use
        // by a running request stay open.
        connections.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }
}
