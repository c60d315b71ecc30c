/*
 * Horizontal variant of the scroll view. It inflates a layout holding the horizontal image view
 * and the end guide, and registers itself as the image view's scroll listener. It passes the
 * scroll-permission checks and scroll events on to the listener given through
 * setOnImageScrollListener. On each scroll it moves the end guide to follow the images' left edge,
 * and resetEndGuide reads that position through getEndGuideMarginLeft. The remaining setters
 * forward to the image view.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;

public class HorizontalLineMangaImagesScrollView extends BaseLineMangaImagesScrollView implements MultiTouchImageView.IOnImageScrollListener {
    private LineMangaImageList toonImages;

    public HorizontalLineMangaImagesScrollView(Context context) {
        super(context);
        initViews();
    }

    public HorizontalLineMangaImagesScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    /**
     * Runs in both constructors before any base method is used, because those methods read
     * horizontalView and endGuideView. The layout is inflated without attaching it and then added
     * as the only child.
     */
    private void initViews() {
        addView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.horizontal_line_manga_images_scroll_view, this, false));
        this.horizontalView = (HorizontalLineMangaImagesView) findViewById(R.id.ToonImagesView);
        this.horizontalView.setOnImageScrollListener(this);
        this.endGuideView = (EndGuideView) findViewById(R.id.end_guide);
    }

    @Override
    public final boolean canScrollNext() {
        if (this.imageScrollListener != null) {
            return this.imageScrollListener.canScrollNext();
        }
        return false;
    }

    @Override
    public final boolean canScrollPrevious() {
        if (this.imageScrollListener != null) {
            return this.imageScrollListener.canScrollPrevious();
        }
        return false;
    }

    @Override
    public final void onScroll(int firstVisibleItem, int visibleItemCount, int left, int right, int imagesWidth, float zoomScale, float canvasHeight) {
        if (left < getWidth()) {
            this.endGuideView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.endGuideView.getLayoutParams();
            layoutParams.height = getHeight();
            layoutParams.width = getWidth();
            layoutParams.setMargins(-left, 0, 0, 0);
            this.endGuideView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.endGuideView.getLayoutParams();
            layoutParams2.setMargins(0, 0, 0, 0);
            this.endGuideView.setLayoutParams(layoutParams2);
            this.endGuideView.setVisibility(View.INVISIBLE);
        }
        if (this.imageScrollListener != null) {
            this.imageScrollListener.onScroll(firstVisibleItem, visibleItemCount, left, right, imagesWidth, zoomScale, canvasHeight);
        }
    }

    /**
     * Returns -1 for a hidden guide, otherwise the margin set by onScroll, which is 0 only when
     * the last scroll had left equal to 0.
     */
    public int getEndGuideMarginLeft() {
        if (this.endGuideView.getVisibility() == View.INVISIBLE) {
            return -1;
        }
        return ((RelativeLayout.LayoutParams) this.endGuideView.getLayoutParams()).leftMargin;
    }

    public void setImageListener(IImageListener iImageListener) {
        this.horizontalView.setImageListener(iImageListener);
    }

    public void setOnPageChangeListener(HorizontalLineMangaImagesView.OnPageChangeListener onPageChangeListener) {
        this.horizontalView.setOnPageChangeListener(onPageChangeListener);
    }

    public void setOnShowMenuAreaClickListener(MultiTouchImageView.OnShowMenuAreaClickListener onShowMenuAreaClickListener) {
        this.horizontalView.setOnShowMenuAreaClickListener(onShowMenuAreaClickListener);
    }

    /**
     * The list goes to the image view, and a reference is also kept here.
     */
    public void setToonImages(LineMangaImageList lineMangaImageList) {
        this.horizontalView.setToonImages(lineMangaImageList);
        this.toonImages = lineMangaImageList;
    }
}
