/*
 * Runs queued HTTP downloads one at a time on a low-priority background thread and hands each
 * response stream to the request's listener. run() loops over controller.dequeue(): for each
 * request it opens an HttpURLConnection with timeouts, unwraps gzip when the server says so, and
 * calls listener.handleResponse. The request then ends in onRequestStarted with status 1, or in
 * fail() and onRequestError. cancel() runs on another thread and shares request, canceled,
 * urlConnection and inputStream with run() under this thread's monitor. It closes the live stream
 * so a blocked read ends.
 */
package jp.quatenex.linemanga.android.viewer.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import jp.quatenex.common.android.billing.commons.HttpClientHelper;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

/**
 * Single worker that drains NetworkController's queue one request at a time. It ends when
 * dequeue() returns null, which also clears the controller's reference to it, so the next
 * enqueue() starts a new one.
 */
public class DownloadThread extends Thread {
    /**
     * Set only by cancel() and cleared by run() each time a new request is taken, so a cancel
     * applies to a single request.
     */
    private boolean canceled;
    private NetworkController controller;
    private URLConnection urlConnection;
    private Request request;
    /**
     * Timeouts are in milliseconds: 30 s to connect for every request, and 30 s per read except
     * for image requests, which get 60 s.
     */
    private static int connectTimeout = 30000;
    private static int readTimeout = 30000;
    private static int imageReadTimeout = 60000;
    private InputStream inputStream;

    public DownloadThread(NetworkController networkController) {
        controller = networkController;
    }

    /**
     * Synchronized so cancel() on another thread sees either the current stream or null, never a
     * stale one.
     */
    private synchronized void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    private synchronized void setConnection(URLConnection conn) {
        this.urlConnection = conn;
    }

    /**
     * Keeps status 2 as it is and turns any other value into 3 before notifying the listener. For
     * example, a request canceled through cancelAll(2) stays at 2, while one that failed on its
     * own with status 0 ends at 3.
     */
    private static void fail(Request request) {
        if (request.status == 2) {
            request.status = 2;
        } else {
            request.status = 3;
        }
        new StringBuilder("handleSendRequestFailed:").append(request.status);
        DebugMsg.noOpTwo();
        request.listener.onRequestError(request);
    }

