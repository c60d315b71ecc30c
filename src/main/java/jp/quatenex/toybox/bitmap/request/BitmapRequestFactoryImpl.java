/*
 * Builds BitmapFileRequest objects that share this factory's cache manager, task manager and
 * decoder, all taken from the DownloaderBase set up with the given cache directory.
 */
package jp.quatenex.toybox.bitmap.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.quatenex.toybox.bitmap.BitmapRequest;
import jp.quatenex.toybox.bitmap.BitmapRequestFactory;
import jp.quatenex.toybox.download2.DownloaderBase;
import jp.quatenex.toybox.download2.StreamConverter;

/**
 * implement factory interface
 *
 */
public class BitmapRequestFactoryImpl<P> extends DownloaderBase<P, Bitmap> implements BitmapRequestFactory<P> {

    public BitmapRequestFactoryImpl(String cacheDir) {
        super(cacheDir);
    }

    @Override
    public final String getRootName() {
        return "toyboximg";
    }

    @Override
    public final StreamConverter<P, Bitmap> createDecoder() {
        // Supplies StreamBitmapDecoder, which is a BitmapDecoder, the decoder type that
        // BitmapFileRequest.setDecoder requires.
        return new StreamBitmapDecoder<P>();
    }

    @Override
    public final BitmapRequest<P> newRequest(String imageFilePath, P key, BitmapFactory.Options options) {
        BitmapFileRequest<P> req = new BitmapFileRequest<P>(imageFilePath, key, options);
        req.setCacheManager(getCacheManager());
        req.setTaskManager(getTaskManager());
        // Throws IllegalArgumentException if getDecoder() returns anything but a BitmapDecoder.
        req.setDecoder(getDecoder());
        return req;
    }

}
