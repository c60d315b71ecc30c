/*
 * Wraps Apache HttpClient's default SSLSocketFactory and passes every call through to it. Before
 * layering TLS over an existing socket, it writes the target host name into that socket's
 * InetAddress by reflection. getInstance lazily creates one shared instance, while the public
 * constructor still allows separate ones.
 */
package jp.quatenex.common.android.notice.commons;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class FixedSSLSocketFactory implements LayeredSocketFactory {
    protected final SSLSocketFactory delegate;
    private static volatile FixedSSLSocketFactory singleton;

    public static FixedSSLSocketFactory getInstance() {
        if (singleton == null) {
            singleton = new FixedSSLSocketFactory();
        }
        return singleton;
    }

    public FixedSSLSocketFactory() {
        super();
        // SSLSocketFactory.getSocketFactory returns the library's default factory, and every
        // method below forwards to it.
        delegate = SSLSocketFactory.getSocketFactory();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The host name is written first, so the address already carries it when the delegate
        // builds the TLS layer over the socket.
        injectHostname(socket, host);
        return delegate.createSocket(socket, host, port, autoClose);
    }

    protected void injectHostname(Socket socket, String host) {
        try {
            // Sets InetAddress's private hostName field. Any exception from the lookup,
            // setAccessible or set is swallowed, and layering goes on with the address unchanged.
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), host);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return delegate.isSecure(socket);
    }
}
