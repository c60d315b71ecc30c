/*
 * Runs one batch of stored tracking events synchronously. It asks EventStore to load pending
 * events on a worker thread with a BatchLoader$2 callback, then blocks on a one-count latch. The
 * callback releases the latch when the last event has been sent and deleted, or as soon as a send
 * throws.
 */
package com.linecorp.advertise.family.delivery.loader;

import com.linecorp.advertise.family.delivery.service.EventStore;
import com.linecorp.advertise.family.delivery.service.LoadEventsTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Work body
 */
public class BatchLoadTask implements Runnable {
    final BatchLoader batchLoader;
    final boolean flag;

    public BatchLoadTask(BatchLoader batchLoader) {
        this.batchLoader = batchLoader;
        this.flag = true;
    }

    public void run() {
        CountDownLatch latch = new CountDownLatch(1);

        BatchLoader target = this.batchLoader;
        BatchLoader$2 finishedCallback = new BatchLoader$2(target, latch);
        EventStore eventStore = target.loader;
        eventStore.taskRunner.runOnWorkerThread(new LoadEventsTask(eventStore, finishedCallback));

        try {
            // Blocks for at most 30 seconds. It returns on timeout or interrupt as well, and the
            // interrupt status is restored.
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }
}
