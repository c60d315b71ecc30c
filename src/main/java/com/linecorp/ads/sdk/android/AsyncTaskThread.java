/*
 * Sends queued conversion actions to a server in the background and applies the server's replies.
 * doInBackground reads two preference maps, both keyed by action name: one holds a status flag and
 * the other an encrypted query. For every action whose flag is not "1" it decrypts the query,
 * posts it as a form, and hands any HTTP 200 body to executeConversion. executeConversion marks
 * the action done, drops its query, and for a completed install opens the returned URL.
 * onPreExecute captures a WebView user agent into a static field shared by all tasks, and
 * onPostExecute passes the last successful body to the listener.
 */
package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

class AsyncTaskThread extends AsyncTask<String, Void, String> {

	/**
	 * Shared by all tasks and captured once; whenever it is non-null, every POST sends it as the
	 * User-Agent header.
	 */
	public static String userAgent;
	private final boolean SDK_DEBUG = false;
	public boolean debug = false;
	/**
	 * Serves as the lock around a whole background run and as the source of preferences and
	 * activity launches; onPreExecute casts it to Activity.
	 */
	final Context mContext;
	EventListener listener = null;

	public AsyncTaskThread(Context c, EventListener el) {
		mContext = c;
		listener = el;
	}

	/**
	 * Acts only on operation "conversion" with status "1". "echo" is accepted with no effect, and
	 * any other operation is logged as an error; a reply lacking one of the four fields ends in
	 * the JSONException branch.
	 */
	private void executeConversion(String response) {

		Util.debug(SDK_DEBUG, "");
		try {
			JSONObject obj = new JSONObject(response);

			String operation = (String) obj.get("operation");
			String status = (String) obj.get("status");
			String action = (String) obj.get("action");
			String url = (String) obj.get("url");
			Util.debug(SDK_DEBUG, "");

			Util.debug(SDK_DEBUG, "");

			if (operation.equals("echo")) {
				// Check Connection Result
				Util.debug(SDK_DEBUG, "");
			} else if (operation.equals("conversion")) {
				Util.debug(SDK_DEBUG, "");
				// "1" is the same value doInBackground treats as already sent, so storing it here
				// stops the action from being posted on later runs.
				if (status.equals("1")) {
					Util.debug(SDK_DEBUG, "");
					// Store the action's status and drop its queued query.
					Util.setOnePref(mContext,
							"9a3b4cc646579fa6da192f064da5c8d7",
							(String) obj.get("action"),
							(String) obj.get("status"));
					Util.removePref(mContext, "b709975488562e4ed9c53af72092c0e9",
							(String) obj.get("action"));
					// Only the reserved install action opens the returned URL in a view intent; an
					// empty url leaves it at the status update.
					if (action.equals("install") && !Util.isEmpty(url)) {
						Uri uri = Uri.parse((String) obj.get("url"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(intent);
					}
				}
			} else {
				Util.debug(debug, "API Request error");
			}
		} catch (JSONException e) {
			Util.debug(debug, "JSON Exception");
		}
	}

	@Override
	protected String doInBackground(String... uri) {
		Util.debug(SDK_DEBUG, "");
		synchronized (mContext) {

			String responseString = "";
			String url = uri[0];

			Util.debug(SDK_DEBUG, "");

			Map actionKeys = Util.getPref(mContext,
					"9a3b4cc646579fa6da192f064da5c8d7");
			Map queryHashs = Util.getPref(mContext,
					"b709975488562e4ed9c53af72092c0e9");

			for (Object e : actionKeys.entrySet()) {
				Map.Entry pair = (Map.Entry) e;
				String action = (String) pair.getKey();
				Object bool = pair.getValue();

				Util.debug(SDK_DEBUG, "");

				// Actions already confirmed hold "1"; any other value, such as the "0" written
				// when an action is queued, is sent again.
				if (!bool.equals("1")) {
					String rawQuery = (String) queryHashs.get(action);

					Util.debug(SDK_DEBUG, "");

					rawQuery = Util.decrypt("f59951e3f7333f4835034d3835a4b98b", rawQuery);

					Util.debug(SDK_DEBUG, "");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					try {
						// The query is read as name=value pairs joined by "&", decoded, since the
						// form entity below encodes them again. If parsing throws partway, the
						// pairs read before the failure are still posted.
						String[] queries = rawQuery.split("&");
						for (String query : queries) {
							// The split limit of 2 keeps any later "=" inside the value. For
							// example, "a=1&b=x%20y&flag" becomes the pairs (a,"1"), (b,"x y") and
							// (flag,"").
							String[] fields = query.split("=", 2);
							nameValuePairs.add(new BasicNameValuePair(URLDecoder.decode(fields[0], "UTF-8"),
									fields.length > 1 ? URLDecoder.decode(fields[1], "UTF-8") : ""));
						}
					} catch (Exception e2) {
						Util.debug(debug, "HttpClient Exception");
					}

					// Up to three attempts per queued action
					for (int i = 0; i < 3; i++) {
						Util.debug(SDK_DEBUG, "");
						// A new client is made for each attempt, and the finally block shuts its
						// connection manager down, so no connection outlives its attempt.
						HttpClient httpClient = new DefaultHttpClient();
						try {
							Util.debug(SDK_DEBUG, "");
							HttpPost httpPost = new HttpPost(url);
							HttpParams httpParams = httpClient.getParams();
							// Each attempt is bounded by a 10-second connect timeout and a
							// 10-second socket read timeout.
							HttpConnectionParams.setConnectionTimeout(
									httpParams, 10000);
							HttpConnectionParams
									.setSoTimeout(httpParams, 10000);
							if(userAgent != null) {
								httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
							}
							httpPost.setEntity(new UrlEncodedFormEntity(
									nameValuePairs, HTTP.UTF_8)); // UTF-8
							HttpResponse response = httpClient.execute(httpPost);

							int statusCode = response.getStatusLine()
									.getStatusCode();
							Util.debug(SDK_DEBUG, "");
							// Only status 200 ends the retries. Any other status or an exception
							// moves to the next attempt, and after three failures the action keeps
							// its flag and is retried on a later run.
							if (HttpStatus.SC_OK == statusCode) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								response.getEntity().writeTo(out);
								responseString = out.toString();
								Util.debug(SDK_DEBUG, "");
								Util.debug(SDK_DEBUG, "");
								executeConversion(responseString);
								break;
							}
						} catch (Exception e2) {
							Util.debug(debug, "HttpClient Exception");
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}

			return responseString;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		Util.debug(SDK_DEBUG, "");
		if (listener != null) {
			listener.onFinish(response);
		}
	}

	@Override
	protected void onPreExecute() {
		if(userAgent == null) {
			Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wv = new WebView(mContext);
					userAgent = wv.getSettings().getUserAgentString();
					Util.debug(debug, "get user agent: " + userAgent);
				}
			});
		}
	}

	/**
	 * Receives the body of the last 200 response in the run, or "" when no attempt succeeded.
	 */
	public interface EventListener {
		void onFinish(String result);
	}
}
