/*
 * ImageView that shows its image only where a mask drawable has coverage. onDraw paints the mask
 * into a view-sized offscreen bitmap, draws the normal image over it through a SRC_IN layer, then
 * copies the bitmap to the screen. The mask is fitted to the image's on-screen rectangle so the
 * two line up. The bitmap is reallocated when the view size changes and released on detach.
 * Without both a mask and an image, drawing is the plain ImageView's.
 */
package jp.quatenex.linemanga.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.linemanga.android.R;

public class ImageMaskedImageView extends ImageView {

	private Context context;
	private Paint maskPaint;
	private int maskResId;
	private Drawable maskDrawable;
	private Rect maskBounds;
	private RectF mappedBounds;
	private boolean maskCacheValid;
	private Bitmap cacheBitmap;
	private int cachedWidth;
	private int cachedHeight;
	
	public ImageMaskedImageView(Context context) {
		super(context);
		this.context = context;
		readAttributes(null);
	}

	public ImageMaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(attrs);
	}

    public ImageMaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		this.context = context;
        readAttributes(attrs);
    }
    
    private void readAttributes(AttributeSet attrs) {
    	if (attrs != null) {
	    	// Only index 0 of the styleable is read, as the mask drawable; any exception is
	    	// swallowed and the array is always recycled.
	    	TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageMaskedImageView, 0, 0);
	    	try {
	    		Drawable drawable = a.getDrawable(0);
	    		if (drawable != null) {
	    			setMaskedImageDrawable(drawable);
	    		}
			} catch (Exception e) {
				// attribute errors are ignored
			} finally {
				a.recycle();
			}
    	}
    	
    	maskPaint = new Paint();
    	// SRC_IN keeps the incoming image pixels only where the mask already drawn underneath has
    	// alpha.
    	maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	
    	maskBounds = new Rect();
    	mappedBounds = new RectF();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Clearing the valid flag along with the bitmap makes the next draw build a new one.
    	if (cacheBitmap != null) {
    		cacheBitmap.recycle();
    		cacheBitmap = null;
    		maskCacheValid = false;
    	}
    }
    
    /**
     * An id of 0 removes the mask; repeating the current id does nothing, so the drawable is not
     * reloaded.
     */
    public void setMaskedImageResource(int resId) {
		if (maskResId != resId) {
			maskResId = resId;
			if (maskResId == 0) {
				maskDrawable = null;
			} else {
				maskDrawable = this.getResources().getDrawable(maskResId);
			}
			invalidate();
		}
    }
    public void setMaskedImageDrawable(Drawable drawable) {
		if (maskDrawable != drawable) {
			// Resetting the id means a later setMaskedImageResource with the earlier id loads it
			// again instead of being skipped.
			maskResId = 0;
			maskDrawable = drawable;
			invalidate();
		}
    }
    
    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
		if (maskDrawable != null && getDrawable() != null) {
			Matrix matrix = getImageMatrix();
			if (matrix != null) {
				// The image's bounds are mapped through the image matrix to where the image
				// actually appears, truncated to whole pixels, and the mask is stretched to that
				// rectangle. For example, a 100x100 image scaled 2x and moved by 10 gives mask
				// bounds 10,10 to 210,210.
				Rect srcBounds = getDrawable().getBounds();
				mappedBounds.left = srcBounds.left;
				mappedBounds.top = srcBounds.top;
				mappedBounds.right = srcBounds.right;
				mappedBounds.bottom = srcBounds.bottom;
				matrix.mapRect(mappedBounds);
				maskBounds.left = (int)mappedBounds.left;
				maskBounds.top = (int)mappedBounds.top;
				maskBounds.right = (int)mappedBounds.right;
				maskBounds.bottom = (int)mappedBounds.bottom;
				maskDrawable.setBounds(maskBounds);
			} else {
				maskDrawable.setBounds(getDrawable().getBounds());
			}
			int w = this.getWidth();
			int h = this.getHeight();
			if (!maskCacheValid || w != cachedWidth || h != cachedHeight) {
				if (w != cachedWidth || h != cachedHeight) {
					if (cacheBitmap != null) {
						cacheBitmap.recycle();
					}
				    cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				    cachedWidth = w;
				    cachedHeight = h;
				} else {
					if (cacheBitmap != null) {
						cacheBitmap.eraseColor(0);
					}
					cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				}
				maskCacheValid = true;
			}
			Canvas cacheBitmapCanvas = new Canvas(cacheBitmap);
			maskDrawable.draw(cacheBitmapCanvas);
			// When the layer is restored it is composited with maskPaint, so SRC_IN applies to
			// everything the image draws inside it.
			int maskSaveLayerCount = cacheBitmapCanvas.saveLayer(null, maskPaint, 0);
			super.onDraw(cacheBitmapCanvas); // image is kept only where the mask is drawn (SRC_IN)
			cacheBitmapCanvas.restoreToCount(maskSaveLayerCount);
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		} else {
			super.onDraw(canvas);
		}
	}
	@Override
	public void invalidate() {
		super.invalidate();
		// Every invalidate, including those from the mask setters, marks the cached bitmap for
		// rebuilding.
		maskCacheValid = false;
	}
    @Override
    public void invalidateDrawable(Drawable drawable) {
		// Mask invalidations go through invalidate so the cache flag is cleared as well;
		// verifyDrawable accepts the mask for the same reason.
		if (drawable == maskDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
    }
    @Override
    protected boolean verifyDrawable(Drawable drawable) {
    	return (drawable == maskDrawable) || super.verifyDrawable(drawable);
    }

}
