/*
 * Base layout shared by the vertical and horizontal scroll views. Each holds one image view
 * (verticalView or horizontalView) and an end guide overlay. It watches touches without claiming
 * them. It passes events to the image view while the touch is beyond the end guide or on the last
 * page, and turns a drag over the visible guide into a cancel for the guide. The horizontal
 * subclass fills these fields when it inflates its layout. The methods here expect endGuideView to
 * be set.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class BaseLineMangaImagesScrollView extends LinearLayout {
    protected EndGuideView endGuideView;
    protected MultiTouchImageView.IOnImageScrollListener imageScrollListener;
    protected HorizontalLineMangaImagesView horizontalView;
    private boolean moved;
    private float startPointX;
    private float startPointY;
    protected VerticalLineMangaImagesView verticalView;

    public BaseLineMangaImagesScrollView(Context context) {
        super(context);
    }

    public BaseLineMangaImagesScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Swaps the guide for a fresh view that fills the same RelativeLayout parent. The new view is
     * added last, so it draws above its siblings. Its visibility is then chosen from the subclass
     * margin. The vertical view shows it when the top margin is at least 0. The horizontal view
     * shows it only when the left margin is exactly 0, which getEndGuideMarginLeft never returns
     * for an invisible guide. Listeners set on the old guide are not copied to the new one.
     */
    public final void resetEndGuide() {
        int visibility = this.endGuideView.getVisibility();
        RelativeLayout relativeLayout = (RelativeLayout) this.endGuideView.getParent();
        relativeLayout.removeView(this.endGuideView);
        EndGuideView endGuideView = new EndGuideView(getContext());
        endGuideView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        relativeLayout.addView(endGuideView);
        this.endGuideView = endGuideView;
        this.endGuideView.setVisibility(visibility);
        boolean showGuide = false;
        if (this instanceof VerticalLineMangaImagesScrollView) {
            if (((VerticalLineMangaImagesScrollView) this).getEndGuideMarginTop() >= 0) {
                showGuide = true;
            }
        } else if ((this instanceof HorizontalLineMangaImagesScrollView) && ((HorizontalLineMangaImagesScrollView) this).getEndGuideMarginLeft() == 0) {
            showGuide = true;
        }
        if (showGuide) {
            this.endGuideView.setVisibility(View.VISIBLE);
        } else {
            this.endGuideView.setVisibility(View.INVISIBLE);
        }
    }

    public EndGuideView getEndGuideView() {
        return this.endGuideView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        MultiTouchImageView multiTouchImageView;
        if (this.verticalView != null) {
            multiTouchImageView = this.verticalView;
        } else if (this.horizontalView != null) {
            multiTouchImageView = this.horizontalView;
        } else {
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down is forwarded only inside the end zone. The start point and moved flag are
                // reset on every down, because the move threshold and the up check depend on them.
                if ((this.verticalView != null && multiTouchImageView.isBeyondEndGuide(motionEvent.getY())) || (this.horizontalView != null && multiTouchImageView.isAtLastPage())) {
                    multiTouchImageView.onTouch(multiTouchImageView, motionEvent);
                }
                this.startPointY = motionEvent.getY();
                this.startPointX = motionEvent.getX();
                this.moved = false;
                break;
            case MotionEvent.ACTION_UP:
                // An up is forwarded only if a drag was forwarded since the down, so the image
                // view does not get an up without the moves before it.
                if (((this.verticalView != null && multiTouchImageView.isBeyondEndGuide(motionEvent.getY())) || (this.horizontalView != null && multiTouchImageView.isAtLastPage())) && this.moved) {
                    multiTouchImageView.onTouch(multiTouchImageView, motionEvent);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag over the visible end guide is handed to the image view and cancelled for the guide
                if ((this.endGuideView.getVisibility() != View.GONE && this.endGuideView.getVisibility() != View.INVISIBLE) && (Math.abs(motionEvent.getY() - this.startPointY) > 10.0f || Math.abs(motionEvent.getX() - this.startPointX) > 10.0f)) {
                    multiTouchImageView.onTouch(multiTouchImageView, motionEvent);
                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    this.endGuideView.dispatchTouchEvent(motionEvent);
                    this.moved = true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void setEndGuideViewListener(EndGuideView.EndGuideViewListener listener) {
        this.endGuideView.setEndGuideViewListener(listener);
    }

    /**
     * Forwarded to whichever image view is present, the vertical one first. It does nothing when
     * neither is set.
     */
    public void setIsReadFromLast(boolean readFromLast) {
        if (this.verticalView != null) {
            this.verticalView.setIsReadFromLast(readFromLast);
        } else if (this.horizontalView != null) {
            this.horizontalView.setIsReadFromLast(readFromLast);
        }
    }

    public void setOnImageScrollListener(MultiTouchImageView.IOnImageScrollListener listener) {
        this.imageScrollListener = listener;
    }
}
