/*
 * Moves tracking events from callers into the delivery's persistent queues on a background thread.
 * Callers add events with enqueue into a bounded in-memory queue, and DispatcherTask takes them
 * one at a time. Start, resume and user-change events refresh identifier data and reset activity
 * de-duplication. Events then go through the server-supplied exclusion lists and are serialized
 * into the matching delivery queue. Some event types then nudge the delivery to send.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;

import com.linecorp.trackingservice.android.event.ActivityEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.event.ExcludeIdsEvent;
import com.linecorp.trackingservice.android.event.LogEvent;
import com.linecorp.trackingservice.android.event.TraceEvent;
import com.linecorp.trackingservice.android.model.IdentifierInfo;
import com.linecorp.trackingservice.android.util.AdvertisingIdHelper;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A dispatcher class which dispatches each event to delivery queue
 *
 */
class EventDispatcher {
	static final String TAG = "TrackingService." + EventDispatcher.class.getSimpleName();

	final Context context;
	final EventDelivery delivery;
	ExecutorService executor;

	private final BlockingQueue<Event> eventQueue;
	/**
	 * Activity names already queued since the last START, RESUME or CHANGE_USER event; only the
	 * dispatcher thread reads or changes it.
	 */
	final HashSet<String> dispatchedActivities;

	/**
	 * A constructor which register a event queue and event delivery queue.
	 * @param context
	 * @param eventDelivery event delivery object
	 */
	public EventDispatcher(Context context, EventDelivery eventDelivery) {
		if (context == null) {
			throw new NullPointerException("context");
		}
		if (eventDelivery == null) {
			throw new NullPointerException("deliveryQueue");
		}

		this.context = context;
		this.delivery = eventDelivery;
		// Holds at most 256 waiting events; once full, further events are dropped by enqueue.
		this.eventQueue = new ArrayBlockingQueue<Event>(256);
		this.dispatchedActivities = new HashSet<String>();
		this.executor = null;
	}

