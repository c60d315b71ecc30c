/*
 * A Picasso transformation that scales a bitmap to fit a target box while keeping its aspect
 * ratio, then clips it to the shape of a mask drawable. transform draws the mask onto a new ARGB
 * bitmap and paints the source over it with SRC_IN, so the image survives only where the mask has
 * alpha. key combines the class name, the mask and the size, so Picasso caches each variant
 * separately.
 */
package jp.quatenex.linemanga.android.ui.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

import jp.linebd.lbdmanga.R;

public class ImageMaskTransformation implements Transformation {

    private Context context;
    /**
     * Fixed in the constructor to a single mask drawable, and nothing here changes it.
     */
    private int maskResId;
    private int targetWidth;
    private int targetHeight;

    public ImageMaskTransformation(Context context, int targetWidth, int targetHeight) {
        this.context = context;
        this.maskResId = R.drawable.home_store_thumb_mask1;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public final Bitmap transform(Bitmap source) {
        int maskResId = this.maskResId;
        int targetWidth = this.targetWidth;
        int targetHeight = this.targetHeight;
        int resultWidth = source.getWidth();
        int resultHeight = source.getHeight();
        int drawableWidth, drawableHeight;

        // A zero target width or height turns scaling off, and the source size is kept.
        if (targetWidth == 0 || targetHeight == 0) {
            drawableWidth = resultWidth;
            drawableHeight = resultHeight;
        } else {
            float scale1 = (float) targetWidth / resultWidth;
            float scale2 = (float) targetHeight / resultHeight;
            // Taking the smaller ratio makes the result fit inside the box on both axes. Example:
            // a 200x400 source in a 100x100 box gives ratios 0.5 and 0.25; 0.25 is chosen, so the
            // result is 50x100.
            if (scale1 < scale2) {
                drawableWidth = (int) (resultWidth * scale1);
                drawableHeight = (int) (resultHeight * scale1);
            } else {
                drawableWidth = (int) (resultWidth * scale2);
                drawableHeight = (int) (resultHeight * scale2);
            }
        }

        Bitmap result = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Drawable mask = context.getResources().getDrawable(maskResId);
        Rect bounds = new Rect(0, 0, drawableWidth, drawableHeight);
        mask.setBounds(bounds);
        // The mask must be drawn first, because SRC_IN keeps source pixels only where the canvas
        // already has alpha.
        mask.draw(canvas);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect scales the whole source into bounds, and the filter flag smooths the
        // scaled pixels.
        canvas.drawBitmap(source, null, bounds, paint);

        // result is always a newly created bitmap, so the source is always recycled here, as
        // Picasso requires when a transformation returns a different bitmap.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public final String key() {
        // The key changes whenever the mask or the target size changes, so cached results for
        // different sizes are never mixed up.
        return getClass().getSimpleName() + "(" + maskResId + "," + targetWidth + "," + targetHeight + ")";
    }
}
