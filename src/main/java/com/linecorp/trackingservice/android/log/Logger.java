/*
 * Collects error reports in a local store named TsLog and uploads them in one batch. initialize
 * builds the single instance and queues an upload of whatever is already stored, while log and
 * record validate their input and queue a write of the new entry. All store work runs on one
 * single-thread executor, so the upload and the writes run in submission order and never overlap.
 * stop shuts that executor down and drops it; new entries are then discarded until start creates a
 * fresh one. The three lifecycle methods synchronize on the class.
 */
package com.linecorp.trackingservice.android.log;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger {

    static final String TAG = "TrackingService." + Logger.class.getSimpleName();

    /**
     * Set once by initialize and reset to null only if building the logger or queuing its upload
     * throws; while it is set, later initialize calls do nothing.
     */
    private static Logger instance;

    /**
     * Given to the store as its maximum entry count (200), with batchSize (20) as its truncation
     * margin; both are read only when the instance is built.
     */
    private static int maxLogCount = 200;
    static final String LOCAL_STORE_NAME = "TsLog";
    private static int batchSize = 20;

    /**
     * Null after stop until start runs; enqueueEntry copies it into a local once, so a stop
     * between its check and its use cannot leave it holding null.
     */
    private ExecutorService executor;

    final String urlHost;
    final String urlPath;

    final Context context;
    DatabaseHelper dbHelper;
    private final TrackingServiceContext serviceContext;
    final TrackingServiceNetworkClient networkClient;

    private Logger(Context context, TrackingServiceContext serviceContext, String urlHost, String urlPath, TrackingServiceNetworkClient networkClient)
            throws IllegalArgumentException {
        this.context = context;
        this.serviceContext = serviceContext;
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.networkClient = networkClient;

        // The store is opened before the executor exists, since every queued task uses it.
        dbHelper = new DatabaseHelper(this.context, LOCAL_STORE_NAME);
        dbHelper.maxEntries = maxLogCount;
        dbHelper.truncateMargin = batchSize;

        startExecutor();
    }

    /**
     * Arguments are checked only on the first call; once an instance exists, later calls return
     * before any check, so null arguments then raise no error.
     */
    public static synchronized void initialize(Context context, TrackingServiceContext serviceContext, String urlHost, String urlPath,
            TrackingServiceNetworkClient networkClient) {
        // initialize once.
        if (instance != null) {
            return;
        }

        if (context == null) {
            throw new NullPointerException("context");
        }
        if (serviceContext == null) {
            throw new NullPointerException("serviceContext");
        }
        if (TextUtils.isEmpty(urlHost)) {
            throw new IllegalArgumentException("urlHost");
        }
        if (TextUtils.isEmpty(urlPath)) {
            throw new IllegalArgumentException("urlPath");
        }

        try {
            final Logger logger = new Logger(context, serviceContext, urlHost, urlPath, networkClient);
            instance = logger;
            // The upload is the first task on the executor, so entries logged after initialize are
            // inserted only after its final deleteAllEntries and are not wiped by it.
            logger.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // truncate if needed
                        logger.dbHelper.truncate();

                        List<Entry> entries = logger.dbHelper.getEntries();
                        if (entries.isEmpty()) {
                            return;
                        }

                        Log.debug(TAG, "sendLogFromFile : count " + entries.size());

                        JSONArray requestArray = Entry.toJsonArray(entries);
                        // If toJsonArray marked every entry ignored, nothing is sent, but control
                        // still reaches deleteAllEntries below and the store is cleared.
                        if (requestArray.length() != 0) {

                            // A missing network throws to the outer catch, which skips
                            // deleteAllEntries, so the stored entries stay for a later run.
                            if (DeviceUtils.isNetworkConnected(logger.context) == false) {
                                throw new RuntimeException("network is not available");
                            }

                            try {
                                String content = logger.buildContent(requestArray);
                                Log.debug(TAG, "send error request: " + content);

                                // An empty body lands in the IllegalArgumentException handler
                                // below, which falls through to deleteAllEntries, so the entries
                                // are dropped without being sent.
                                if (TextUtils.isEmpty(content)) {
                                    throw new IllegalArgumentException("content");
                                }

                                TrackingServiceNetworkRequest request = new TrackingServiceNetworkRequest(logger.urlHost, logger.urlPath, null, content);
                                request.compressBody();

                                TrackingServiceNetworkResponse response = logger.networkClient.send(request);
                                // A failed send is thrown, wrapped by the generic handler and
                                // swallowed by the outer catch, so the entries are kept.
                                if (response.isSuccess() == false) {
                                    Log.debug(TAG, "sendRequest is failed : " + response.getErrorMessage());
                                    throw new RuntimeException(response.getErrorMessage());
                                } else {
                                    Log.debug(TAG, "sendRequest is success!");
                                }
                            } catch (IllegalArgumentException e) {
                                // ignore
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // Reached after a successful send, after an empty-content skip, or when no
                        // entry parsed to JSON; it clears the whole store in one call.
                        logger.dbHelper.deleteAllEntries();

                    } catch (Exception e) {
                        // ignore
                    }
                }
            });

        } catch (Exception e) {
            // Leaves no instance behind, so a later initialize can try again.
            instance = null;
        }
    }

    /**
     * Creates an executor only if the instance has none, so calling it while running just logs; it
     * does not queue the startup upload again.
     */
    public static synchronized void start() {
        if (instance == null) {
            Log.debug(TAG, "logger is not initialized!");
            return;
        }

        try {
            instance.startExecutor();
        } catch (Exception e) {
        }

        Log.info(TAG, "logger started");
    }

    public static synchronized void stop() {
        if (instance == null) {
            Log.debug(TAG, "logger is not initialized!");
            return;
        }

        try {
            ExecutorService executor = instance.executor;
            if (executor == null) {
                Log.info(TAG, "logger is already closed");
            } else {
                try {
                    executor.shutdownNow();
                    // Tasks still queued are discarded by shutdownNow, and a task already running
                    // is interrupted but waited for at most 1 ms.
                    executor.awaitTermination(1, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // ignore
                } finally {
                    // Cleared even if shutdown throws, so start can always build a new executor.
                    instance.executor = null;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        Log.info(TAG, "logger stopped");
    }

    public static void log(String errorCode, String message, String location) {
        logValidated(errorCode, message, location);
    }

    /**
     * Same path as log; both only forward to logValidated.
     */
    public static void record(String errorCode, String message, String location) {
        logValidated(errorCode, message, location);
    }

    /**
     * Drops the entry with a debug message when errorCode or message is null or empty, or when the
     * logger is not initialized; location is not checked.
     */
    private static void logValidated(String errorCode, String message, String location) {
        if (TextUtils.isEmpty(errorCode)) {
            Log.debug(TAG, "errorCode is invalid!");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.debug(TAG, "message is invalid!");
            return;
        }

        if (instance == null) {
            Log.debug(TAG, "Logger is not initialized!");
            return;
        }
        instance.enqueueEntry(errorCode, message, location);
    }

    private void startExecutor() {
        if (executor != null) {
            Log.debug(TAG, "logger is already started!");
            return;
        }

        try {
            // single fifo queue executor
            executor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the LogEntry on the caller's thread, so its timestamp is the moment of the call, then
     * queues the truncate-and-insert step.
     */
    private void enqueueEntry(final String errorCode, final String message, final String location) {
        final ExecutorService exec = executor;
        // isShutdown covers the window after stop's shutdownNow and before the field is set to
        // null.
        if (exec == null || exec.isShutdown()) {
            Log.debug(TAG, "executor is shutdown.");
            return;
        }

        final LogEntry logEntry = new LogEntry(errorCode, message, location);

        // database manipulate background only.
        try {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // truncate database if it is needed
                    dbHelper.truncate();

                    // convert to bytes
                    byte[] bytes = logEntry.toBytes();
                    // A null byte array or entry (JSON failure, data over 102400 bytes, empty
                    // data) skips the insert without any message here.
                    if (bytes == null) {
                        return;
                    }

                    // create entry from bytes
                    Entry entry = Entry.fromBytes(bytes);
                    if (entry == null) {
                        return;
                    }

                    // persist entry to local store
                    dbHelper.insertEntry(entry);

                    // The count is queried from the store on every insert to build this message.
                    Log.debug(TAG, "addLog : " + entry.data + " (" + dbHelper.getEntryCount() + ")");
                } catch (Exception e) {
                    // ignore
                    return;
                }
            }
        });
        } catch (RejectedExecutionException e) {
            // Thrown when the executor shuts down after the isShutdown check; the entry is
            // dropped.
            Log.debug(TAG, "executor is shutdown.");
        }
    }

    /**
     * Device fields come first, then the ids and the send time, then the log array under logs; the
     * LinkedHashMap keeps that insertion order in the map handed to JSONObject. Any failure, such
     * as a null deviceInfo, becomes a RuntimeException.
     */
    final String buildContent(JSONArray logs) {
        try {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            map.putAll(serviceContext.deviceInfo.toMap());
            map.put("tdid", serviceContext.deviceId);
            map.put("tcid", serviceContext.clientId);
            map.put("tsid", serviceContext.serviceId);
            // Batch send time, separate from each log's own timestamp.
            map.put("timestamp", System.currentTimeMillis());
            map.put("logs", logs);

            return (new JSONObject(map)).toString();
        } catch (Exception e) {
            throw new RuntimeException("failed to make content of event request", e);
        }
    }
}
