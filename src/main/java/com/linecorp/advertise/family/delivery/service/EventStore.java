/*
 * Holds the EventDao and ThreadPools shared by the event tasks. LoadEventsTask and DeleteEventTask
 * read eventDao straight from this package-visible field. The constructor stores both references
 * without checking them.
 */
package com.linecorp.advertise.family.delivery.service;

import com.linecorp.advertise.family.delivery.storage.sqlite.EventDao;
import com.linecorp.advertise.family.runtime.ThreadPools;

public class EventStore {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	public static final boolean $assertionsOff = !EventStore.class.desiredAssertionStatus();
	public ThreadPools taskRunner;
	EventDao eventDao;

	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public EventStore(
		EventDao eventDao, 
		ThreadPools taskRunner
	) { 
		this.eventDao = eventDao;
		this.taskRunner = taskRunner;
	}
}
