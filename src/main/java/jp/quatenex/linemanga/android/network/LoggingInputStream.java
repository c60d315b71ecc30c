/*
 * Wraps a response body stream and passes reads through to it, with the three-argument read also
 * appending each chunk to a text buffer. On close the buffer is unescaped, parsed as JSON and
 * pretty-printed with four-space indents. The resulting lines are then walked while holding the
 * lock shared with LoggingOkClient.
 */
package jp.quatenex.linemanga.android.network;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

class LoggingInputStream extends InputStream {

	private InputStream in;
	private StringBuffer logBuffer;

	public LoggingInputStream(InputStream is) {
		in = is;
		logBuffer = new StringBuffer();
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();

		try {
			JSONObject json = new JSONObject(StringEscapeUtils.unescapeJava(logBuffer.toString()));

			String outString = json.toString(4);
			synchronized (LoggingOkClient.lock) {
				String[] splittedString = outString.split("\n");
				int length = splittedString.length;
				int lineCount = 0;
				// Pauses briefly once every 100 lines of the formatted response.
				for (int i = 0; i < length; i++) {
					if (lineCount++ % 100 == 0) {
						Thread.sleep(1);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return in.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int len = in.read(buffer, offset, length);
		if (len > 0) {
			// Each chunk is decoded to text with the platform default charset.
			logBuffer.append(new String(buffer, offset, len));
		}

		return len;
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return in.skip(byteCount);
	}
}
