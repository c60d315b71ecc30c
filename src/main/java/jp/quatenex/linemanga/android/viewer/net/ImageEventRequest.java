/*
 * Holds the data for one image download: a key, a target size, a local path and a mode, plus an
 * image listener. DownloadThread gives these requests the 60 s read timeout and does not ask for
 * gzip.
 */
package jp.quatenex.linemanga.android.viewer.net;

import java.net.URL;

import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.IRequestListener;

public class ImageEventRequest extends Request {
    public byte[] data;
    public int height;
    public IImageListener imageListener = null;
    public String key;
    public String path;
    public int priority;
    public int width;
    public int mode;
    /** How many more times a failed download is sent again. */
    public int retryCount;

    public ImageEventRequest(String key, int width, int height, URL url, String path, int mode, IRequestListener listener, IImageListener imageListener) {
        this.url = url;
        this.listener = listener;
        this.key = key;
        this.width = width;
        this.height = height;
        this.imageListener = imageListener;
        // Starts at 3, the same number that enqueue() treats as front-of-queue when passed as its
        // priority argument.
        this.priority = 3;
        this.path = path;
        this.mode = mode;
    }
}
