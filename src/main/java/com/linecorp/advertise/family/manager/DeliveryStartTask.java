/*
 * Starts a batch load each time the app becomes visible, but only while the loader's finished flag
 * is set. The flag is cleared before the task is queued, so later visibility events queue nothing
 * until something sets it again. Tasks run on a single-thread executor kept in the loader's
 * ThreadPools, which is created on first use, so queued loads run one at a time in order.
 */
package com.linecorp.advertise.family.manager;

import com.linecorp.advertise.family.delivery.loader.BatchLoadTask;
import com.linecorp.advertise.family.delivery.loader.BatchLoader;
import com.linecorp.advertise.family.runtime.ThreadPools;
import com.linecorp.advertise.family.util.VisibilityTracker;

import java.util.concurrent.Executors;

public class DeliveryStartTask implements VisibilityTracker.VisibilityListener {

    private BatchLoader adDelivery;
    public VisibilityTracker eventBus;

    public DeliveryStartTask(BatchLoader adDelivery, VisibilityTracker eventBus) {
        assert (adDelivery != null);
        assert (eventBus != null);
        this.adDelivery = adDelivery;
        this.eventBus = eventBus;
    }

    @Override
    public final void onVisible() {
        BatchLoader logger = this.adDelivery;
        if (logger.finished) {
            logger.finished = false;
            ThreadPools threadPools = logger.executor;
            BatchLoadTask task = new BatchLoadTask(logger);
            // 単一スレッドのExecutorを必要になった時点で生成する
            if (threadPools.executorService == null) {
                synchronized (threadPools) {
                    if (threadPools.executorService == null) {
                        threadPools.executorService = Executors.newSingleThreadExecutor();
                    }
                }
            }
            threadPools.executorService.execute(task);
        }
    }
}
