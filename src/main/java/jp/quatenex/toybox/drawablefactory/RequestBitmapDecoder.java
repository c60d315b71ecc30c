/*
 * Fetches each key's bitmap through a request made by the factory and records that request while
 * it runs, so that cancel can reach it. decodeSize and decodeBitmap share the same fetch.
 */
package jp.quatenex.toybox.drawablefactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.toybox.bitmap.BitmapRequest;
import jp.quatenex.toybox.bitmap.BitmapRequestFactory;
import jp.quatenex.toybox.drawablefactory.util.Size;

/**
 * Decoder of the drawable loader: downloads the image of the key (its URL) through the request
 * factory, which keeps it in its file cache, and decodes it.
 */
public class RequestBitmapDecoder<P> implements BitmapDecoder {

    private final BitmapRequestFactory<P> factory;
    /**
     * Holds one request per key while its fetch runs; a second fetch of the same key replaces the
     * first in the map.
     */
    private final ConcurrentHashMap<String, BitmapRequest<P>> running = new ConcurrentHashMap<String, BitmapRequest<P>>();

    public RequestBitmapDecoder(BitmapRequestFactory<P> factory) {
        this.factory = factory;
    }

    @Override
    public Size decodeSize(String key, Object source, BitmapFactory.Options options) throws Exception {
        // The size is read from the options after the fetch, which passes these same options to
        // the request; the fetched bitmap itself is dropped.
        fetch(key, options);
        return new Size(options.outWidth, options.outHeight);
    }

    @Override
    public Bitmap decodeBitmap(String key, Object source, BitmapFactory.Options options) throws Exception {
        return fetch(key, options);
    }

    @Override
    public void cancel(String key) {
        // A key with no request in flight is ignored.
        BitmapRequest<P> request = running.get(key);
        if (request != null) {
            request.cancel();
        }
    }

    private Bitmap fetch(String key, BitmapFactory.Options options) throws Exception {
        BitmapRequest<P> request = factory.newRequest(key, null, options);
        running.put(key, request);
        try {
            return request.fetch();
        } finally {
            // This remove drops the entry only while it still maps to this request, so a newer
            // fetch of the same key keeps its entry.
            running.remove(key, request);
        }
    }
}
