/*
 * Sends each loaded tracking event and deletes it from EventStore once its request has answered,
 * releasing the latch that BatchLoadTask waits on.
 */
package com.linecorp.advertise.family.delivery.loader;

import com.linecorp.advertise.family.callback.DismissCallback;
import com.linecorp.advertise.family.callback.ListCallback;
import com.linecorp.advertise.family.delivery.service.EventStore;
import com.linecorp.advertise.family.delivery.service.DeleteEventTask;
import com.linecorp.advertise.family.delivery.storage.entity.SendEvent;
import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.fetch.Requester;

import java.util.List;
import java.util.concurrent.CountDownLatch;

class BatchLoader$2 implements ListCallback {
    final BatchLoader batchLoader;
    final CountDownLatch latch;

    BatchLoader$2(BatchLoader batchLoader, CountDownLatch latch) {
        this.batchLoader = batchLoader;
        this.latch = latch;
    }

    @Override
    public final void onResult(List<SendEvent> list) {
        // Indexes are 1-based, so the event whose idx equals the list size is the last; only its
        // deletion counts down the latch and sets finished. An empty list never counts down, so
        // the waiting task returns only at its timeout.
        int total = list.size();
        int index = 1;

        for (final SendEvent sendEvent : list) {
            try {
                final int idx = index;
                final int totalSize = total;
                batchLoader.provider.sendRequest(sendEvent.trackingUrl, new Requester.FetchCallback() {

                    @Override
                    public final void onResponse(FetchRequest request, FetchResponse response) {
                        EventStore eventStore = batchLoader.loader;
                        SendEvent event = sendEvent;
                        DismissCallback dismissCallback = new DismissCallback() {
                            @Override
                            public final void onDismiss() {
                                // the last event finishes the batch
                                if(idx == totalSize) {
                                    latch.countDown();
                                    batchLoader.finished = true;
                                }

                            }
                        };
                        if(!EventStore.$assertionsOff && event == null) {
                            throw new AssertionError();
                        } else {
                            // Deletion is queued on the event store's event thread, and the
                            // dismiss callback passed with it is what may release the latch.
                            eventStore.taskRunner.runOnEventThread(new DeleteEventTask(eventStore, event, dismissCallback));
                        }
                    }
                });
            } catch (Exception exception) {
                // A send that throws releases the latch at once, which ends the wait even if other
                // events are still in flight.
                latch.countDown();
            }
            index++;
        }
    }
}
