/*
 * Describes one image download by key and target size, with a separate image listener alongside
 * the request listener. DownloadThread gives it the 60 s image read timeout and no gzip header.
 */
package jp.quatenex.linemanga.android.viewer.net;

import java.net.URL;

import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.IRequestListener;

public class ImageRequest extends Request {
    public byte[] data;
    public int height;
    public IImageListener imageListener = null;
    public String key;
    public int priority;
    /**
     * The offset fields start at -1 and are not set by the constructor.
     */
    private int offsetWidth = -1;
    private int offsetHeight = -1;
    private int offsetX = -1;
    private int offsetY = -1;
    public int width;
    /** How many more times a failed download is sent again. */
    public int retryCount;

    public ImageRequest(String key, int width, int height, URL url, IRequestListener listener, IImageListener imageListener) {
        this.url = url;
        this.listener = listener;
        this.key = key;
        this.width = width;
        this.height = height;
        this.imageListener = imageListener;
        // Starts at 3, the value enqueue() puts at the front when given as its priority.
        this.priority = 3;
    }
}
