/*
 * Transport contract: fetch performs a request and reports its response through FetchCallback.
 */
package com.linecorp.advertise.family.fetch;

public interface Requester {
	
	public interface FetchCallback {
		public void onResponse(FetchRequest request, FetchResponse response);
	}
	
	public void fetch(FetchRequest request, FetchCallback callback);
	
}
