/*
 * Wraps an HTTP status, headers and body stream, or, through the second constructor, just a
 * ResultCode for a request with no HTTP response. gzip or deflate bodies are decoded on
 * construction and the header is rewritten to identity. readBody reads the UTF-8 body once and
 * caches it. close releases the stream and marks the response Closed.
 */
package com.linecorp.advertise.family.fetch;

import com.linecorp.advertise.family.api.ResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchResponse {

	public final int statusCode;
	public final Map<String, String> headers;
	private final FetchRequest request;

	private String body;

	private InputStream stream;

	public FetchResponse(FetchRequest request, int statusCode, Map<String, String> headers, InputStream stream)
			throws IOException {
		this.request = request;
		this.statusCode = statusCode;
		this.headers = headers;
		this.stream = stream;
		this.state = FetchResponse.Created;
		this.resultCode = null;

		// The match uses the exact lowercase key; any other encoding value leaves both the stream
		// and the header unchanged.
		if (headers != null && headers.containsKey("content-encoding")) {
			String encoding = headers.get("content-encoding");
			switch (encoding) {
				case "gzip":
					{
						this.stream = new GZIPInputStream(stream);
						headers.remove("content-encoding");
						headers.put("content-encoding", "identity");
						break;
					}
				case "deflate":
					{
						this.stream = new InflaterInputStream(stream);
						headers.remove("content-encoding");
						headers.put("content-encoding", "identity");
						break;
					}
			}
		}
	}

	public FetchResponse(FetchRequest request, ResultCode resultCode) {
		this.request = request;
		this.statusCode = 0;
		this.headers = null;
		this.stream = null;
		this.state = FetchResponse.Closed;
		this.resultCode = resultCode;
	}

	public final String readBody() {

		if (body != null) {
			return body;
		}

		if (stream != null) {
			try {
				// On a read error body stays null, so a later call reads from the stream again.
				body = IOUtils.toString(stream, "UTF-8");
			} catch (Exception ignored) {
			}
		}

		return body;
	}

	/**
	 * Returns the length of the top-level ads array: {"ads":[{},{}]} gives 2, while null,
	 * malformed JSON or a missing ads key gives 0.
	 */
	public static int countAds(String payload) {

		int count = 0;
		if (payload != null) {
			try {
				JSONObject jo = new JSONObject(payload);
				JSONArray objs = jo.getJSONArray("ads");
				count = objs.length();
			} catch (JSONException ignored) {
			}
		}
		return count;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public final void close() {
		if (stream != null) {
			IOUtils.closeQuietly(stream);
		}
		this.state = FetchResponse.Closed;
	}

	/**
	 * Created is set when a stream is wrapped, Processing while HttpClient2 delivers the response,
	 * and Closed after close or for ResultCode-only responses.
	 */
	public static final int Created = 1;
	public static final int Processing = 2;
	public static final int Closed = 0;
	public int state;

	public ResultCode resultCode;
}
