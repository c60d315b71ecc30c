/*
 * Wraps an HTTP entity so that reading its content yields gunzipped bytes. getContent creates the
 * GZIPInputStream on its first call and returns that same stream afterwards. consumeContent closes
 * that stream, if one was made, and then consumes the wrapped entity.
 */
package jp.quatenex.common.android.notice.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import jp.quatenex.common.android.notice.LineNoticeConsts;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class GzipDecompressingEntity extends HttpEntityWrapper {
    private volatile GZIPInputStream gzipIn;
    
	/**
	 * Creates a new {@link GzipDecompressingEntity}.
	 * @param entity the non-null {@link HttpEntity} to be wrapped
	 */
	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	@Override
    public void consumeContent() throws IOException {
        GZIPInputStream gzipIn = this.gzipIn;
        if (gzipIn != null) {
            try {
                gzipIn.close();
            }
            catch (Exception e) {
                // A failed close is only logged, so the wrapped entity below is still consumed.
                LineNoticeConsts.LOG.verbose(e);
            }
        }
        wrappedEntity.consumeContent();
    }

    @Override
	public InputStream getContent() throws IOException {
        // GZIPInputStream reads the gzip header when it is built, so a body that isn't gzip throws
        // IOException here.
        return gzipIn != null ? gzipIn : (gzipIn = new GZIPInputStream(wrappedEntity.getContent()));
	}

	@Override
	public long getContentLength() {
		// Returns -1, meaning unknown length, because the decompressed size differs from the
		// wrapped entity's compressed length.
		return -1;
	}
}
