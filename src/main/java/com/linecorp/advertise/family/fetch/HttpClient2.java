/*
 * Runs each fetch through the Requester on a shared single-thread request executor kept in
 * ThreadPools, then passes the response to the caller's callback through runOnAdIdThread. The
 * response is marked Processing before that handoff and closed as soon as the callback returns. A
 * callback must therefore read the body before it returns, or rely on readBody's cached copy.
 */
package com.linecorp.advertise.family.fetch;

import com.linecorp.advertise.family.runtime.ThreadPools;

import java.util.concurrent.Executors;

public class HttpClient2 {

    public HttpClient2(Requester requester, ThreadPools threadPools) {
        this.requester = requester;
        this.threadPools = threadPools;
    }

    private Requester requester;
    private ThreadPools threadPools;

    public final void fetch(final FetchRequest request, final Requester.FetchCallback callback) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                requester.fetch(request, new Requester.FetchCallback() {
                    @Override
                    public final void onResponse(FetchRequest fetchRequest, FetchResponse response) {
                        response.state = FetchResponse.Processing;
                        threadPools.runOnAdIdThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(fetchRequest, response);
                                response.close();
                            }
                        });
                    }
                });

            }
        };

        // requests run on a lazily created single-thread executor
        if (threadPools.requestExecutor == null) {
            // The recheck under the threadPools lock keeps two concurrent first fetches from each
            // creating an executor. Because it has one thread, requests from every client sharing
            // this ThreadPools run one at a time, in the order they were submitted.
            synchronized (threadPools) {
                if (threadPools.requestExecutor == null) {
                    threadPools.requestExecutor = Executors.newSingleThreadExecutor();
                }
            }
        }
        threadPools.requestExecutor.execute(task);
    }

}