    /**
     * Called from outside the worker. The 1 ms timeout makes a connect that has not begun give up
     * almost at once. Closing the stream makes a read in progress on the worker throw, which run()
     * turns into fail().
     */
    public final synchronized void cancel(int status) {
        if (this.urlConnection != null) {
            this.urlConnection.setConnectTimeout(1);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.canceled = true;
        if (request != null) {
            // The status written here is later kept if it is 2, or replaced by 3 in fail().
            request.setStatus(status);
        }
    }

    public void run() {
        boolean handled;
        // Both priorities are the lowest, so downloads yield to UI work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        setPriority(Thread.MIN_PRIORITY);
        while (true) {
            // Cleared before the next dequeue so a cancel arriving between requests does not touch
            // the status of a finished request.
            synchronized (this) {
                request = null;
            }
            Request next = this.controller.dequeue();
            // Published together with the reset, so a cancel issued before this point does not
            // carry over, and one issued after it is kept for this request.
            synchronized (this) {
                this.request = next;
                this.canceled = false;
            }
            // A null request means the queue was empty and dequeue() has already dropped the
            // controller's reference, so the thread must end here.
            if (request == null) {
                return;
            }
            // When the app reports no network, the request fails at once without a connection
            // attempt.
            if (!LineManga.getInstance().networkConnected) {
                DebugMsg.noOpTwo();
                fail(request);
            } else {
                InputStream gzInputStream = null;
                InputStream inputStream = null;
                try {
                    URLConnection urlConnection = request.url.openConnection();
                    // Non-HTTP URLs cannot be handled and fail immediately.
                    if (urlConnection == null || !(urlConnection instanceof HttpURLConnection)) {
                        DebugMsg.noOpTwo();
                        fail(request);
                        setInputStream(null);
                        setConnection(null);
                    } else {
                        urlConnection.setConnectTimeout(connectTimeout);
                        // Image requests get the longer read timeout and send no gzip header. All
                        // other requests ask for gzip, which is undone below.
                        if (request instanceof ImageRequest || request instanceof ImageEventRequest) {
                            urlConnection.setReadTimeout(imageReadTimeout);
                        } else {
                            urlConnection.setReadTimeout(readTimeout);
                            urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                        }
                        urlConnection.setRequestProperty("User-Agent", HttpClientHelper.makeUserAgent(LineManga.getInstance().getApplicationContext(), "androidapp.webtoon"));
                        // Published before connect() so that cancel() can shorten the timeout of a
                        // connection that has not yet connected.
                        setConnection(urlConnection);
                        urlConnection.connect();
                        // Decompresses only when the response's Content-Encoding is gzip, in any
                        // letter case. gzInputStream keeps the raw stream so it can be closed
                        // separately.
                        if (urlConnection == null || !"gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
                            inputStream = urlConnection.getInputStream();
                        } else {
                            InputStream is = urlConnection.getInputStream();
                            gzInputStream = is;
                            inputStream = new GZIPInputStream(is);
                        }
                        // Published so cancel() can close it while the listener is reading.
                        setInputStream(inputStream);
                        urlConnection.getContentLength();
                        for (Map.Entry<String, List<String>> e : urlConnection.getHeaderFields().entrySet()) {
                            new StringBuilder().append(e.getKey()).append("=").append(e.getValue());
                            DebugMsg.noOpThree();
                        }
                        // Read the flag only; cancel() must stay callable while the stream is handled
                        boolean isCanceled;
                        synchronized (this) {
                            isCanceled = this.canceled;
                        }
                        // A cancel that arrived while connecting fails the request without passing
                        // the stream to the listener.
                        if (isCanceled) {
                            new StringBuilder("Request Failed... isCanceled(1):").append(request.status).append(", url:").append(request.url);
                            DebugMsg.noOpTwo();
                            fail(request);
                        } else {
                            // The listener reads the stream and reports whether it used it.
                            // Success needs both handled == true and no cancel during the read.
                            // For example, handled true with a cancel that arrived mid-read still
                            // goes to fail().
                            handled = request.listener.handleResponse(inputStream, request);
                            new StringBuilder("handleStream() returned for:").append(request.url).append(" handled:").append(handled);
                            DebugMsg.noOpThree();
                            boolean canceledAfterHandling;
                            synchronized (this) {
                                canceledAfterHandling = this.canceled;
                            }
                            if (!(handled && !canceledAfterHandling)) {
                                new StringBuilder("Request Failed... isCanceled(2)., url:").append(request.url);
                                DebugMsg.noOpTwo();
                                fail(request);
                            } else {
                                // Status 1 marks a completed, handled response; onRequestStarted
                                // is the success callback.
                                request.status = 1;
                                request.listener.onRequestStarted(request);
                            }
                        }
                        // The decoded stream is closed first, then the raw one, and both
                        // references are cleared so cancel() no longer reaches them.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        setInputStream(null);
                        if (gzInputStream != null) {
                            try {
                                gzInputStream.close();
                            } catch (IOException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        setConnection(null);
                    }
                } catch (Exception e2) {
                    // Any exception while connecting or reading ends here, including a read broken
                    // by cancel() closing the stream. The request fails and the loop goes on to
                    // the next one.
                    try {
                        e2.printStackTrace();
                        new StringBuilder("Request Failed... isCanceled(3):").append(request.status).append(", url:").append(request.url);
                        DebugMsg.noOpTwo();
                        fail(request);
                    } catch (Throwable th) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e4) {
                                e4.printStackTrace();
                            }
                        }
                        setInputStream(null);
                        if (gzInputStream != null) {
                            try {
                                gzInputStream.close();
                            } catch (IOException e5) {
                                e5.printStackTrace();
                            }
                        }
                        setConnection((URLConnection) null);
                        throw th;
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e22) {
                            e22.printStackTrace();
                        }
                    }
                    setInputStream(null);
                    if (gzInputStream != null) {
                        try {
                            gzInputStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                    setConnection(null);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                    setInputStream(null);
                    if (gzInputStream != null) {
                        try {
                            gzInputStream.close();
                        } catch (IOException e5) {
                            e5.printStackTrace();
                        }
                    }
                    setConnection((URLConnection) null);
                    throw th;
                }
            }
        }
    }
}
