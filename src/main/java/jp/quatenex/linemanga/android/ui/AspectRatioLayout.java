/*
 * A FrameLayout that sizes one dimension from the other using a stored ratio. The ratio is read
 * from XML at construction or set later in code. Each measure pass rewrites the dependent measure
 * spec to EXACTLY before the normal FrameLayout measurement runs. A positive ratio derives height
 * from width, a negative one derives width from height, and zero leaves both specs untouched.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioLayout extends FrameLayout {

    private float aspectRatio = 0;

    public AspectRatioLayout(Context context) {
        super(context);
        readAttributes(null);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(final AttributeSet attrs) {
        if (attrs != null) {
            // The attribute is looked up by namespace URI and name as a raw string, and
            // Float.valueOf throws NumberFormatException if the text is not numeric.
            String attr = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/lib/jp.quatenex.linemanga.android", "aspectRatio");
            if (attr != null) {
                setAspectRatio(Float.valueOf(attr));
            }
        }
    }

    /**
     * 縦横比を設定する
     * <p/>
     * 横幅に対する縦の割合を指定します。
     * <ul>
     * <li>aspectRatio > 0 --- widthは親依存, height = width * aspectRatio</li>
     * <li>aspectRatio < 0 --- heightは親依存, width = height * -aspectRatio</li>
     * <li>aspectRatio = 0 --- width or height の一方を必ず親依存にしてください</li>
     * </ul>
     *
     */
    public void setAspectRatio(float ratio) {
        // An unchanged ratio returns early so no needless layout pass is requested.
        if (aspectRatio == ratio) {
            return;
        }
        aspectRatio = ratio;
        requestLayout();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            // width依存の場合
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The cast truncates: a width of 300 with ratio 1.5 gives a height of 450, and 301 ×
            // 1.5 = 451.5 gives 451.
            int height = (int) (width * aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // The computed size is also written into the layout params, so later passes see a
            // fixed height.
            getLayoutParams().height = height;
        } else if (aspectRatio < 0) {
            // height依存の場合
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The negated ratio makes the factor positive: a height of 200 with ratio -0.5 gives a
            // width of 100.
            int width = (int) (height * (-aspectRatio));
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
