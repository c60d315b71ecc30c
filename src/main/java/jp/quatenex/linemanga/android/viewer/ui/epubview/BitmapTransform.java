/*
 * A Picasso transformation that shrinks bitmaps wider than 1300 pixels to that width while keeping
 * the aspect ratio. Narrower bitmaps are returned unchanged.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Bitmapをスケーリングします。
 */
public class BitmapTransform implements Transformation {
    int maxWidth = 1300;

    @Override
    public final Bitmap transform(Bitmap source) {
        // Height follows the ratio: 2600×4000 becomes 1300×2000.
        if (source.getWidth() <= maxWidth) return source;
        int targetWidth = maxWidth;
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, (int) (targetWidth * ((double) source.getHeight() / (double) source.getWidth())), false);
        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }
        return result;
    }

    @Override
    public final String key() {
        // Putting the width in the key keeps cache entries for different limits apart.
        return "maxWidth: " + maxWidth;
    }
}
