/*
 * Adapts Retrofit's client interface onto OkHttp. execute first builds a curl-style description of
 * the request, then converts the Retrofit request into an OkHttp request, runs it synchronously
 * and converts the response back. Request bodies are wrapped so OkHttp streams them from the
 * Retrofit body, and response bodies are wrapped so their stream is a LoggingInputStream. The
 * static lock is shared with that stream's close step.
 */
package jp.quatenex.linemanga.android.network;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class LoggingOkClient implements Client {

	static final String LOG_TAG = LoggingOkClient.class.getSimpleName();
	/**
	 * Used only by the default constructor: 15 seconds to connect and 20 seconds per read.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15 * 1000;
	private static final int READ_TIMEOUT_MILLIS = 20 * 1000;

	private final OkHttpClient client;
	/**
	 * Package-visible so LoggingInputStream.close can synchronize on it, keeping the formatting
	 * steps of concurrent responses from interleaving.
	 */
	static final Object lock = new Object();

	public LoggingOkClient() {
		this(generateDefaultOkHttp());
	}

	/**
	 * Rejects null at once, so a missing client fails at construction rather than on the first
	 * execute.
	 */
	public LoggingOkClient(OkHttpClient client) {
		if (client == null) {
			throw new NullPointerException("client == null");
		}
		this.client = client;
	}

	/**
	 * Copies headers by index, so repeated names keep every value and their order.
	 */
	private static List<Header> createHeaders(Headers headers) {
		int size = headers.size();
		List<Header> headerList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			headerList.add(new Header(headers.name(i), headers.value(i)));
		}
		return headerList;
	}

	static Request createRequest(retrofit.client.Request request) {
		Request.Builder builder = new Request.Builder().url(request.getUrl()).method(
				request.getMethod(), createRequestBody(request.getBody()));

		List<Header> headers = request.getHeaders();
		for (int i = 0, size = headers.size(); i < size; i++) {
			Header header = headers.get(i);
			String value = header.getValue();
			// A null Retrofit header value becomes an empty string, so the header is still sent
			// with a non-null value.
			if (value == null) {
				value = "";
			}
			builder.addHeader(header.getName(), value);
		}
		return builder.build();
	}

	private static RequestBody createRequestBody(final TypedOutput body) {
		if (body == null) {
			return null;
		}
		final MediaType mediaType = MediaType.parse(body.mimeType());
		return new RequestBody() {
			@Override
			public long contentLength() {
				return body.length();
			}

			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Writes straight from the Retrofit body into OkHttp's sink, without an
				// intermediate buffer here.
				body.writeTo(sink.outputStream());
			}
		};
	}

	private static TypedInput createResponseBody(final ResponseBody body) throws IOException {
		// A declared length of zero yields no body at all; OkHttp reports -1 for an unknown
		// length, which does not match, so such bodies are still wrapped.
		if (body.contentLength() == 0) {
			return null;
		}
		return new TypedInput() {
			@Override
			public String mimeType() {
				MediaType mediaType = body.contentType();
				return mediaType == null ? null : mediaType.toString();
			}

			@Override
			public long length() {
				try {
					return body.contentLength();
				} catch (IOException e) {
					// TypedInput.length declares no checked exception, so the IOException is
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}

			@Override
			public InputStream in() throws IOException {
				return new LoggingInputStream(body.byteStream());
			}
		};
	}

	private static OkHttpClient generateDefaultOkHttp() {
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		return client;
	}

	@Override
	public Response execute(retrofit.client.Request request) throws IOException {
		logRequest(request);
		com.squareup.okhttp.Response response = client.newCall(createRequest(request)).execute();
		return parseResponse(response);
	}

	private void logRequest(retrofit.client.Request request) {
		StringBuilder builder = new StringBuilder();
		builder.append("curl -X " + request.getMethod());

		final List<Header> headers = request.getHeaders();
		if (headers != null) {
			for (Header header : headers) {
				if (!(header.getName().startsWith("X-") && header.getName().startsWith("User-Agent"))) {
					builder.append(" -H '" + header.getName() + ": " + (header.getValue() != null ? header.getValue() : "")
							+ "'");
				}
			}
		}

		TypedOutput body = request.getBody();
		// Only a non-empty body is rendered, as Content-Type and -d arguments.
		if (body != null && body.length() > 0) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				// A write failure is printed, and whatever bytes already reached the buffer are
				// still used.
				body.writeTo(os);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String mimeType = body.mimeType();
			builder.append(" -H 'Content-Type: " + mimeType + "'");
			builder.append(" -d '" + os.toString() + "'");
		}

		String requestString = request.getUrl();
		builder.append(" '" + requestString + "'");
	}

	static Response parseResponse(com.squareup.okhttp.Response response) throws IOException {
		// Reports the URL of the request OkHttp finally sent, which can differ from the original
		// after redirects.
		return new Response(response.request().urlString(), response.code(), response.message(),
				createHeaders(response.headers()), createResponseBody(response.body()));
	}
}
