/*
 * Buffers encoded entries in an in-memory deque backed by a database collection chosen by Type.
 * The first enqueue loads stored entries after pruning the table; each enqueue then caps the
 * deque, appends the parsed entry and flushes, inserting every entry that has no row yet. drain
 * hands up to 100 oldest entries to a consumer, deletes their rows on success and otherwise puts
 * them back at the front. All mutating methods share the instance lock.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;

import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

class DeliveryQueue {
    private static final String TAG = "TrackingService." + DeliveryQueue.class.getSimpleName();

    /**
     * Static limits shared by every instance: the constructor copies them into the database
     * settings once, while truncate reads them on each call.
     */
    public static int maxEntries = 2048;
    public static int batchSize = 100;

    private DatabaseHelper database;
    /**
     * Set before loading starts, so a failed load is not retried.
     */
    private volatile boolean initialized = false;
    private Deque<Entry> entries = new ArrayDeque<>();

    public enum Type {
        EVENT(0),
        TRACE(1),
        EXCLUDE_IDS(2);

        Type(int code) {
            this.code = code;
        }

        final int code;
    }

    public DeliveryQueue(Context ctx, Type type) {
        String collection = "TsEvent";
        switch (type) {
            case EVENT:
                break;
            case TRACE:
                collection = "TsTrace";
                break;
            case EXCLUDE_IDS:
                collection = "TsExcludeIds";
                break;
        }
        this.database = new DatabaseHelper(ctx, collection);
        this.database.maxEntries = maxEntries;
        this.database.truncateMargin = batchSize;
    }

    private synchronized void loadFromDatabase() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Clear growing database.
        if (this.database.getEntryCount() > maxEntries * 4) {
            this.database.deleteAllEntries();

            Logger.log("Truncate", "all entries is deleted.", Log.getStackTraceString(new Throwable()));
        } else {
            this.database.truncate();
        }
        try {
            this.entries.addAll(this.database.getEntries());
            Log.debug(TAG, "load : " + this.entries.size());
        } catch (Exception e) {
            // Loading is best effort; the queue continues with what it has.
        }
    }

    public final int size() {
        return this.entries.size();
    }

    public final boolean isEmpty() {
        return this.entries.size() == 0;
    }

    public final synchronized void enqueue(byte[] byteArray) {
        if (!initialized) {
            loadFromDatabase();
        }
        try {
            // At 2048 entries with the defaults, truncate drops the 100 oldest, leaving 1948
            // before the new entry is added.
            if (this.entries.size() >= maxEntries) {
                truncate();
            }
            // A failed parse or any exception returns before flush, so nothing new is written to
            // the database.
            Entry entry = Entry.fromBytes(byteArray);
            if (entry == null) {
                Log.debug(TAG, "failed to create entry.");
                return;
            }
            this.entries.offer(entry);
        } catch (Exception e) {
            return;
        }
        flush();
    }

    private synchronized void truncate() throws Exception {
        int count = this.entries.size();
        count = count - maxEntries + batchSize;
        ArrayList<Long> removeList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Entry entry = this.entries.pop();
            // Only entries already inserted have a database row to delete; the rest are dropped
            // from memory only.
            if (entry.isPersisted()) {
                removeList.add(entry.dbId);
            }
        }
        if (removeList.size() > 0) {
            this.database.deleteEntries(removeList);
        }
        Logger.log("Truncate", "truncate count " + String.valueOf(count), Log.getStackTraceString(new Throwable()));
    }

    public final synchronized void flush() {
        if (this.entries.isEmpty()) {
            return;
        }

        try {
            // Inserts every entry not yet stored and keeps its row id; if one insert throws, the
            // rest stay unpersisted and the next flush retries them.
            for (Entry entry : this.entries) {
                if (!entry.isPersisted()) {
                    entry.dbId = this.database.insertEntry(entry);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "failed to flush entries", e);
            Logger.log(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(new Throwable()));
        }
    }

    public interface Consumer {
        void consume(List<Entry> entries) throws Exception;
    }

    public final synchronized void drain(Consumer consumer) throws InterruptedException {
        // A batch is capped at 100 entries, independent of batchSize.
        int count = Math.min(this.entries.size(), 100);
        ArrayList<Entry> postQueue = new ArrayList<>(count);
        ArrayList<Entry> retryQueue = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            try {
                postQueue.add(this.entries.pop());
            } catch (Exception e) {
                Logger.log(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(new Throwable()));
                return;
            }
        }
        try {
            consumer.consume(postQueue);

            // After the consumer succeeds, stored rows for the batch are deleted; entries never
            // persisted are simply dropped.
            List<Long> lids = new ArrayList<>(postQueue.size());
            for (Entry e : postQueue) {
                if (!e.isPersisted()) continue;
                lids.add(e.dbId);
            }
            if (!lids.isEmpty()) {
                this.database.deleteEntries(lids);
            }
        } catch (Exception e) {
            // A failure in the consumer or in the delete sends the whole batch back for retry and
            // surfaces as an InterruptedException carrying the message.
            retryQueue.addAll(postQueue);
            throw new InterruptedException(e.getMessage());
        } finally {
            // Walking backwards with offerFirst restores the batch at the head in its original
            // order, e.g. a, b, c is pushed as c, b, a; entries marked ignored are not restored.
            for (int i = retryQueue.size() - 1; i >= 0; i--) {
                if (!retryQueue.get(i).ignored) {
                    this.entries.offerFirst(retryQueue.get(i));
                }
            }
        }
    }
}
