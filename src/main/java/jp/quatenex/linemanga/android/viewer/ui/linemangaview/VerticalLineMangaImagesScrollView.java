/*
 * Wraps a vertically scrolling image view with a scroll indicator bar and an end guide view placed
 * after the last image. initViews inflates the layout and registers this class as the inner view's
 * scroll listener. Each onScroll resizes and moves the indicator and shows it, with a fade-out 200
 * ms after scrolling stops. It then places or hides the end guide, depending on whether the last
 * items are visible, and passes the event on to imageScrollListener. onScroll and
 * updateScrollIndicator read the image list given to setToonImages, and the media methods stop,
 * pause or restart players held by the inner view.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;

public class VerticalLineMangaImagesScrollView extends BaseLineMangaImagesScrollView implements MultiTouchImageView.IOnImageScrollListener {
    private LineMangaImageList toonImages;
    private ImageView scrollImageView;
    private ScrollInitRunnable scrollInitRunnable;
    LinearLayout scrollLayout;
    /**
     * A single instance is reused so that each scroll can cancel the hide that is still pending
     * before posting a new one.
     */
    private ScrollHideRunnable scrollHideRunnable = new ScrollHideRunnable(this);
    private View.OnClickListener onClickListener;
    /**
     * Indicator pixels per image pixel, recomputed on each indicator update.
     */
    private float scaleRatio = 0;

    static class ScrollHideRunnable implements Runnable {
        final VerticalLineMangaImagesScrollView owner;

        ScrollHideRunnable(VerticalLineMangaImagesScrollView owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Fades the indicator from opaque to transparent over 500 ms and leaves it invisible
            // until the next scroll shows it again.
            AnimationSet set = new AnimationSet(true);
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            set.addAnimation(animation);
            owner.scrollLayout.setAnimation(animation);
            owner.scrollLayout.setVisibility(View.INVISIBLE);
        }
    }

    static class ScrollInitRunnable implements Runnable {
        final VerticalLineMangaImagesScrollView owner;

        ScrollInitRunnable(VerticalLineMangaImagesScrollView owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Runs after a layout change so the indicator is sized with the view's new height.
            owner.updateScrollIndicator();
        }
    }


    public VerticalLineMangaImagesScrollView(Context context) {
        super(context);
        initViews();
    }

    public VerticalLineMangaImagesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.vertical_line_manga_images_scroll_view, this, false);
        addView(view);

        verticalView = (VerticalLineMangaImagesView) findViewById(R.id.ToonImagesView);
        verticalView.setOnImageScrollListener(this);

        scrollLayout = (LinearLayout) findViewById(R.id.ScrollLayout);
        scrollImageView = (ImageView) findViewById(R.id.ScrollImageView);
        scrollInitRunnable = new ScrollInitRunnable(this);

        endGuideView = (EndGuideView) findViewById(R.id.end_guide);
    }

    public final void scrollToPage(int page) {
        verticalView.loadImage(page, false);
    }

    @Override
    public final boolean canScrollPrevious() {
        if (imageScrollListener != null) {
            return imageScrollListener.canScrollPrevious();
        }
        return false;
    }

    @Override
    public final boolean canScrollNext() {
        if (imageScrollListener != null) {
            return imageScrollListener.canScrollNext();
        }
        return false;
    }

    @Override
    public final void onScroll(int firstVisibleItem, int visibleItemCount, int top, int bottom, int pageHeight, float zoomScale, float canvasHeight) {
        updateScrollIndicator();

        scrollLayout.setVisibility(View.VISIBLE);
        // Cancelling the earlier hide keeps the indicator visible during continuous scrolling, so
        // it only fades out 200 ms after the last scroll event.
        scrollLayout.removeCallbacks(scrollHideRunnable);
        scrollLayout.postDelayed(scrollHideRunnable, 200);

        // True when the visible window reaches the end of the list. For example, with 10 items and
        // 3 visible, this holds when item 7 is first.
        if (firstVisibleItem == toonImages.getCount() - visibleItemCount) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) endGuideView.getLayoutParams();
            lp.height = getHeight();
            lp.width = getWidth();

            final Matrix imageMatrix = verticalView.getImageMatrix();
            final float[] values = new float[9];
            imageMatrix.getValues(values);

            // The top margin adds three terms: the matrix's vertical translation, the extra height
            // from zoom (height * zoom - height), and the part of the page below the visible
            // bottom, converted to view pixels. For example, with height 1000, zoom 1, no
            // translation, page 1200, top 100 and bottom 1100, this gives (100 * 1) * 1000 / 1000
            // = 100.
            lp.setMargins(0, (int) (values[Matrix.MTRANS_Y] + (getHeight() * verticalView.getZoomScale() - getHeight()))
                    + (int) (((pageHeight - bottom) * zoomScale) * getHeight() / (bottom - top)), 0, 0);
            endGuideView.setLayoutParams(lp);
            endGuideView.invalidate();
            endGuideView.setVisibility(View.VISIBLE);
            // Posting requestLayout lets the new margins be applied on a later layout pass.
            endGuideView.post(new Runnable() {
                @Override
                public void run() {
                    endGuideView.requestLayout();
                }
            });
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) endGuideView.getLayoutParams();
            // Margins are zeroed and the guide hidden; getEndGuideMarginTop then reports -1 while
            // it is invisible.
            lp.setMargins(0, 0, 0, 0);
            endGuideView.setLayoutParams(lp);
            endGuideView.setVisibility(View.INVISIBLE);
        }

        if (imageScrollListener != null) {
            imageScrollListener.onScroll(firstVisibleItem, visibleItemCount, top, bottom, pageHeight, zoomScale, canvasHeight);
        }
    }

    public final void setScrollEnabled(boolean enabled) {
        // The inner view is locked when scrolling is disabled.
        verticalView.locked = !enabled;
    }

    public final void updateScrollIndicator() {
        if (toonImages == null)
            return;

        final int height = getHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollImageView.getLayoutParams();
        // The thumb is as tall as the visible share of all images. With a height of 1000, a view
        // rect of 2000 and images of 20000, it is 100 px, scaleRatio is 0.05, and a Y position of
        // 4000 gives a top margin of 200.
        lp.height = (int) ((float) height * verticalView.getViewRectHeight() / verticalView.getImagesHeight());
        scaleRatio = (float) height / verticalView.getImagesHeight();
        lp.setMargins(0, (int) (scaleRatio * verticalView.getCurrentYpos()), 0, 0);

        scrollImageView.setLayoutParams(lp);
    }

    public final void refreshImages() {
        verticalView.resetMatrix();
    }

    /**
     * Stops any playing sound effect or animation player, then releases both and clears their
     * references so that neither can be reused.
     */
    public final void stopMedia() {
        MultiTouchImageView imageView = verticalView;
        if (imageView.soundEffectPlayer != null) {
            if (imageView.soundEffectPlayer.isPlaying()) {
                imageView.soundEffectPlayer.stop();
            }
            imageView.soundEffectPlayer.release();
            imageView.soundEffectPlayer = null;
        }
        if (imageView.animationPlayer != null) {
            if (imageView.animationPlayer.isPlaying()) {
                imageView.animationPlayer.stop();
            }
            imageView.animationPlayer.release();
            imageView.animationPlayer = null;
        }
    }

    /**
     * The sound effect player is always released. The animation player is only paused if it is
     * playing, so resumeMedia can restart it; otherwise it is released. The four pending flags on
     * the inner view are cleared.
     */
    public final void pauseMedia() {
        MultiTouchImageView imageView = verticalView;
        if (imageView.soundEffectPlayer != null) {
            if (imageView.soundEffectPlayer.isPlaying()) {
                imageView.soundEffectPlayer.stop();
            }
            imageView.soundEffectPlayer.release();
            imageView.soundEffectPlayer = null;
        }
        if (imageView.animationPlayer != null) {
            if (imageView.animationPlayer.isPlaying()) {
                imageView.animationPlayer.pause();
            } else {
                imageView.animationPlayer.release();
                imageView.animationPlayer = null;
            }
        }
        imageView.soundPending = false;
        imageView.imagePending = false;
        imageView.animationPending = false;
        imageView.scrollPending = false;
    }

    /**
     * Restarts the animation player kept by pauseMedia and has the event player schedule its
     * events on the inner view again.
     */
    public final void resumeMedia() {
        MultiTouchImageView imageView = verticalView;
        if (imageView.animationPlayer != null) {
            imageView.animationPlayer.start();
        }
        if (imageView.eventPlayer != null) {
            imageView.eventPlayer.scheduleEvents(imageView);
        }
    }

    public final void resetPageNumber() {
        // The inner view's vertical position is reset to the top.
        verticalView.currentYpos = 0;
    }

    /**
     * Returns -1 while the guide is hidden. A top margin of 5 px or less counts as 0.
     */
    public int getEndGuideMarginTop() {
        if (endGuideView.getVisibility() == INVISIBLE) {
            return -1;
        }

        int offset;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) endGuideView.getLayoutParams();

        if (lp.topMargin <= 5) {
            offset = 0;
        } else {
            offset = lp.topMargin;
        }
        return offset;
    }

    public final void attachEndGuide() {
        resetEndGuide();
        LineMangaImageList images = toonImages;
        // Remove the extra item at the end of the list
        if (images.hasLeadingItem) {
            images.items.remove(images.items.size() - 1);
            images.hasLeadingItem = false;
            images.updateTotalHeight();
        }
        endGuideView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on first call so the refresh runs once per attach.
                endGuideView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                endGuideView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endGuideView.invalidate();
                        verticalView.notifyScroll();
                        // A scroll of zero distance triggers onScroll again, which repositions the
                        // end guide against the new list height.
                        verticalView.scrollByDelta(0.0f);
                    }
                }, 300);
            }
        });
    }

    /**
     * Sends a zero-distance scroll after 500 ms so the indicator and end guide are recalculated
     * without moving the content.
     */
    public final void scheduleDelayedUpdate() {
        verticalView.postDelayed(new Runnable() {
            @Override
            public void run() {
                verticalView.scrollByDelta(0.0f);
            }
        }, 500);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // The update is posted rather than called directly, so it runs after this layout pass
            // has finished.
            post(scrollInitRunnable);
        }
    }

    public void setImageListener(IImageListener imageListener) {
        verticalView.setImageListener(imageListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is only stored in the field and is not registered with the base View.
        onClickListener = l;
    }

    public void setOnDownLoadListener(VerticalLineMangaImagesView$OnDownLoadListener onDownLoadListener) {
        verticalView.setOnDownLoadListener(onDownLoadListener);
    }

    public void setOnShowMenuAreaClickListener(MultiTouchImageView.OnShowMenuAreaClickListener onShowMenuAreaClickListener) {
        verticalView.setOnShowMenuAreaClickListener(onShowMenuAreaClickListener);
    }

    public void setToonImages(LineMangaImageList toonImages) {
        // The same list goes to the inner view for drawing and is kept here for the item count in
        // onScroll and the null check in updateScrollIndicator.
        verticalView.setToonImages(toonImages);
        this.toonImages = toonImages;
    }
}
