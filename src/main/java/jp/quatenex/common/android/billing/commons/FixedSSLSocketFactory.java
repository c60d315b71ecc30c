package jp.quatenex.common.android.billing.commons;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * <p>
 * Delegates to the default SSL socket factory, setting the requested host name
 * on the socket's address before layering TLS over it.
 * </p>
 * 
 */
public class FixedSSLSocketFactory implements LayeredSocketFactory {

	/**
	 * Every method except createSocket(Socket, ...) forwards unchanged to this delegate.
	 */
	protected final SSLSocketFactory delegate;

	private static volatile FixedSSLSocketFactory singleton;

	/**
	 * Lazy and unsynchronized, so concurrent first calls may each create an instance. Each
	 * instance wraps SSLSocketFactory.getSocketFactory().
	 */
	public static FixedSSLSocketFactory getInstance() {
		if (singleton == null) {
			singleton = new FixedSSLSocketFactory();
		}
		return singleton;
	}

	public FixedSSLSocketFactory() {
		delegate = SSLSocketFactory.getSocketFactory();

	}

	/**
	 * Connects the given socket through the delegate factory.
	 * 
	 * @param sock
	 *            the socket to connect, or <code>null</code> to create a new
	 *            one
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 * @param localAddress
	 *            the local address to bind the socket to, or <code>null</code>
	 *            for any
	 * @param localPort
	 *            the local port to bind the socket to
	 * @param params
	 *            additional parameters for connecting
	 * @return the connected socket
	 * 
	 * @throws IOException
	 *             if an error occurs while connecting
	 */
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		return delegate.connectSocket(sock, host, port, localAddress,
				localPort, params);
	}

	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// The requested host name is written into the socket's address before TLS is layered on.
		// The address then reports that name instead of one derived from the IP.
		injectHostname(socket, host);
		return delegate.createSocket(socket, host, port, autoClose);
	}

	/**
	 * Checks through the delegate factory whether a socket connection is secure.
	 * 
	 * @param socket
	 *            the connected socket to check
	 * 
	 * @return the delegate's result
	 * 
	 * @throws IllegalArgumentException
	 *             if the argument is invalid
	 */
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return delegate.isSecure(socket);
	}

	/**
	 * Sets the private InetAddress field "hostName" by reflection. Any failure, such as a missing
	 * field, denied access or a null address, is ignored and the socket is used as is.
	 */
	protected void injectHostname(Socket socket, String host) {
		try {
			Field field = InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			field.set(socket.getInetAddress(), host);
		} catch (Exception ignored) {
		}
	}
}
