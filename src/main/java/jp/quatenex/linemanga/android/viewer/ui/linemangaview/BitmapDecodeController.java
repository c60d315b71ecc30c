/*
 * Queues bitmap decode requests and serves them, first in first out, with one worker thread at a
 * time that it starts on demand. enqueue drops a request whose position is already queued or is
 * being decoded. dequeue clears the worker reference when the worker finds the queue empty, so the
 * next enqueue starts a new thread. cancelAll empties the queue and flags the worker to stop.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

public class BitmapDecodeController {
    private BitmapDecodeThread decodeThread;
    private ArrayList<RequestBitmapDecode> queue = new ArrayList<>();

    /**
     * Returns null when the queue is empty. If the caller is the current worker, the reference is
     * cleared inside the queue lock, so an enqueue that adds after this sees null and starts a new
     * thread instead of relying on a worker that is about to exit.
     */
    public final RequestBitmapDecode dequeue() {
        RequestBitmapDecode requestBitmapDecode;
        synchronized (this.queue) {
            if (this.queue.size() == 0) {
                if (Thread.currentThread() == this.decodeThread) {
                    this.decodeThread = null;
                }
                return null;
            }
            requestBitmapDecode = this.queue.remove(0);
        }
        if (this.decodeThread != null) {
            new StringBuilder("Dequeuing (ThreadID:").append(this.decodeThread.getId()).append(") pos=").append(requestBitmapDecode.position);
            DebugMsg.noOpOne();
        }
        return requestBitmapDecode;
    }

    public final void enqueue(RequestBitmapDecode requestBitmapDecode) {
        // currentPosition is static and shared by every decode thread. So while a worker exists, a
        // request for any position being decoded by any thread is dropped here.
        if (this.decodeThread == null || BitmapDecodeThread.getCurrentPosition() != requestBitmapDecode.position) {
            synchronized (this.queue) {
                // a position that is already queued is not queued twice
                Iterator<RequestBitmapDecode> it = this.queue.iterator();
                while (it.hasNext()) {
                    if (requestBitmapDecode.position == it.next().position) {
                        return;
                    }
                }
                this.queue.add(requestBitmapDecode);
                new StringBuilder("Enqueuing seq=").append(requestBitmapDecode.requestId).append(", pos=").append(requestBitmapDecode.position);
                DebugMsg.noOpOne();
                // A new worker is also started when the old one has already ended, because a
                // thread cannot be started twice.
                if (this.decodeThread == null || !this.decodeThread.isAlive()) {
                    this.decodeThread = new BitmapDecodeThread(this);
                    this.decodeThread.setPriority(Thread.NORM_PRIORITY);
                    this.decodeThread.start();
                }
            }
        }
    }

    /**
     * The flagged worker stops at its next check and reports a null bitmap for the request it
     * holds. The reference is dropped at once, so the next enqueue starts a new thread even if the
     * old one is still running.
     */
    public final void cancelAll() {
        synchronized (this.queue) {
            if (!this.queue.isEmpty()) {
                this.queue.clear();
            }
        }
        if (this.decodeThread != null) {
            this.decodeThread.cancelled = true;
            this.decodeThread = null;
        }
    }
}
