/*
 * Builds and dispatches a fetch to a given URL through HttpClient2, and the callback receives the
 * result. sendRequest creates a FetchRequest with fixed headers, calls prepare on it before
 * handing it to the client, and lets any exception from either step reach the caller.
 */
package com.linecorp.advertise.family.delivery.service;

import java.util.HashMap;
import java.util.Map;

import com.linecorp.advertise.family.config.LocalStore;
import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.HttpClient2;
import com.linecorp.advertise.family.fetch.Requester;
import com.linecorp.advertise.family.locale.DeviceInfo2;
import com.linecorp.advertise.family.model.ConfigStore;

public class HttpSender {
	private HttpClient2 httpClient;
	private LocalStore localStore;
	private DeviceInfo2 workQueue;
	private ConfigStore errorReporter;

	public HttpSender(HttpClient2 httpClient, LocalStore localStore, DeviceInfo2 workQueue, ConfigStore errorReporter) {
		this.httpClient = httpClient;
		this.localStore = localStore;
		this.workQueue = workQueue;
		this.errorReporter = errorReporter;
	}

	public final void sendRequest(String url, Requester.FetchCallback callback) throws Exception {
		assert url != null;

		// Each call builds a new header map that declares a text/plain body and asks for a JSON
		// reply.
		Map<String, String> headers = new HashMap<String, String>();
		{
			headers.put("Content-Type", "text/plain");
			headers.put("Accept", "application/json");
		}
		FetchRequest request = new FetchRequest(url, null, headers, null);
		request.prepare();
		this.httpClient.fetch(request, callback);
	}
}
