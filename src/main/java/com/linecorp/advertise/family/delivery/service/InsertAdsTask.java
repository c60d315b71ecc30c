/*
 * Stores a freshly fetched ad batch for one inventory key, then signals completion. run passes the
 * metadata, the raw JSON and the timestamp to AdDao.insertAds, which replaces any rows for that
 * key, and afterwards calls onComplete on the same thread.
 */
package com.linecorp.advertise.family.delivery.service;

import com.linecorp.advertise.family.callback.Completion;
import com.linecorp.advertise.family.delivery.model.AdMetadata;

public class InsertAdsTask implements Runnable {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	final AdFetcher fetcher;
	final AdMetadata metadata;
	final String json;
	final Long time;
	final Completion completion;

	//////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////

	public InsertAdsTask(
			AdFetcher fetcher,
			AdMetadata metadata,
			String json,
			Long time,
			Completion completion
	) { 
		this.fetcher = fetcher;
		this.metadata = metadata;
		this.json = json;
		this.time = time;
		this.completion = completion;
	}

	//////////////////////////////////////////////////////////////////////
	// implementation : Runnable
	//////////////////////////////////////////////////////////////////////

	@Override public void run() { 

		assert metadata != null;
		assert json != null;

		// insertAds catches its own exceptions, so onComplete runs even when the JSON could not be
		// parsed or the old rows could not be deleted. Completion does not mean rows were written.
		fetcher.dao.insertAds(metadata, json, time);
		completion.onComplete();
	}
}
