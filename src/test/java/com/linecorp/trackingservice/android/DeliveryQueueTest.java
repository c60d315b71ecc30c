/*
 * Tests the on-disk delivery queue kept per Type: entries go in as bytes, and drain passes them as
 * a batch to a sender. A throwing sender makes drain fail and leaves every entry queued in order.
 * A later successful drain sends them all and empties the queue, and entries that were flushed are
 * seen by a new queue of the same type.
 */
package com.linecorp.trackingservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.linecorp.trackingservice.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeliveryQueueTest {

    @Test
    public void aFailedSendKeepsTheBatchInOrderForTheRetry() throws Exception {
        DeliveryQueue queue = new DeliveryQueue(RuntimeEnvironment.getApplication(), DeliveryQueue.Type.TRACE);
        for (int i = 1; i <= 3; i++) {
            // Each payload is UTF-8 JSON bytes; drain hands them back as strings in Entry.data, so
            // order can be checked by text.
            queue.enqueue(("{\"seq\":" + i + "}").getBytes("UTF-8"));
        }
        try {
            // The sender's exception is not what drain throws here: the test expects it to come
            // out as InterruptedException.
            queue.drain(entries -> {
                throw new IllegalStateException("503");
            });
            fail("a failed send must be reported");
        } catch (InterruptedException expected) {
            // All three entries are still queued after the failure, so none is lost before the
            // retry.
            assertEquals(3, queue.size());
        }

        List<String> sent = new ArrayList<>();
        queue.drain(entries -> {
            for (Entry entry : entries) {
                sent.add(entry.data);
            }
        });
        assertEquals(List.of("{\"seq\":1}", "{\"seq\":2}", "{\"seq\":3}"), sent);
        assertEquals(0, queue.size());
    }

    @Test
    public void flushedEntriesSurviveANewQueue() throws Exception {
        DeliveryQueue queue = new DeliveryQueue(RuntimeEnvironment.getApplication(), DeliveryQueue.Type.EXCLUDE_IDS);
        queue.enqueue("{\"seq\":7}".getBytes("UTF-8"));
        // Flushing before a second queue opens on the same type is what lets the reopened queue
        // send seq 7 ahead of its own seq 8.
        queue.flush();

        DeliveryQueue reopened = new DeliveryQueue(RuntimeEnvironment.getApplication(), DeliveryQueue.Type.EXCLUDE_IDS);
        reopened.enqueue("{\"seq\":8}".getBytes("UTF-8"));
        List<String> sent = new ArrayList<>();
        reopened.drain(entries -> {
            for (Entry entry : entries) {
                sent.add(entry.data);
            }
        });
        assertEquals(List.of("{\"seq\":7}", "{\"seq\":8}"), sent);
    }
}
