/*
 * Base for queued downloads: it holds the URL, the listener that DownloadThread calls back, and a
 * status number. The worker, cancels and resetStatus (back to 0) all write this status.
 */
package jp.quatenex.linemanga.android.viewer.net;

import java.net.URL;

import jp.quatenex.linemanga.android.viewer.data.IRequestListener;

public class Request {
    IRequestListener listener;
    protected int status;
    URL url;

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void resetStatus() {
        this.status = 0;
    }
}
