package com.linecorp.trackingservice.android;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.ExponentialBackoffCounter;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A delivery class which delivers queued events to the tracking server
 *
 */
class EventDelivery {
	/**
	 * Tag shared by this class and the connectivity observer, so their log lines group together.
	 */
	static final String TAG = "TrackingService." + EventDelivery.class.getSimpleName();

	final Context context;
	final String host;
	final String path;
	final TrackingServiceNetworkClient networkClient;

	/**
	 * Indexed by each Type's code, not by its ordinal. The constructor assumes the codes are
	 * distinct and lie in 0..values().length-1.
	 */
	final DeliveryQueue[] deliveryQueues;
	volatile TrackingServiceSettings settings;
	private long lastDeliveryTime;

	ScheduledExecutorService executor;
	ConnectivityReceiver connectivityReceiver;

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition queueCondition = lock.newCondition();

	/**
	 * Constructor
	 * @param context
	 * @param host server host
	 * @param path server path
	 * @param networkClient a network client component to send an event
	 */
	public EventDelivery(Context context, String host, String path, TrackingServiceNetworkClient networkClient) {
		if (context == null) {
			throw new NullPointerException("context");
		}
		if (host == null || path == null) {
			throw new NullPointerException("url");
		}
		if (networkClient == null) {
			throw new NullPointerException("networkClient");
		}

		this.context = context;
		this.host = host;
		this.path = path;
		this.networkClient = networkClient;

		DeliveryQueue.Type[] deliveryTypes = DeliveryQueue.Type.values();
		this.deliveryQueues = new DeliveryQueue[deliveryTypes.length];
		try {
			for (DeliveryQueue.Type type : deliveryTypes) {
				// A code outside the array bounds throws here and is rethrown as
				// IllegalArgumentException.
				this.deliveryQueues[type.code] = new DeliveryQueue(context, type);
			}
		} catch (Exception queueEx) {
			throw new IllegalArgumentException("deliveryQueues", queueEx);
		}

		this.settings = new TrackingServiceSettings();

		this.lastDeliveryTime = 0;
		this.executor = null;
	}

