package jp.quatenex.common.android.billing.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity and decompresses its gzip content.
 * 
 */
public class GzipDecompressingEntity extends HttpEntityWrapper {

	private volatile GZIPInputStream gzipIn;

	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	@Override
	public void consumeContent() throws IOException {
		// Closes the decompressing stream before the wrapped entity releases its content.
		if (gzipIn != null) {
			try {
				gzipIn.close();
			} catch (Exception e) {
			}
		}
		wrappedEntity.consumeContent();
	}

	@Override
	public InputStream getContent() throws IOException {
		// the wrapped entity's getContent() decides about repeatability
		if (gzipIn != null) {
			// Later calls return the same stream, so the body is read through one GZIPInputStream
			// only.
			return gzipIn;
		}
		InputStream wrappedin = wrappedEntity.getContent();
		gzipIn = new GZIPInputStream(wrappedin);
		return gzipIn;
	}

	/**
	 * Returns -1, since the content length is unknown.
	 * 
	 * @return -1
	 */
	@Override
	public long getContentLength() {
		// The decompressed size differs from the wrapped entity's compressed length, so the length
		// is reported as unknown.
		return -1;
	}

}
