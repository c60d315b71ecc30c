/*
 * Sizes a page image for the viewer mode and then drives its drawing through an image matrix.
 * Measuring follows the viewer type: vertical mode fits the view to the drawable's aspect ratio at
 * the given width, and the horizontal modes take the screen width and the given height. After
 * applyTransform or applyTransformWithOffsetY, the view keeps the fixed size passed in and draws
 * through a scaled and shifted matrix. The two animate methods then scale that matrix in steps,
 * using the scales and offsets stored by the last transform, so a transform must come first.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * アスペクト比を維持するイメージビュー
 */
public class AspectRatioImageView extends AppCompatImageView {

    // ビューの幅
    protected int viewWidth;
    // ビューの高さ
    protected int viewHeight;

    // ビューアタイプ
    protected ViewerType viewerType;
    /**
     * Set once a transform is applied. From then on every measure pass uses fixedWidth and
     * fixedHeight.
     */
    protected boolean matrixReady;

    protected Context context;

    protected int fixedWidth;
    protected int fixedHeight;

    /**
     * Width in pixels the image was scaled to by the last transform; the animations start from it.
     */
    private float startScale;
    private float offsetX;
    private float offsetY;
    private float endScale;
    private Matrix imageMatrix;

    /**
     * Last animated value, so each frame applies only the ratio since the previous frame.
     */
    private float previousScale;
    private float previousEndScale;

    public void setViewerType(ViewerType viewerType) {
        this.viewerType = viewerType;
    }

    public ViewerType getViewerType() {
        return viewerType;
    }

    public AspectRatioImageView(Context context) {
        super(context);
        this.context = context;
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readViewerType(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readViewerType(context, attrs);
    }

    /**
     * レイアウト属性からビューアタイプを読み込む
     */
    private void readViewerType(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 0, 0);
        // Attribute index 0 holds the type; a missing value becomes -1.
        int index = a.hasValue(0) ? a.getInt(0, 0) : -1;
        switch (index) {
            case 1:
                viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
                break;
            case 2:
                viewerType = ViewerType.HORIZONTAL_DOUBLE_PAGER;
                break;
            case 3:
                viewerType = ViewerType.VERTICAL_FREE;
                break;
            // Value 0 leaves the type as it was, null unless set earlier, so the view measures
            // like a plain image view.
            case 0:
                break;
            // Any other value, including a missing attribute, falls back to vertical scrolling.
            default:
                viewerType = ViewerType.VERTICAL_FREE;
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no type, the default measurement runs first, but a fixed size from a transform
        // still replaces it below.
        if (viewerType == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.matrixReady) {
            this.viewWidth = this.fixedWidth;
            this.viewHeight = this.fixedHeight;
            setMeasuredDimension(this.fixedWidth, this.fixedHeight);
            return;
        }
        if (viewerType == null) return;

        switch (viewerType) {
            case VERTICAL_FREE:
                if (getDrawable() == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                int width = MeasureSpec.getSize(widthMeasureSpec);

                this.viewWidth = width;
                // Multiplying before dividing keeps integer precision: width 1080 with an 800×1200
                // drawable gives 1080 × 1200 / 800 = 1620.
                this.viewHeight = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();

                setMeasuredDimension(this.viewWidth, this.viewHeight);
                break;

            case HORIZONTAL_SINGLE_PAGER:
            case HORIZONTAL_DOUBLE_PAGER:
                this.viewWidth = Utils.getScreenWidth(context);
                this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(this.viewWidth, this.viewHeight);
                break;
        }
    }

    /**
     * Resets to a fresh matrix and scales the image so its width becomes startScale pixels, then
     * shifts it by the offsets. For example, a 1000-pixel-wide drawable with startScale 500 scales
     * by 0.5. The scales and offsets are kept for the animations.
     */
    public final void applyTransform(int fixedWidth, int fixedHeight, int startScale, int endScale, float offsetX, float offsetY) {
        this.imageMatrix = new Matrix();
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        // With no drawable, the matrix is reset but the view is not marked ready and no values are
        // stored.
        if (getDrawable() == null) return;

        // Scale image to the start width
        imageMatrix.postScale((float) startScale / getDrawable().getIntrinsicWidth(), (float) startScale / getDrawable().getIntrinsicWidth(), 0, 0);

        // Flag ready
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        this.matrixReady = true;

        imageMatrix.postTranslate(offsetX, offsetY);
        setImageMatrix(imageMatrix);
        this.startScale = startScale;
        this.endScale = endScale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        invalidate();
    }

    /**
     * Like applyTransform, but the image is scaled to fill fixedWidth and shifted only vertically.
     * startScale is stored for the animations but not used for drawing here.
     */
    public final void applyTransformWithOffsetY(int fixedWidth, int fixedHeight, int startScale, int endScale, float offsetY) {
        this.imageMatrix = new Matrix();
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        if (getDrawable() == null) return;

        // Scale image to fixed width
        imageMatrix.postScale((float) fixedWidth / getDrawable().getIntrinsicWidth(), (float) fixedWidth / getDrawable().getIntrinsicWidth(), 0, 0);

        // Flag ready
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        this.matrixReady = true;

        imageMatrix.postTranslate(0, offsetY);
        setImageMatrix(imageMatrix);
        this.startScale = startScale;
        this.endScale = endScale;
        this.offsetX = 0;
        this.offsetY = offsetY;
        invalidate();
    }

    /**
     * Animates over 500 ms from the stored start width to endScale. Each frame multiplies the
     * matrix by scale / previousScale, so after the last frame the total scale is endScale /
     * startScale.
     */
    public final void animateScale(final int endScale, final Animator.AnimatorListener listener) {
        previousScale = this.startScale;

        ValueAnimator animator = ValueAnimator.ofFloat((float) this.startScale, (float) endScale);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                float scale_ratio = 1;
                // Pivot is the offset stretched by fixedWidth / (fixedWidth − startScale):
                // fixedWidth 1000, startScale 800 and offsetX 100 give a pivot x of 500.
                float offsetXRatio = offsetX * (fixedWidth / (fixedWidth - AspectRatioImageView.this.startScale));
                float offsetYRatio = offsetY * (fixedWidth / (fixedWidth - AspectRatioImageView.this.startScale));
                imageMatrix.postScale(scale_ratio * (scale / previousScale), scale_ratio * (scale / previousScale),
                        offsetXRatio, offsetYRatio);
                setImageMatrix(imageMatrix);
                previousScale = scale;
            }
        });
        animator.setDuration(500);
        animator.addListener(listener);
        animator.start();
    }

    /**
     * Animates after a 150 ms delay from the stored end width to widthTo2, using the same
     * per-frame ratio method as animateScale.
     */
    public final void animateZoomToPoint(final int widthTo2, final int widthTo, final int pointXFrom, final int pointYFrom, final Animator.AnimatorListener listener) {
        previousEndScale = endScale;

        ValueAnimator animator = ValueAnimator.ofFloat((float) this.endScale, (float) widthTo2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                // Pivot x is pointXFrom × startScale / (startScale − widthTo): 100 × 800 / 200 =
                // 400. Pivot y gets the same stretch plus a term from the stored vertical offset.
                imageMatrix.postScale(scale / previousEndScale, scale / previousEndScale,
                        pointXFrom * startScale / (startScale - widthTo),
                        pointYFrom * startScale / (startScale - widthTo)
                                + (-offsetY / (endScale - widthTo2) * widthTo2));
                setImageMatrix(imageMatrix);
                previousEndScale = scale;
            }
        });

        animator.setDuration(500);
        animator.addListener(listener);
        animator.setStartDelay(150);
        animator.start();
    }
}
