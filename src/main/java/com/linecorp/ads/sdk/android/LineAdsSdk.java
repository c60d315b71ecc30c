/*
 * Public entry point of the SDK, used as a lazily created singleton. requestConnect stores the
 * context, configures Configuration and starts a conversion run. requestAction and requestInstall
 * validate an action name, queue its query in two preference files keyed by action, and start a
 * run, while openOfferwall launches the Offerwall activity. requestConversion starts an
 * AsyncTaskThread only when none is in flight and the queue is non-empty, and the task's listener
 * clears the field when it finishes. A query stays queued until the server confirms it, so it is
 * resent on later runs.
 */
package com.linecorp.ads.sdk.android;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class LineAdsSdk {

	@Deprecated
	public static final int OFFERWALL_ORIENTATION_PORTRAIT = 1;
	@Deprecated
	public static final int OFFERWALL_ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
	@Deprecated
	public static final int OFFERWALL_ORIENTATION_LANDSCAPE = 12;
	@Deprecated
	public static final int OFFERWALL_ORIENTATION_LANDSCAPE_LEFT = 4;
	@Deprecated
	public static final int OFFERWALL_ORIENTATION_LANDSCAPE_RIGHT = 8;
	/**
	 * LANDSCAPE is 12, which is LEFT (4) combined with RIGHT (8).
	 */
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
	public static final int ORIENTATION_LANDSCAPE = 12;
	public static final int ORIENTATION_LANDSCAPE_LEFT = 4;
	public static final int ORIENTATION_LANDSCAPE_RIGHT = 8;

	private static LineAdsSdk mInstance = null;
	private final boolean SDK_DEBUG = false;
	public boolean debug = false;
	public AsyncTaskThread task = null;
	private Context mContext = null;

	public LineAdsSdk() {
	}

	public static LineAdsSdk getInstance() {
		if (mInstance == null) {
			mInstance = new LineAdsSdk();
		}
		return mInstance;
	}

	/**
	 * Only requestInstall passes reserved as true, so only it may use "install", compared
	 * case-insensitively. Before requestConnect, setQueue returns false without queuing and
	 * requestConversion then throws AssertionError.
	 */
	private boolean requestAction(String publisherId, String meta,
								  boolean reserved) {
		Util.debug(debug, "requestAction=" + meta);
		if (reserved == false) {
			if ("install".equalsIgnoreCase(meta)) {
				throw new AssertionError("`install` is a reserved action of LINE Ads SDK. Try to use another action name.");
			}
		}

		if (Util.isEmpty(meta)) {
			throw new AssertionError("Action should not be null or empty.");
		}

		ActionRequest actionRequest = new ActionRequest(publisherId, meta);
		setQueue(meta, actionRequest.getQuery());

		return requestConversion(actionRequest);
	}

	/**
	 * An action that is already present keeps its status and stored query, so repeating a
	 * confirmed action (status "1") sends nothing new. A new action is stored with status "0" and
	 * its encrypted query under the same key.
	 */
	private boolean setQueue(String action, String query) {
		Util.debug(SDK_DEBUG, "");
		if (mContext == null) {
			// Context can be received from requestConnect method.
			Util.debug(debug, "Context is required for initialization.");
			return false;
		} else if (Util.isEmpty(action)) {
			Util.debug(debug, "action is required.");
			return false;
		} else if (Util.isEmpty(query)) {
			Util.debug(debug, "query is required.");
			return false;
		}

		Map actionKeys = Util.getAllPref(mContext,
				"9a3b4cc646579fa6da192f064da5c8d7");

		Util.debug(SDK_DEBUG, "");
		String bool = (String) actionKeys.get(action);
		Util.debug(SDK_DEBUG, "");
		//# Request action does not exist yet.
		if (Util.isEmpty(bool)) {
			Util.setOnePref(mContext, "9a3b4cc646579fa6da192f064da5c8d7",
					action, "0");

			Util.debug(SDK_DEBUG, "");
			String value = Util.encrypt("f59951e3f7333f4835034d3835a4b98b", query);
			Util.debug(SDK_DEBUG, "");
			Util.setOnePref(mContext, "b709975488562e4ed9c53af72092c0e9",
					action, value);
		}
		return true;
	}

	/**
	 * Clears both files, dropping pending and confirmed actions alike; it returns true
	 * unconditionally.
	 */
	public boolean deleteQueue() {
		String conversionKey = "9a3b4cc646579fa6da192f064da5c8d7";
		String queryHashKey = "b709975488562e4ed9c53af72092c0e9";

		Util.clearPref(mContext, conversionKey);
		Util.clearPref(mContext, queryHashKey);
		return true;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean openOfferwall(String publisherId) {
		return openOfferwall(null, publisherId, OFFERWALL_ORIENTATION_PORTRAIT);
	}

	public boolean openOfferwall(String publisherId, int orientation) {
		return openOfferwall(null, publisherId, orientation);
	}

	@Deprecated
	public boolean openOfferwall(String publisherId, String orientation) {
		if (orientation.equalsIgnoreCase("landscape")) {
			return openOfferwall(publisherId, OFFERWALL_ORIENTATION_LANDSCAPE);
		} else if (orientation.equalsIgnoreCase("landscapeleft")) {
			return openOfferwall(publisherId, OFFERWALL_ORIENTATION_LANDSCAPE_LEFT);
		} else if (orientation.equalsIgnoreCase("landscaperight")) {
			return openOfferwall(publisherId, OFFERWALL_ORIENTATION_LANDSCAPE_RIGHT);
		} else if (orientation.equalsIgnoreCase("portraitupsidedown")) {
			return openOfferwall(publisherId, OFFERWALL_ORIENTATION_PORTRAIT_UPSIDEDOWN);
		} else {
			return openOfferwall(publisherId, OFFERWALL_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * The null-context and empty-ID checks throw before the network check; false is returned only
	 * when no network is available.
	 */
	public boolean openOfferwall(String userId, String publisherId, int orientation) {
		boolean result = false;
		Util.debug(SDK_DEBUG, "");
		Util.debug(debug, "Open Offerwall");
		if (mContext == null) {
			throw new AssertionError("Context should not be null for displaying offerwall. Did you forget to call `requestConnect`?");
		}
		if (Util.isEmpty(publisherId)) {
			throw new AssertionError("Publisher ID should not be nul or empty.");
		}
		if (!Util.getNetworkInfo(mContext)) {
			Util.debug(debug, "Network Error");
		} else {
			OfferwallRequest offerwallRequest = new OfferwallRequest(
					userId, publisherId, orientation);
			Intent intent = new Intent(mContext, Offerwall.class);
			intent.putExtra("url", offerwallRequest.getUrl());
			intent.putExtra("orientation", orientation);
			intent.putExtra("query", offerwallRequest.getQuery());
			intent.putExtra("debug", debug);
			intent.putExtra("SDK_DEBUG", SDK_DEBUG);
			mContext.startActivity(intent);

			result = true;
		}
		return result;
	}

	public boolean requestAction(String meta) {
		return requestAction(null, meta);
	}

	public boolean requestAction(String publisherId, String meta) {
		return requestAction(publisherId, meta, false);
	}

	public void requestConnect(Context context, String securityKey,
							   String appId, String userId, final Runnable callback) {
		Util.debug(debug, String.format("LINE Ads SDK for Android Ver %s %s",
				"1.5.3", "real"));
		Util.debug(debug, "requestConnect");

		Util.debug(SDK_DEBUG, "");

		Util.debug(SDK_DEBUG, "");
		// Configuration.update runs before the conversion run starts, and the advertising-ID
		// lookup may still be in progress. The empty ActionRequest supplies the endpoint, so any
		// actions queued in earlier sessions are sent.
		mContext = context;
		Configuration conf = Configuration.getInstance();
		conf.setupContext(context);
		conf.debug = debug;
		conf.update(securityKey, appId, userId, callback);
		requestConversion(new ActionRequest());
	}

	public boolean requestConversion(ActionRequest actionRequest) {
		boolean result = false;
		Util.debug(SDK_DEBUG, "");

		if (mContext == null) {
			throw new AssertionError("Context should not be null for displaying offerwall. Did you forget to call `requestConnect`?");
		}

		if (!Util.getNetworkInfo(mContext)) {
			Util.debug(debug, "Network Error");
		} else {
			Map<String, String> queue = Util.getAllPref(mContext,
					"b709975488562e4ed9c53af72092c0e9");
			Util.debug(SDK_DEBUG, "");

			// While a run is in flight, a new request only adds to the queue. Its entry is sent by
			// that run if it is queued before the run reads the preferences; otherwise it waits
			// for a later run.
			if ((task == null) && (queue.size() > 0)) {
				Util.debug(SDK_DEBUG, "");

				task = new AsyncTaskThread(mContext,
						new AsyncTaskThread.EventListener() {
							@Override
							public void onFinish(String v) {
								Util.debug(SDK_DEBUG, "");
								task = null;
							}
						});
				task.debug = debug;
				// The URL of this request is the POST target for every queued action in the run,
				// not only for this one.
				task.execute(actionRequest.getUrl());
			}

			Util.debug(SDK_DEBUG, "");
			result = true;
		}
		return result;
	}

	// Request reserved install action.
	public boolean requestInstall() {
		return requestInstall(null);
	}

	public boolean requestInstall(String publisherId) {
		Util.debug(debug, "requestInstall");
		return requestAction(publisherId, "install", true);
	}

	@Deprecated
	public boolean validOfferwall(String publisherId) {
		// this method will always return true.
		return true;
	}
}
