/*
 * Describes one HTTP request (base url, path, headers, form parameters) and turns it into a body
 * stream. prepare fills the private stream and length fields: it URL-encodes params into a UTF-8
 * key=value&key=value body or else uses the raw body. It then deflates the body once its length
 * reaches the threshold and adds a Content-Encoding header to the headers map.
 */
package com.linecorp.advertise.family.fetch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.io.IOUtils;

public class FetchRequest {

	private InputStream stream;
	private long streamLength;
	private long gzipThreshold;
	/**
	 * Bodies of 1024 bytes or more are compressed: a 1500-byte form is deflated, a 900-byte one
	 * stays plain.
	 */
	private static int defaultGzipThreshold = 1024;
	
	public final String url;
	public final String path;
	public final Map<String, String> headers;
	public final Map<String, String> params;
	
	private final byte[] body;
	
	public FetchRequest(String url, String path, Map<String, String> headers, Map<String, String> params) {
		assert url != null;
		
		this.url = url;
		this.path = path;
		this.headers = headers;
		this.params = params;
		
		this.body = null;
		this.gzipThreshold = FetchRequest.defaultGzipThreshold;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Params take priority over body; with neither set, stream stays null and streamLength stays
	 * 0, so nothing is compressed.
	 */
	public final void prepare() throws IOException {
		// build data
		if (params != null) {
			byte[] data = encodeParameters(params);
			stream = new ByteArrayInputStream(data);
			streamLength = data.length;
		} else if (body != null) {
			stream = new ByteArrayInputStream(body);
			streamLength = body.length;
		}

		// deflate large bodies
		if (streamLength >= gzipThreshold) {
			stream = gzip(stream);
			headers.put("Content-Encoding", "deflate");
		}
	}
	
	private static byte[] encodeParameters(Map<String, String> params) throws IOException {
	    StringBuilder encodedParams = new StringBuilder();
	    boolean isFirst = true;
	    // Pairs follow the map's iteration order; a value "a b" under key q encodes as q=a+b,
	    // since URLEncoder turns spaces into plus signs.
	    for (Map.Entry<String, String> entry : params.entrySet()) {
	    	if (isFirst) isFirst = false;
	    	else encodedParams.append("&");
	        encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        encodedParams.append("=");
	        encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }
	    return encodedParams.toString().getBytes("UTF-8");
	}
	
	private InputStream gzip(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Produces zlib deflate data, matching the deflate header that prepare sets; closing dos
		// writes the final block before the bytes are taken, and streamLength then holds the
		// compressed size.
		DeflaterOutputStream dos = new DeflaterOutputStream(baos, true);
		IOUtils.copy(inputStream, dos);
		IOUtils.closeQuietly(dos);
		byte[] body = baos.toByteArray();
		IOUtils.closeQuietly(baos);
		inputStream = new ByteArrayInputStream(body);
		streamLength = body.length;
		return inputStream;
	}
}
