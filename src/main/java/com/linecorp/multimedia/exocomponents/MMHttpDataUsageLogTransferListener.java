/*
 * Forwards each callback to the wrapped listener when one is given, while keeping a byte count and
 * source URI that b() and c() both clear.
 */
package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.linecorp.multimedia.MMConfig;

public class MMHttpDataUsageLogTransferListener implements TransferListener {

	/**
	 * The owner must assign this before b() for sourceUri to be captured; when it is null,
	 * sourceUri stays null.
	 */
	public HttpDataSource dataSource;
	
	private final TransferListener delegate;
	private final MMConfig.MMHttpDataTransferListener usageLogger;
	
	private long transferredBytes;
	private String sourceUri;
	
	public MMHttpDataUsageLogTransferListener(TransferListener delegate, MMConfig.MMHttpDataTransferListener usageLogger) {
		this.delegate = delegate;
		this.usageLogger = usageLogger;
	}
	
	@Override
	public final void b() {
		if (delegate != null)
			delegate.b();
		
		sourceUri = null;
		transferredBytes = 0;
		
		if(dataSource != null)
			sourceUri = dataSource.b();
	}

	@Override
	public final void a(int bytesTransferred) {
		if (delegate != null)
			delegate.a(bytesTransferred);
		
		this.transferredBytes += bytesTransferred;
	}

	@Override
	public final void c() {
		if (delegate != null)
			delegate.c();
		
		sourceUri = null;
		transferredBytes = 0;
	}
}
