package jp.quatenex.toybox.util.http;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 다운로드 URL 의 호스트를 IP 주소로 바꾼다.
 */
public class HostResolver {

    /**
     * The host name that the current thread's last request was resolved from, or null.
     */
    private static final ThreadLocal<String> resolvedHost = new ThreadLocal<String>();

    public static boolean isUsable(HostResolver resolver) {
        return resolver != null;
    }

    public static void setResolvedHost(String host) {
        resolvedHost.set(host);
    }

    public InetAddress resolve(String host) throws IOException {
        return InetAddress.getByName(host);
    }
}
