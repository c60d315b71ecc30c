/*
 * Bridges Requester.FetchCallback to AdDeliveryHub.ResponseListener. onResponse drops the request
 * and passes only the response on, on whatever thread the requester invokes it from. The listener
 * alone decides what happens with each response, so the adapter adds no filtering, retry or error
 * handling of its own.
 */
package com.linecorp.advertise.family.delivery.service;

import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.fetch.Requester;

public class FetchCallbackAdapter implements Requester.FetchCallback {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	final AdDeliveryHub hub;
	final AdDeliveryHub.ResponseListener listener;

	//////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////

	public FetchCallbackAdapter(
		AdDeliveryHub hub,
		AdDeliveryHub.ResponseListener listener
	) { 
		this.hub = hub;
		this.listener = listener;
	}

	//////////////////////////////////////////////////////////////////////
	// implementation : FetchCallback
	//////////////////////////////////////////////////////////////////////

	@Override public final void onResponse(
		FetchRequest request, 
		FetchResponse response
	) { listener.onResponse(response); }
}
