/*
 * Marks a Fetcher keyed by P whose result is a Bitmap.
 */
package jp.quatenex.toybox.bitmap;

import android.graphics.Bitmap;

import jp.quatenex.toybox.download.Fetcher;

public interface BitmapRequest<P> extends Fetcher<P, Bitmap> {

    // 현재는 빈 인터페이스

}
