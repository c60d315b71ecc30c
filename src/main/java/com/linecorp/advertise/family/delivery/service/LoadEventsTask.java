/*
 * Reads every stored send event and hands the list to a ListCallback, on whatever thread runs this
 * Runnable. The events come from EventDao.loadEvents, oldest createdTime first.
 */
package com.linecorp.advertise.family.delivery.service;

import java.util.List;

import com.linecorp.advertise.family.callback.ListCallback;
import com.linecorp.advertise.family.delivery.storage.entity.SendEvent;

public class LoadEventsTask implements Runnable {
	
	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	final EventStore store;
	final ListCallback callback;

	//////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////

	public LoadEventsTask(
			EventStore store,
			ListCallback callback
	) {
		this.store = store;
		this.callback = callback;
	}

	//////////////////////////////////////////////////////////////////////
	// implementation : Runnable
	//////////////////////////////////////////////////////////////////////

	@Override public void run() { 
		List<SendEvent> rows = store.eventDao.loadEvents();
		// loadEvents returns an empty list rather than null when the table is empty or the read
		// fails, so the callback always gets a list.
		callback.onResult(rows);
	}
	
}
