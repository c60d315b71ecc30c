/*
 * Reads one usable ad away from the caller's thread. fetchAd wraps AdDao.takeUsableAd in a
 * Runnable, hands it to ThreadPools.runOnTrackingThread, and passes the result, which may be null,
 * to the callback on that thread. The dao field is package-visible, so ClearAdsTask and
 * InsertAdsTask reach the same AdDao through it.
 */
package com.linecorp.advertise.family.delivery.service;

import com.linecorp.advertise.family.delivery.model.AdMetadata;
import com.linecorp.advertise.family.delivery.storage.entity.AdRecord;
import com.linecorp.advertise.family.delivery.storage.sqlite.AdDao;
import com.linecorp.advertise.family.runtime.ThreadPools;

public class AdFetcher {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	public static final boolean $assertionsOff = !AdFetcher.class.desiredAssertionStatus();
	public ThreadPools taskRunner;
	AdDao dao;

	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public AdFetcher(
		AdDao dao, 
		ThreadPools taskRunner
	) { 
		this.dao = dao;
		this.taskRunner = taskRunner;
	}

	//////////////////////////////////////////////////////////////////////
	// method calls
	//////////////////////////////////////////////////////////////////////

	public interface ResultCallback2 { void onResult(AdRecord row); }

	/**
	 * Returns at once. The callback later receives null when no usable ad exists for metadata.key
	 * or when the read or state update throws.
	 */
	public final void fetchAd(final AdMetadata metadata, final ResultCallback2 callback) {
		
		assert metadata != null;

		Runnable command = new Runnable() {

			@Override public void run() { 

				// takeUsableAd also marks the chosen row as used, so a later call for the same key
				// moves on to another row.
				AdRecord row = dao.takeUsableAd(metadata);
				callback.onResult(row);
			}
		};
		taskRunner.runOnTrackingThread(command);
	}

}
