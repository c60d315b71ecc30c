/*
 * Extends the stream-to-Bitmap converter with a decode that takes BitmapFactory.Options, which
 * BitmapFileRequest uses to pass its own options.
 */
package jp.quatenex.toybox.bitmap.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import jp.quatenex.toybox.download2.StreamConverter;

/**
 * stream 을 Bitmap 으로 decode 하는 컨버터
 */
public interface BitmapDecoder<P> extends StreamConverter<P, Bitmap> {

    Bitmap decode(InputStream stream, BitmapFactory.Options options) throws OutOfMemoryError;

}
