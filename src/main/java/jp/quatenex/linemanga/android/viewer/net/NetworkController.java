/*
 * Keeps a list of pending requests and a single DownloadThread that works through them. enqueue(),
 * dequeue() and cancelAll() all lock the list. Because dequeue() drops the worker reference under
 * that same lock, an enqueue() either sees a worker that will still take the new item or starts a
 * fresh one. Locks are taken in the order list then worker.
 */
package jp.quatenex.linemanga.android.viewer.net;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

public class NetworkController {
    private DownloadThread downloadThread;
    private ArrayList<Request> queue = new ArrayList<>();

    /**
     * Sets status 3 on every queued request, removes them all and returns how many there were.
     * Their listeners are not called here.
     */
    private int cancelQueued() {
        ArrayList<Request> canceledRequests = null;
        int result = 0;
        if (this.queue != null) {
            synchronized (this.queue) {
                for (Request request : this.queue) {
                    new StringBuilder("Cancel: ").append(request.url);
                    DebugMsg.noOpTwo();
                    if (canceledRequests == null) {
                        canceledRequests = new ArrayList<>();
                    }
                    canceledRequests.add(request);
                    request.setStatus(3);
                    DebugMsg.noOpTwo();
                    result += 1;
                }
                if (canceledRequests != null) {
                    this.queue.removeAll(canceledRequests);
                }
            }
        }
        return result;
    }

    /**
     * Returns 1 whenever a worker exists, even if it is between requests, so the count is an upper
     * bound on active work.
     */
    private int cancelActive(int status) {
        int result = 0;
        if (this.downloadThread != null) {
            synchronized (this.downloadThread) {
                new StringBuilder("Cancel: ").append(this.downloadThread);
                DebugMsg.noOpTwo();
                this.downloadThread.cancel(status);
                result = 1;
            }
        }
        return result;
    }

    /**
     * Sum of both cancels. For example, 4 queued requests plus a live worker return 5; the queued
     * ones get status 3 and the active one gets the given status.
     */
    public final int cancelAll(int status) {
        synchronized (this.queue) {
            return cancelQueued() + cancelActive(status);
        }
    }

    public final Request dequeue() {
        Request result;
        synchronized (this.queue) {
            if (this.queue.size() == 0) {
                // Only the worker itself clears the reference, so another caller that finds the
                // list empty does not stop a running worker from being replaced.
                if (Thread.currentThread() == this.downloadThread) {
                    this.downloadThread = null;
                }
                return null;
            }
            result = this.queue.remove(0);
        }
        if (this.downloadThread != null) {
            new StringBuilder("Dequeuing (ThreadID:").append(this.downloadThread.getId()).append(") ").append(result.url);
            DebugMsg.noOpThree();
        }
        return result;
    }

    /**
     * A request with a null URL is ignored without notice.
     */
    public final void enqueue(Request request, int priority) {
        if (request.url != null) {
            new StringBuilder("enqueue:").append(request.url);
            DebugMsg.noOpThree();
            synchronized (queue) {
                // Priority 3 is inserted at the head and any other value is appended. For example,
                // with [A], enqueuing B at 3 gives [B, A], and then C at 1 gives [B, A, C].
                if (priority == 3) {
                    queue.add(0, request);
                } else {
                    queue.add(request);
                }
                // A worker that died from a thrown error is still referenced but not alive, so a
                // new one is started here.
                if (downloadThread == null || !downloadThread.isAlive()) {
                    downloadThread = new DownloadThread(this);
                    downloadThread.setPriority(Thread.MIN_PRIORITY);
                    downloadThread.start();
                }
            }
        }
    }
}
