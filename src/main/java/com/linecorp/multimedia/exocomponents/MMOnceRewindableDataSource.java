/*
 * Wraps an upstream source and copies the first bufferSize bytes read after the first open, so a
 * caller can rewind once and replay them without fetching again. After rewind(), opening again
 * with an equal spec returns the earlier length without touching upstream. Reads then come from
 * the copy before continuing upstream. An open with a different spec, a(), or reading past the
 * copy sets bypassBuffer, after which calls go straight to upstream.
 */
package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.IOException;

public class MMOnceRewindableDataSource implements UriDataSource {

	private final UriDataSource upstream;

	private DataSpec initialSpec;
	private final byte buffer[];
	private int replayPos;
	private int bufferWritten;

	private boolean opened;
	private boolean bypassBuffer;
	private long openedLength;
	private boolean rewound;
	private boolean rewindReady;

	public MMOnceRewindableDataSource(UriDataSource dataSource, int bufferSize) {
		this.upstream = dataSource;
		this.buffer = new byte[bufferSize];
	}

	@Override
	public final String b() {
		return this.upstream.b();
	}

	@Override
	public final long a(DataSpec dataSpec) throws IOException {
		if (!this.bypassBuffer) {
			if (this.rewound) {
				synchronized (this) {
					this.rewindReady = true;
					this.notifyAll();
				}
			}

			if (this.initialSpec == null) {
				// first init
				this.initialSpec = dataSpec;
			} else {
				DataSpec lastSpec = this.initialSpec;
				// Equal means the same object or matching a, b, c, d and e fields.
				if (lastSpec == dataSpec || lastSpec != null && dataSpec != null
						&& lastSpec.a.equals(dataSpec.a) && lastSpec.c == dataSpec.c
						&& lastSpec.d == dataSpec.d && lastSpec.b == dataSpec.b
						&& lastSpec.e == dataSpec.e) {
					// replay with same initial spec
					return openedLength;
				}
				// replay with given spec, so dose not able to capture initial
				// buffer anymore..
				this.initialSpec = null;
				if (opened)
					upstream.a();
				this.bypassBuffer = true;
			}
		}

		opened = true;
		openedLength = upstream.a(dataSpec);
		return openedLength;
	}

	@Override
	public final int a(byte[] buffer, int offset, int length)
			throws IOException {
		if (this.bypassBuffer) {
			return this.upstream.a(buffer, offset, length);
		}

		int bytesRead = 0;

		if (this.rewound) {
			int bytesToRead = 0;

			// Example with a 1000-byte buffer holding 600 bytes: after rewind, a 400-byte read is
			// all replay. A second 400-byte read replays 200, takes 200 from upstream and appends
			// them, so bufferWritten and replayPos reach 800. The next read finds nothing to
			// replay and switches to bypass.
			if (replayPos < this.buffer.length && replayPos < bufferWritten) {
				bytesToRead = Math.min(length, bufferWritten - replayPos);
				// Yeah I know.. just copy from buffer.
				for (int i = 0; i < bytesToRead; i++) {
					buffer[offset + i] = this.buffer[replayPos + i];
				}
			}

			bytesRead += bytesToRead;
			length -= bytesToRead;
			offset += bytesToRead;

			if (bytesToRead <= 0) {
				this.bypassBuffer = true;
				// continue to fill buffer leftover portion.
			}
		}

		if (length > 0) {
			int bytesFromNetwork = this.upstream.a(buffer, offset, length);
			// Upstream end is returned only when nothing was replayed in this call; otherwise the
			// replayed bytes are returned.
			if (bytesFromNetwork < 0) {
				if (bytesRead == 0)
					return bytesFromNetwork;
				bytesFromNetwork = 0;
			}
			if (bufferWritten < this.buffer.length) {
				int capacityLeft = this.buffer.length - bufferWritten;
				int bytesToCopy = Math.min(bytesFromNetwork, capacityLeft);
				for (int i = 0; i < bytesToCopy; i++)
					this.buffer[bufferWritten + i] = buffer[offset + i];

				bufferWritten += bytesToCopy;
			}
			bytesRead += bytesFromNetwork;
		}

		replayPos += bytesRead;

		if (this.replayPos > this.buffer.length) {
			this.bypassBuffer = true;
		}

		return bytesRead;
	}

	@Override
	public final void a() throws IOException {
		if (this.opened) {
			this.bypassBuffer = true;
			this.opened = false;

			this.upstream.a();
		}
	}

	public final synchronized void rewind() {
		// Allowed once, only while open and before bypass starts.
		if (!opened || rewound || this.bypassBuffer) {
			throw new IllegalStateException(
					"Already rewinded or wrote over buffer size.");
		}

		this.rewound = true;
		this.rewindReady = false;
		replayPos = 0;
	}

	/**
	 * Returns at once if the reopen already happened; otherwise it waits a single time for up to
	 * 2000 ms and ignores interruption.
	 */
	public final synchronized void awaitRewindReady() {
		if (rewindReady)
			return;
		try {
			this.wait(2000);
		} catch (InterruptedException e) {
		}
	}
}
