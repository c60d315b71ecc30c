package jp.quatenex.toybox.util.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 다운로더가 요청을 보내는 HTTP 클라이언트.
 */
public interface ToyboxHttpClient {

    HttpResponse execute(HttpUriRequest request) throws IOException;

    /**
     * Drops the pooled connections, for example after a socket error.
     */
    void resetConnections();
}
