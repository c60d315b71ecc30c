/*
 * Makes a gzip response body readable as plain bytes by replacing its entity with a wrapper that
 * unpacks the content as it is read.
 */
package jp.quatenex.toybox.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * gzip 으로 압축된 응답 본문을 풀어서 읽도록 한다.
 */
public final class ResponseWrapper {

    private ResponseWrapper() {
    }

    /**
     * A gzip body is read unpacked, and its length is then unknown (-1).
     */
    public static HttpResponse wrap(HttpResponse response) {
        Header encoding = response.getFirstHeader("Content-Encoding");
        // Only a response that has a body and whose first Content-Encoding header is gzip, in any
        // letter case, is wrapped; any other response is returned unchanged.
        if (response.getEntity() != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
            response.setEntity(new HttpEntityWrapper(response.getEntity()) {
                @Override
                public InputStream getContent() throws IOException {
                    // Each call opens a new GZIPInputStream over the wrapped entity's content.
                    return new GZIPInputStream(wrappedEntity.getContent());
                }

                @Override
                public long getContentLength() {
                    // The unpacked length differs from the sent length, so -1 marks it as unknown.
                    return -1;
                }
            });
        }
        return response;
    }
}
