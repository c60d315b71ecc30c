/*
 * Text view that takes a state-dependent shadow colour from layout attributes and re-applies the
 * shadow whenever the view's drawable state changes. readAttributes stores the colour list,
 * offsets and radius, then applyShadowColor resolves the colour for the current state and pushes
 * it through the base shadow layer; drawableStateChanged repeats that resolution on each state
 * change.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import jp.quatenex.linemanga.android.R;

public class LineMangaTextView extends CustomFontTextView {
    /**
     * Colour list read from the layout. It is null when the attribute is absent, when the view is
     * built with the context-only constructor, or after setShadowLayer is called directly, and
     * then no state tracking happens.
     */
    private ColorStateList shadowColors;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
    /**
     * Last colour applied. It starts at 0, so a state that resolves to 0 before any other colour
     * causes no shadow update.
     */
    private int shadowColor;

    public LineMangaTextView(Context context) {
        super(context);
    }

    public LineMangaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public LineMangaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The loop visits only attributes present in the layout, so offsets and radius that are
        // left out stay at 0.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineMangaTextView, defStyle, 0);

        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0: // shadow color
                    this.shadowColors = typedArray.getColorStateList(attr);
                    break;
                case 1: // shadow dx
                    this.shadowDx = typedArray.getFloat(attr, 0);
                    break;
                case 2: // shadow dy
                    this.shadowDy = typedArray.getFloat(attr, 0);
                    break;

                case 3: // shadow radius
                    this.shadowRadius = typedArray.getFloat(attr, 0);
                    break;
            }
        }
        typedArray.recycle();

        applyShadowColor();
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        super.setShadowLayer(radius, dx, dy, color);
        // Clearing the list stops drawableStateChanged from overwriting the caller's explicit
        // shadow.
        this.shadowColors = null;  // This property is ignored.
    }

    /**
     * Override for shadow color
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyShadowColor();
    }

    /**
     * Applies the shadow color for the current drawable state.
     */
    private void applyShadowColor() {
        if (this.shadowColors != null) {
            ColorStateList colors = this.shadowColors;
            int newColor = colors.getColorForState(getDrawableState(), 0);

            boolean needsInvalidate = false;

            // The shadow is re-applied only when the colour changes. For example, if pressed and
            // normal resolve to the same colour, nothing is invalidated.
            if (newColor != this.shadowColor) {
                this.shadowColor = newColor;
                needsInvalidate = true;
            }

            if (needsInvalidate) {
                super.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
                invalidate();
            }
        }
    }

}