	/**
	 * Stop event dispatcher.
	 *
	 */
	public final void stop() {
		if (null == executor) {
			Log.error(TAG, "event dispatcher is already closed");
			return;
		}
		try {
			executor.shutdownNow();
			// Waits only 1 ms, and the executor is cleared either way, so a later stop logs an
			// error and returns.
			executor.awaitTermination(1L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		} finally {
			executor = null;
		}

		Log.debug(TAG, "event dispatcher stopped.");
	}

	/**
	 * Add a event to dispatch queue.
	 *
	 * @param event
	 */
	public final void enqueue(Event event) {
		// offer never blocks: when the queue is full it returns false, which is ignored, so the
		// event is lost.
		eventQueue.offer(event);
	}

	/**
	 * The task which dispatches incoming events to the delivery queue
	 *
	 */
	class DispatcherTask implements Runnable {
		@Override
		public void run() {
			Log.debug(TAG, ">>>>>>>> start dispatcher task <<<<<<<<");
			// Ends when the thread is interrupted, either seen by the loop check or by take, which
			// shutdownNow interrupts.
			outer:
			while (!Thread.interrupted()) {
				Event event;
				try {
					event = eventQueue.take();
				} catch (InterruptedException e) {
					Log.debug(TAG, "dispatcher task thread interrupted");
					break;
				}
				switch (event.type) {
				case ACTIVITY: {
					// an activity already dispatched is skipped
					ActivityEvent e = (ActivityEvent)event;
					// A repeated activity is skipped entirely: it is not queued and does not
					// trigger delivery.
					if (dispatchedActivities.contains(e.activity)) {
						continue outer;
					}
					dispatchedActivities.add(e.activity);
					break;
				}
				// START falls through into RESUME and CHANGE_USER, so it sets the terminal id,
				// refreshes the advertising id and also clears the activity set.
				case START: {
					try {
						TrackingServiceContext cxt = TrackingServiceContext.getInstance();
						cxt.identifierInfo.trackingTerminalId = DeviceUtils.getTerminalId();
					} catch (Exception e) {
						Log.warn(TAG, "setTerminalId() is failed : " + e.getMessage());
					}
					// fall-through
				}
				case RESUME: {
					try {
						TrackingServiceContext cxt = TrackingServiceContext.getInstance();
						if (!cxt.identifierInfo.adTrackingDisabled) {
							// Skipped when the user disabled ad tracking; failures only log a
							// warning and dispatch continues.
							AdvertisingIdHelper.AdvertisingInfo info = AdvertisingIdHelper.getAdvertisingInfo(context);
							if (info != null) {
								Log.debug(TAG, "advertisingInfo : " + info.id + " " + info.limitAdTracking);
								IdentifierInfo identifierInfo = cxt.identifierInfo;
								if (!identifierInfo.adTrackingDisabled) {
									identifierInfo.trackingAdId = info.id;
								}
								if (!identifierInfo.adTrackingDisabled) {
									identifierInfo.adLimit = info.limitAdTracking;
								}
							}
						}
					} catch (Exception e) {
						Log.warn(TAG, "setAdvertisingIdentifier() is failed : " + e.getMessage());
					}
					// fall-through
				}
				case CHANGE_USER: {
					dispatchedActivities.clear();
					break;
				}
				default:
				}
				// write log at start condition.
				if (event.type == Event.Type.START) {
					// Logged after START has refreshed the identifiers above.
					TrackingServiceContext cxt = TrackingServiceContext.getInstance();
					cxt.logInfo();
				}
				// enqueue after filtering
				DeliveryQueue.Type type;
				EventDelivery del = delivery;
				switch (event.type) {
				case TRACE: {
					// Settings are read anew for each event, so exclusions from the latest server
					// response apply to the next event.
					Set<String> excludedTraceIds = del.settings.excludeTrace;
					if (excludedTraceIds != null && !excludedTraceIds.isEmpty()) {
						TraceEvent traceEvent = (TraceEvent)event;
						if (excludedTraceIds.contains(traceEvent.eventName)) {
							Log.debug(EventDelivery.TAG, "Excluded trace : " + traceEvent.eventName);
							continue outer;
						}
					}
					type = DeliveryQueue.Type.TRACE;
					break;
				}
				case EXCLUDE_IDS: {
					Set<String> excludedExcludeIdsTags = del.settings.excludeX;
					if (excludedExcludeIdsTags != null && !excludedExcludeIdsTags.isEmpty()) {
						ExcludeIdsEvent excludeIdsEvent = (ExcludeIdsEvent)event;
						if (excludedExcludeIdsTags.contains(excludeIdsEvent.eventName)) {
							Log.debug(EventDelivery.TAG, "Excluded X : " + excludeIdsEvent.eventName);
							continue outer;
						}
					}
					type = DeliveryQueue.Type.EXCLUDE_IDS;
					break;
				}
				case LOG: {
					Set<String> excludedLogTags = del.settings.excludeLog;
					if (excludedLogTags != null && !excludedLogTags.isEmpty()) {
						LogEvent logEvent = (LogEvent)event;
						if (excludedLogTags.contains(logEvent.eventName)) {
							Log.debug(EventDelivery.TAG, "Excluded log : " + logEvent.eventName);
							continue outer;
						}
					}
					// log events are delivered with the common events
					type = DeliveryQueue.Type.EVENT;
					break;
				}
				default:
					// START, RESUME, ACTIVITY, CHANGE_USER and any other type share the EVENT
					// queue.
					type = DeliveryQueue.Type.EVENT;
				}
				// check task ordering
				synchronized (del) {
					// Records the order of queue types to drain, adding a type only when it
					// differs from the last one: TRACE, TRACE, EVENT gives [TRACE, EVENT]. Locking
					// the delivery object matches its synchronized pollTaskType and its task's use
					// of the same monitor.
					if (del.pendingTypes.isEmpty() || del.pendingTypes.getLast() != type) {
						del.pendingTypes.add(type);
					}
				}
				// The type is recorded before the data is queued, so the delivery task finds it
				// pending once the queue is non-empty.
				del.deliveryQueues[type.code].enqueue(event.toBytes());
				// resume delivery if the event is a delivery trigger
				boolean isTriggerEvent;
				switch (event.type) {
				case ACTIVITY:
				case LOG:
				case TRACE:
				case EXCLUDE_IDS:
				case CHANGE_USER:
				case RESUME:
					isTriggerEvent = true;
					break;
				// START and other types stay queued without triggering; they go out with the next
				// triggered or scheduled delivery.
				default:
					isTriggerEvent = false;
				}
				if (isTriggerEvent) {
					// Only wakes the waiting delivery task when queues hold data, the network is
					// up and the flush interval or size condition is met.
					del.resumeDelivery();
				}
			}
			Log.debug(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<");
		}
	}
}