	/**
	 * Stop event delivery.
	 *
	 */
	public final void stop() {
		if (null == executor) {
			Log.error(TAG, "event delivery is already closed");
			return;
		}

		// stop all inside threads
		try {
			if (null != connectivityReceiver) {
				Log.debug(TAG, "unregisterBroadcast");
				try {
					context.unregisterReceiver(connectivityReceiver);
				} catch (Exception e) {
					// quietly
				} finally {
					connectivityReceiver = null;
				}
			}
			executor.shutdownNow();
			// Waits only 10 ms, so a delivery task may still be running when the flush below
			// starts.
			executor.awaitTermination(10L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// quietly
		} finally {
			// Cleared even if shutdown fails, so a second stop() only logs and returns.
			executor = null;
		}

		// flush persistent store to storage
		try {
			// Queues are flushed on an AsyncTask thread rather than the caller's.
			new FlushTask().execute();
		} catch (Exception e) {
			// quietly
		}

		Log.debug(TAG, "event delivery stopped.");
	}

	/**
	 * Check deliver queue is empty
	 * @return
	 */
	private boolean areQueuesEmpty() {
		// Checks indices 0..2 only, so this assumes exactly three queue types.
		return deliveryQueues[0].isEmpty()
				&& deliveryQueues[1].isEmpty()
				&& deliveryQueues[2].isEmpty();
	}

	/**
	 * Resume dispatch
	 *
	 */
	final void resumeDelivery() {
		if (areQueuesEmpty() || !DeviceUtils.isNetworkConnected(context)) {
			return;
		}
		try {
			// Signals the delivery task only when the flush rule holds. Otherwise events wait for
			// a later trigger or a scheduled run.
			if (!needsFlush()) {
				return;
			}
			lock.lockInterruptibly();
			try {
				// Wakes one task blocked in await(). If no task is waiting, the signal has no
				// effect.
				queueCondition.signal();
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException e) {
			// quietly
		}
	}
	/**
	 * Check the event satisfies the flush condition or not
	 *
	 * @return		true if the event satisfies the flush condition, or false
	 */
	private boolean needsFlush() {
		if (!settings.flushEnabled) {
			return false;
		}
		// flushInterval is in seconds and the division truncates. Example: last delivery at 10,000
		// ms and now 70,500 ms gives 60 s, which meets an interval of 60. lastDeliveryTime starts
		// at 0, so the first check after construction compares the whole epoch time against the
		// interval.
		if ((System.currentTimeMillis() - lastDeliveryTime) / 1000 >= settings.flushInterval) {
			return true;
		}
		try {
			// Peeks without removing. A null type makes type.code throw, and the catch then
			// reports that a flush is needed.
			DeliveryQueue.Type type = pollTaskType(false);
			int queueSize = deliveryQueues[type.code].size();
			if (queueSize >= settings.flushSize) {
				return true;
			}
		} catch (Exception e) {
			Log.error(TAG, "failed to peekFirst in taskQueue ", e);
			Logger.log(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
			return true;
		}
		return false;
	}

	ArrayDeque<DeliveryQueue.Type> pendingTypes = new ArrayDeque<DeliveryQueue.Type>();
	/**
	 * get pending queue type with poll or not.
	 *
	 * @param isPoll	when call poll queue
	 * @return			type of set contain event data.
	 */
	private synchronized DeliveryQueue.Type pollTaskType(boolean isPoll) {
		// Refills only when empty, and adds just the first non-empty type in enum declaration
		// order, so earlier types take priority.
		if (pendingTypes.isEmpty()) {
			for (DeliveryQueue.Type type : DeliveryQueue.Type.values()) {
				if(deliveryQueues[type.code].isEmpty()) {
					continue;
				}
				pendingTypes.add(type);
				break;
			}
		}

		Log.debug(TAG, ">>>>>>> getTask : " + pendingTypes.size());
		// Returns null when nothing is pending and every queue is empty.
		return isPoll ? pendingTypes.pollFirst() : pendingTypes.peekFirst();
	}

	/**
	 * schedule task with delay
	 * @param task
	 * @param delay	delay time to execute
	 */
	final void scheduleTask(Runnable task, long delay) {
		if (task == null) {
			return;
		}
		// Tasks scheduled after stop() are dropped and only logged.
		if (executor != null && !executor.isShutdown()) {
			try {
				executor.schedule(task, delay, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// quietly
			}
		} else {
			Log.debug(TAG, "scheduleTask : executor is shutdown.");
		}
	}

	/**
	 * The task which flush queued events in the background
	 *
	 *
	 */
	class FlushTask extends AsyncTask
	{
		/**
		 * Persists every queue's contents; it is run by stop() after the executor is cleared.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Log.debug(TAG, "FlushTask : doInBackground");
			for (DeliveryQueue queue : deliveryQueues) {
				queue.flush();
			}
			return null;
		}

	}

	/**
	 * The task which drains queued event data and delivers it to the server.
	 *
	 *
	 */
	class DeliveryTask implements DeliveryQueue.Consumer, Runnable {
		/**
		 * Kept in a field so consume() knows which queue type the entries it receives came from.
		 */
		private DeliveryQueue.Type queueType;
		private ExponentialBackoffCounter backoffCounter = new ExponentialBackoffCounter();

		public DeliveryTask() { super(); }

		@Override
		public void run() {
			// no more task
			if (executor.isShutdown()) {
				return;
			}
			// wait until there are queued events and a network connection
			while (areQueuesEmpty() || !DeviceUtils.isNetworkConnected(context)) {
				Log.debug(TAG, ">>>>>>>> start wait [" + deliveryQueues[0].size() + "] <<<<<<<<");
				try {
					// The queues are empty or the device is offline, so stale pending types are
					// dropped before sleeping.
					synchronized (EventDelivery.this) {
						pendingTypes.clear();
					}
					lock.lockInterruptibly();
					try {
						// The loop re-checks queues and connectivity after each wake-up, because a
						// signal guarantees neither.
						if (areQueuesEmpty() || !DeviceUtils.isNetworkConnected(context)) {
							queueCondition.await();
						}
					} finally {
						lock.unlock();
					}
				} catch (InterruptedException e) {
					// An interrupt, such as from shutdownNow(), ends the task without rescheduling
					// it.
					return;
				}
			}
			// if task is failed, will reuse current task
			queueType = pollTaskType(true);
			Log.debug(TAG, ">>>>>>>> wake up " + queueType + " in " + pendingTypes + " <<<<<<<< ");

			// The polled type can point at an empty queue. The task retries in 500 ms instead of
			// sending nothing.
			if (deliveryQueues[queueType.code].isEmpty()) {
				Log.debug(TAG, ">>>>>>>> emtpy " + queueType + " in " + pendingTypes + " <<<<<<<< ");
				scheduleTask(this, 500L);
				return;
			}
			try {
				deliveryQueues[queueType.code].drain(this); // send requests
			} catch (InterruptedException e) {
				// Puts the type back at the front unless it is already there, so the retry drains
				// the same queue. The delay comes from the backoff counter.
				synchronized (EventDelivery.this) {
					if (pendingTypes.isEmpty() || pendingTypes.getFirst() != queueType) {
						pendingTypes.addFirst(queueType);
					}
				}
				scheduleTask(this, backoffCounter.nextDelay());
				return ;
			}

			// A successful drain resets the backoff, so the next failure starts again from the
			// initial delay.
			backoffCounter.currentDelay = backoffCounter.initialDelay;
			lastDeliveryTime = System.currentTimeMillis();
			// follow up event data if the event exists
			scheduleTask(this, 1000L);
		}

		@Override
		public final void consume(List<Entry> entries) throws Exception {
			JSONArray array = Entry.toJsonArray(entries);
			// An empty batch sends no request and does not throw.
			if (array.length() == 0) {
				return;
			}
			String content = buildRequestContent(queueType, array);
			Log.debug(TAG, "send event request: " + content);
			sendRequest(content);
		}

	}

	/**
	 * Construct request content with events data
	 *
	 * @param queueType		containing event data type
	 * @param array			queued event data
	 * @return				JSON string of the request content
	 */
	protected static String buildRequestContent(DeliveryQueue.Type queueType, JSONArray array) {
		try {
			TrackingServiceContext cxt = TrackingServiceContext.getInstance();
			LinkedHashMap<String, Object> root = new LinkedHashMap<String, Object>();
			// Payloads from the EXCLUDE_IDS queue omit tdid and tcid.
			if (queueType != DeliveryQueue.Type.EXCLUDE_IDS) {
				root.put("tdid", cxt.deviceId);
				root.put("tcid", cxt.clientId);
			}
			root.put("tsid", cxt.serviceId);
			root.put("timestamp", System.currentTimeMillis());
			if (TrackingServiceConfig.isNonRelease()) {
				root.put("phase", TrackingServiceConfig.getPhaseName());
			}
			root.put("events", array);
			JSONObject jsonObj = new JSONObject(root);
			return jsonObj.toString();

		} catch (Exception e) {
			// Any build failure is rethrown unchecked, so it propagates out of consume().
			throw new RuntimeException("failed to make content of event request", e);
		}
	}

	/**
	 * helper routine for sending a request to the server.
	 *
	 * @param content
	 */
	private void sendRequest(String content) throws Exception {
		if (TextUtils.isEmpty(content)) {
			throw new IllegalArgumentException("content");
		}

		HashMap<String, String> headers;
		// The settings timestamp header is sent only once settings carry a positive timestamp.
		if (settings.timestamp > 0) {
			headers = new HashMap<String, String>();
			headers.put("X-LINE-TS-SETTING-TIMETSTAMP", Long.toString(settings.timestamp));
		} else {
			headers = null;
		}
		final TrackingServiceNetworkRequest req = new TrackingServiceNetworkRequest(host, path, headers, content);
		req.compressBody();

		TrackingServiceNetworkResponse res = networkClient.send(req);
		if (!res.isSuccess()) {
			Log.debug(TAG, "sendRequest is failed : " + res.getErrorMessage());
			// A failed response throws, so the exception propagates out of consume().
			throw new RuntimeException(res.getErrorMessage());
		}
		Log.debug(TAG, "sendRequest is success!");

		final String body = res.responseBody;
		// Response bodies of two characters or fewer, such as "{}", leave the settings unchanged.
		if (body != null && body.length() > 2) {
			TrackingServiceSettings tempSettings = new TrackingServiceSettings(body);

			// Settings are replaced only when the server's timestamp differs. The field is
			// volatile, so the dispatcher thread reads the new exclusion sets.
			if (settings.timestamp != tempSettings.timestamp) {
				settings = tempSettings;
				Log.debug(TAG, "updateSettings : " + settings.toString());
			}

		}
	}
}
