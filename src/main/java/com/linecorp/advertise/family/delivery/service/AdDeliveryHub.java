/*
 * Bundles the collaborators one delivery path needs: an HTTP client plus DeviceInfo2, LocalStore
 * and ConfigStore instances, kept in public fields that callers read directly. The constructor
 * only stores them. ResponseListener is the single-method sink that FetchCallbackAdapter forwards
 * each fetched response into.
 */
package com.linecorp.advertise.family.delivery.service;

import com.linecorp.advertise.family.config.LocalStore;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.fetch.HttpClient2;
import com.linecorp.advertise.family.locale.DeviceInfo2;
import com.linecorp.advertise.family.model.ConfigStore;

public class AdDeliveryHub {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	public static final boolean $assertionsOff = !AdDeliveryHub.class.desiredAssertionStatus();
	public HttpClient2 httpClient;
	public DeviceInfo2 workQueue;
	public LocalStore localStore;
	public ConfigStore errorReporter;

	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public AdDeliveryHub(
		HttpClient2 httpClient,
		DeviceInfo2 workQueue,
		LocalStore localStore, 
		ConfigStore errorReporter
	) {		
		// These asserts run only when assertions are enabled. httpClient has no check, so a null
		// client is accepted here.
		assert workQueue != null;
		assert localStore != null;
		assert errorReporter != null;
		this.httpClient = httpClient;
		this.workQueue = workQueue;
		this.localStore = localStore;
		this.errorReporter = errorReporter;
	}

	public interface ResponseListener {
		void onResponse(FetchResponse res);
	}

}
