/*
 * Swaps an HTTP response's entity for a GzipDecompressingEntity when the entity's Content-Encoding
 * header names gzip. The same response object is returned, so callers can use it inline.
 */
package jp.quatenex.common.android.billing.commons;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public final class GzipHttpResponseHelper {
    private GzipHttpResponseHelper() {
    }
    
    public static HttpResponse checkAndSetGzipEntity(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        if(isGzip(entity)) {
            response.setEntity(new GzipDecompressingEntity(entity));
        }
        return response;
    }
    
    /**
     * Header에 gzip이 있는지 체크함.
     */
    private static boolean isGzip(HttpEntity entity) {
        Header contentEndcoding = entity.getContentEncoding();
        // A missing Content-Encoding header means no gzip. The header may list several codings,
        // and any element named gzip, compared case-insensitively, is enough; for example
        // "deflate, GZIP" matches.
        if (contentEndcoding != null) {
            HeaderElement[] codecs = contentEndcoding.getElements();
            for (int i = 0; i < codecs.length; i++) {
                if ("gzip".equalsIgnoreCase(codecs[i].getName())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
}
