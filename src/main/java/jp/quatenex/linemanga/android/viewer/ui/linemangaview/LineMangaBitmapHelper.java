package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Bitmap;

/**
 * How a decoded page is placed: as it is (default scale), or scaled into one page slot of a
 * screen of the view's size (see BitmapDecodeThread).
 */
final class LineMangaBitmapHelper {
    final boolean useDefaultScale;
    final boolean rightToLeft;
    final boolean landscape;
    final float screenRatio;
    final int viewWidth;
    final int viewHeight;
    final int pagesPerScreen;
    final int pageCount;
    final boolean singleFirstPage;

    /** Pages kept at their decoded size, as the vertical scroll view draws them. */
    LineMangaBitmapHelper() {
        this(true, false, false, 1.0f, 0, 0, 1, 0);
    }

    LineMangaBitmapHelper(boolean useDefaultScale, boolean rightToLeft, boolean landscape, float screenRatio,
                          int viewWidth, int viewHeight, int pagesPerScreen, int pageCount) {
        this.useDefaultScale = useDefaultScale;
        this.rightToLeft = rightToLeft;
        this.landscape = landscape;
        this.screenRatio = screenRatio;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.pagesPerScreen = pagesPerScreen;
        this.pageCount = pageCount;
        this.singleFirstPage = false;
    }

    /** The decoded page at its own size. */
    static Bitmap scaleDefault(Bitmap bitmap) {
        return bitmap;
    }
}
