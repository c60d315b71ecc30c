/*
 * Shows one drawable through an image matrix: resetZoom fits and centres it whenever the drawable
 * or the view size changes, a pinch scales it between the fit and three times the fit, and a drag
 * pans it while zoomed. Every scale or pan is followed by clampTranslation, so the image never
 * leaves a gap it could cover. During a pan it sets disallowParentIntercept and tells the moving
 * listener whether it keeps the gesture or has reached an edge.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A page image that fits the view and can be zoomed with a pinch and moved while zoomed. The
 * zoom is the image matrix's scale over the fitting scale.
 */
public class ZoomImageView extends AppCompatImageView {
    /**
     * Upper bound of the zoom, measured against the fitting scale; the lower bound is 1, the
     * fitted image.
     */
    private static final float MAX_ZOOM = 3.0f;

    public enum State {
        NONE, DRAG, ZOOM
    }

    /** The image matrix: fitting scale times zoom, and the translation of the image. */
    public final Matrix matrix = new Matrix();
    /** Set while the image itself takes the moves, so the pager does not intercept them. */
    public boolean disallowParentIntercept;

    /**
     * ZOOM once a second finger goes down, NONE on up, cancel or reset; DRAG, the only state in
     * which a move pans, is set only through setState.
     */
    private State state = State.NONE;
    private ViewerType viewerType;
    private ItemViewer itemViewer;
    private View parentView;
    private OnChildMovingListener movingListener;
    /**
     * Scale that fits the whole drawable; it stays 1 until resetZoom can measure both the drawable
     * and the view, and divides the matrix scale in getCurrentZoom.
     */
    private float fitScale = 1.0f;
    /**
     * Pointer position of the previous event; each move pans by the difference from it.
     */
    private float lastX;
    private float lastY;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed for setImageMatrix to place the image; other scale types ignore the
        // matrix.
        setScaleType(ScaleType.MATRIX);
        // The listener does nothing itself; the detector is kept to deliver double taps to the
        // listener given by setOnDoubleTapListener.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom, then applies only the ratio: at zoom 2.5 with a factor of
                // 1.5 the target 3.75 is cut to 3, so the matrix is scaled by 3 / 2.5 = 1.2 about
                // the fingers' focus point.
                float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, getCurrentZoom() * detector.getScaleFactor()));
                float factor = zoom / getCurrentZoom();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampTranslation();
                return true;
            }
        });
    }

    public void setViewerType(ViewerType viewerType) {
        this.viewerType = viewerType;
    }

    public ViewerType getViewerType() {
        return viewerType;
    }

    public void setItemViewer(ItemViewer itemViewer) {
        this.itemViewer = itemViewer;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setOnMovingListener(OnChildMovingListener listener) {
        this.movingListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Fits the whole image in the view, centred. */
    public void resetZoom() {
        Drawable drawable = getDrawable();
        matrix.reset();
        // Without a drawable of positive size or before layout, the matrix stays the identity and
        // fitScale keeps its previous value.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // Example: a 1000x2000 image in a 500x800 view takes min(0.5, 0.4) = 0.4, giving
            // 400x800, shifted right by (500 - 400) / 2 = 50 and not down.
            fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            matrix.setScale(fitScale, fitScale);
            matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fitScale) / 2,
                    (getHeight() - drawable.getIntrinsicHeight() * fitScale) / 2);
        }
        disallowParentIntercept = false;
        state = State.NONE;
        setImageMatrix(matrix);
    }

    private float[] values() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    public float getCurrentZoom() {
        // Reads only the x scale; the matrix is always scaled by the same factor on both axes.
        return values()[Matrix.MSCALE_X] / fitScale;
    }

    public boolean isZoomed() {
        // The small margin keeps float rounding after a pinch back to the fit from counting as
        // zoomed.
        return getCurrentZoom() > 1.01f;
    }

    public float getImageWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth() * values()[Matrix.MSCALE_X];
    }

    public float getImageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight() * values()[Matrix.MSCALE_Y];
    }

    public boolean isAtLeftEdge() {
        // Each edge test allows one pixel of slack for rounding.
        return values()[Matrix.MTRANS_X] >= -1;
    }

    public boolean isAtRightEdge() {
        return values()[Matrix.MTRANS_X] + getImageWidth() <= getWidth() + 1;
    }

    public boolean isAtTopEdge() {
        return values()[Matrix.MTRANS_Y] >= -1;
    }

    public boolean isAtBottomEdge() {
        return values()[Matrix.MTRANS_Y] + getImageHeight() <= getHeight() + 1;
    }

    /** Keeps a larger-than-view image covering the view and a smaller one centred. */
    private void clampTranslation() {
        float[] values = values();
        // clampOffset gives the shift to add, not the new translation.
        float dx = clampOffset(values[Matrix.MTRANS_X], getImageWidth(), getWidth());
        float dy = clampOffset(values[Matrix.MTRANS_Y], getImageHeight(), getHeight());
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float clampOffset(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            // An image no larger than the view is centred: view 500, image 400 at translation 80
            // gets 50 - 80 = -30, ending at 50.
            return (viewSize - imageSize) / 2 - translation;
        }
        // A gap at the left or top is closed by moving the image back to 0.
        if (translation > 0) {
            return -translation;
        }
        // A gap at the right or bottom: image 1000 at -600 in a view of 500 ends at 400, so it
        // moves by 100 to -500.
        return translation + imageSize < viewSize ? viewSize - (translation + imageSize) : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the drag handling, so a pinch is applied first.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            // A second finger ends panning until the gesture is over.
            case MotionEvent.ACTION_POINTER_DOWN:
                state = State.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == State.DRAG && isZoomed()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    clampTranslation();
                    // True only while the image touches none of the four edges.
                    disallowParentIntercept = !(isAtLeftEdge() || isAtRightEdge() || isAtTopEdge() || isAtBottomEdge());
                    if (movingListener != null) {
                        // A zoomed drag keeps the gesture; at an edge it is handed back to the pager.
                        if (disallowParentIntercept) {
                            movingListener.onChildMoveStarted();
                        } else {
                            movingListener.onChildMoveProgress();
                        }
                    }
                }
                // Updated on every move, panned or not, so a later pan starts from the current
                // finger position.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end of every gesture clears the drag state and hands control back to the
                // parent.
                state = State.NONE;
                disallowParentIntercept = false;
                if (movingListener != null) {
                    movingListener.onChildMoveEnded();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
