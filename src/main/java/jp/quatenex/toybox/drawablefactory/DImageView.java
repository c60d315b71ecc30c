/*
 * An ImageView for FactoryDrawable content. When reloadPending is set, the next drawable
 * invalidation sets the drawable again instead of only redrawing it. When the view is recycled by
 * its parent or detached from the window, it cancels the drawable's pending request through its
 * BitmapCache. A recycle shows up as a temporary detach followed by a reattach: the drawable held
 * at the start is compared with the one held at the end, and the request is kept if both resolve
 * to the same cache key. setEnableCancelRequestOnRecycleView(false) turns off all of this
 * cancelling.
 */
package jp.quatenex.toybox.drawablefactory;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * FactoryDrawable 을 표시하는 ImageView.
 * 
 * reloadPending 상태에서 invalidate 되면 drawable 을 다시 설정하고,
 * 뷰가 재사용되거나 window 에서 떨어질 때 진행 중인 요청을 취소한다.
 *
 */
public class DImageView extends ImageView {

    boolean reloadPending = false;

    public DImageView(Context context) {
        this(context, null);
    }

    public DImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        if (reloadPending && !invalidating) {
            // reload 가 예약되어 있으면 drawable 을 다시 설정함.
            invalidating = true;
            // Clearing first makes ImageView take dr as a new drawable even when it is already the
            // current one.
            setImageDrawable(null);
            setImageDrawable(dr);
            invalidating = false;
            reloadPending = false;
        } else {
            super.invalidateDrawable(dr);
        }
    }
    /**
     * static, so one flag guards re-entry for all DImageView instances while setImageDrawable
     * calls back into invalidateDrawable.
     */
    private static boolean invalidating;

    private Drawable detachedDrawable;
    private boolean cancelOnRecycle = true;

    public void setEnableCancelRequestOnRecycleView(boolean enabled) {
        cancelOnRecycle = enabled;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        if (!cancelOnRecycle) return;

        // Remembers the drawable held before the recycle, so onFinishTemporaryDetach can tell
        // whether the view was rebound to something else.
        detachedDrawable = getDrawable();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!cancelOnRecycle) return;

        Drawable newDrawable = getDrawable();

        if (
                detachedDrawable != null &&
                detachedDrawable != newDrawable &&
                detachedDrawable instanceof FactoryDrawable
        ) {
            FactoryDrawable prev = (FactoryDrawable) detachedDrawable;
            if (newDrawable != null &&
                newDrawable instanceof FactoryDrawable) {
                // Equal keys mean the view was rebound to the same image, so its in-flight request
                // is still wanted. A null previous key falls through to cancelling.
                String prevKey = BitmapCache.getKey(prev);
                String nextKey = BitmapCache.getKey((FactoryDrawable) newDrawable);
                if (prevKey != null && prevKey.equals(nextKey)) {
                    // 이전과 새로운 드로어블이 동일한 이미지일 경우엔 취소하지 않음.
                    detachedDrawable = null;
                    return;
                }
            }
            // 별도의 드로어블이면 취소함.
            BitmapCache bc = prev.getCacheContext();
            if (bc != null) {
                bc.cancelRequest(prev);
            }
            detachedDrawable = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!cancelOnRecycle) return;

        Context context = getContext();
        boolean isFinishing = false;
        // A context that is not an Activity counts as not finishing, so its requests are
        // cancelled.
        if (context != null && context instanceof Activity) {
            isFinishing = ((Activity)context).isFinishing();
        }
        // 액티비티가 종료되는 중이 아닐 때만 요청을 취소함.
        if (isFinishing) {
        	return;
        }

        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof FactoryDrawable) {
            FactoryDrawable fd = (FactoryDrawable) drawable;
            BitmapCache bc = fd.getCacheContext();
            if (bc != null) {
                bc.cancelRequest(fd);
            }
        }
    }

}
