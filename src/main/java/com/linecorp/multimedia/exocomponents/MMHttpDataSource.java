/*
 * Lets a listener inspect the connection and spec right after each open, and makes reads end at
 * once when an open reports a content length of 0.
 */
package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.net.HttpURLConnection;

public class MMHttpDataSource extends DefaultHttpDataSource {

	private OnMMHttpDataSourceConnectionListener connectionListener;
	private long contentLength = 0;
	
	public MMHttpDataSource(String userAgent, TransferListener listener,
			OnMMHttpDataSourceConnectionListener connectionListener) {
		super(userAgent, listener);
		this.connectionListener = connectionListener;
	}

	public static interface OnMMHttpDataSourceConnectionListener {
		void onConnected(HttpURLConnection conn, DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException;
	}

	@Override
	public final long a(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
		contentLength = super.a(dataSpec);
		if (this.connectionListener != null) {
			try {
				this.connectionListener.onConnected(a, dataSpec);
			} catch (Exception e) {
				// If the listener throws, a() is called on this source before the exception
				// propagates.
				a();
				throw e;
			}
		}
		return this.contentLength;
	}
	
	@Override
	public final int a(byte[] buffer, int offset, int readLength)
			throws HttpDataSource.HttpDataSourceException {
		// contentLength is replaced on every open and starts at 0, so reads before any open or
		// after a zero-length open return -1 without reaching super.
		if (contentLength == 0)
			return -1;
		return super.a(buffer, offset, readLength);
	}
}
