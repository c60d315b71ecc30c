/*
 * Decodes streams with BitmapFactory.decodeStream. decode() applies the caller's options, while
 * convert(), the generic converter path, decodes with no options.
 */
package jp.quatenex.toybox.bitmap.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class StreamBitmapDecoder<P> implements BitmapDecoder {

    @Override
    public final Bitmap decode(final InputStream stream, final BitmapFactory.Options options) throws OutOfMemoryError {
        return BitmapFactory.decodeStream(stream, null, options);
    }

    @Override
    public final Object convert(final InputStream stream) throws Exception, OutOfMemoryError {
        return BitmapFactory.decodeStream(stream, null, null);
    }

}
