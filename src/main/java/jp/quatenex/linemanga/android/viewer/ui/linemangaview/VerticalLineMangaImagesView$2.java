/*
 * Delayed single-tap check posted 300 ms after a first tap: if no second tap has arrived by then
 * it reports a menu-area click, and it resets the tap count in every case.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

class VerticalLineMangaImagesView$2 implements Runnable {
    final VerticalLineMangaImagesView owner;

    VerticalLineMangaImagesView$2(VerticalLineMangaImagesView paramVerticalLineMangaImagesView) {
        this.owner = paramVerticalLineMangaImagesView;
    }

    @Override
    public void run() {
        if (this.owner.tapCount < 2)
            VerticalLineMangaImagesView.notifyMenuAreaClick(this.owner);
        VerticalLineMangaImagesView.resetTapCount(this.owner);
    }
}
