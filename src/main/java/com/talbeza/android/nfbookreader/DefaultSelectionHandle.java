package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Default implementation of SelectionHandle.
 */
public class DefaultSelectionHandle implements SelectionHandle {
    public static enum Type {
        START,
        END,
    }

    /** PageView instance (used to get PageProgressionDirection) */
    private final PageViewNovel pageView;

    /** The Type of this handle */
    private final Type handleType;

    /** Drawable used to draw this handle */
    private final Drawable handleDrawable;

    /** Drawable used to draw line on selection range size */
    private final Drawable lineDrawable;

    /**
     * Throws NullPointerException on a null handleType; pageView must also be non-null because its
     * context is read right away. Both drawables are looked up by name in the app's own package.
     */
    public DefaultSelectionHandle(PageViewNovel pageView, Type handleType) {
        super();

        if (handleType == null) {
            throw new NullPointerException();
        }

        this.pageView = pageView;
        this.handleType = handleType;

        Context context = pageView.getContext();
        Resources resources = context.getResources();
        String pkgName = context.getPackageName();

        // Get the resource IDs for the drawable resources corresponds to the specified handleType.
        String handleDrawableName;
        switch (handleType) {
            case START:
                handleDrawableName = "nfbr_select_handle_start";
                break;
            case END:
                handleDrawableName = "nfbr_select_handle_end";
                break;
            default:
                throw new AssertionError();
        }
        // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) throws
        // NotFoundException, so loadDrawable turns a missing resource into a null field.
        int handleDrawableId = resources.getIdentifier(handleDrawableName, "drawable", pkgName);
        this.handleDrawable = loadDrawable(resources, handleDrawableId);

        int lineDrawableId = resources.getIdentifier("nfbr_select_handle_line", "drawable", pkgName);
        this.lineDrawable = loadDrawable(resources, lineDrawableId);
    }

    /**
     * Returns null instead of throwing, so a missing drawable only disables the part of the handle
     * that uses it.
     */
    private static Drawable loadDrawable(Resources resources, int drawableId) {
        // If the specified drawable resource is not found, set the corresponding field to null.
        Drawable drawable;
        try {
            drawable = resources.getDrawable(drawableId);
        } catch (Resources.NotFoundException e) {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Returns the rectangle specifies the bounds of handleDrawable.
     *
     * Note: This method doesn't rely on the location/size of the handleDrawable itself.
     * Instead, this method obtains the size of handleDrawable from its intrinsic size.
     */
    private Rect getHandleRect(SelectionHandleParameters params) {
        RectF textRectF = params.bounds;
        // Only the intrinsic size is used here; the rectangle starts at the origin and is then
        // moved next to the text bounds.
        Rect handleBounds = new Rect(0, 0, handleDrawable.getIntrinsicWidth(), handleDrawable.getIntrinsicHeight());

        PageProgressionDirection pageProgDir = pageView.getPageProgressionDirection();
        SelectionHandleParameters.TextDirection textDir = params.textDirection;

        if (pageProgDir == PageProgressionDirection.LEFT_TO_RIGHT ||
                (pageProgDir == PageProgressionDirection.RIGHT_TO_LEFT && textDir == SelectionHandleParameters.TextDirection.LEFT_TO_RIGHT)) {
            // Horizontal text. Put the START handle above the top-left corner and the END handle below the bottom-right corner.

            switch (handleType) {
                case START:
                    handleBounds.offsetTo(Math.round(textRectF.left), Math.round(textRectF.top));
                    // START sits fully above the top edge, centered on the left edge. With a 40x60
                    // handle and text at left=100, top=200, the bounds are (80,140)-(120,200).
                    handleBounds.offset(- (handleBounds.width() / 2), -handleBounds.height());
                    break;
                case END:
                    handleBounds.offsetTo(Math.round(textRectF.right), Math.round(textRectF.bottom));
                    // END hangs fully below the bottom edge, centered on the right edge.
                    handleBounds.offset(- (handleBounds.width() / 2), 0);
                    break;
                default:
                    throw new AssertionError();
            }
        } else if (pageProgDir == PageProgressionDirection.TOP_TO_BOTTOM ||
                (pageProgDir == PageProgressionDirection.RIGHT_TO_LEFT && textDir == SelectionHandleParameters.TextDirection.TOP_TO_BOTTOM)) {
            // Vertical text. Put the START handle right of the top-right corner and the END handle left of the bottom-left corner.

            switch (handleType) {
                case START:
                    handleBounds.offsetTo(Math.round(textRectF.right), Math.round(textRectF.top));
                    // START lies to the right of the text, vertically centered on the top edge.
                    handleBounds.offset(0, - (handleBounds.height() / 2));
                    break;
                case END:
                    handleBounds.offsetTo(Math.round(textRectF.left), Math.round(textRectF.bottom));
                    // END lies to the left of the text, vertically centered on the bottom edge.
                    handleBounds.offset(-handleBounds.width(), - (handleBounds.height() / 2));
                    break;
                default:
                    throw new AssertionError();
            }
        } else {
            // Any other combination, such as RIGHT_TO_LEFT with a text direction that is neither
            // value, fails hard here and again in draw().
            throw new AssertionError();
        }

        return handleBounds;
    }

    @Override
    public final boolean hitTest(PointF absolutePoint, SelectionHandleParameters params) {
        // Without a handle drawable the handle is never hit, even if its line is still drawn.
        if (handleDrawable == null) {
            return false;
        }

        Rect handleBounds = getHandleRect(params);

        // The casts truncate toward zero, and Rect.contains excludes the right and bottom edges.
        return handleBounds.contains((int)absolutePoint.x, (int)absolutePoint.y);
    }

    @Override
    public final void draw(Canvas canvas, SelectionHandleParameters params) {
        if (lineDrawable != null) {
            RectF textRectF = params.bounds;
            Rect lineBounds = new Rect(Math.round(textRectF.left), Math.round(textRectF.top),
                    Math.round(textRectF.right), Math.round(textRectF.bottom));

            // Slightly widen the line.
            float density = pageView.getContext().getResources().getDisplayMetrics().density;
            PageProgressionDirection pageProgDir = pageView.getPageProgressionDirection();
            SelectionHandleParameters.TextDirection textDir = params.textDirection;

            if (pageProgDir == PageProgressionDirection.LEFT_TO_RIGHT ||
                    (pageProgDir == PageProgressionDirection.RIGHT_TO_LEFT && textDir == SelectionHandleParameters.TextDirection.LEFT_TO_RIGHT)) {
                // Horizontal text.
                switch (handleType) {
                    case START:
                        // The line is collapsed to the text's leading or trailing edge, leaving
                        // zero width before it is widened.
                        lineBounds.right = lineBounds.left;
                        break;
                    case END:
                        lineBounds.left = lineBounds.right;
                        break;
                    default:
                        break;
                }

                // The cast truncates, so a density of 1.5 gives 1 pixel on each side and a density
                // of 0.75 gives no widening at all.
                int horizontalInset = (int)density;
                lineBounds.inset(-horizontalInset, 0);

                // Lengthen the line by an eighth of the handle's height at each end.
                if (handleDrawable != null) {
                    // Integer division, so a 60-pixel handle gives -7, and the line grows by 7
                    // pixels at the top and at the bottom.
                    int verticalInset = - (handleDrawable.getIntrinsicHeight() / 8);
                    lineBounds.inset(0, verticalInset);
                }
            } else if (pageProgDir == PageProgressionDirection.TOP_TO_BOTTOM ||
                    (pageProgDir == PageProgressionDirection.RIGHT_TO_LEFT && textDir == SelectionHandleParameters.TextDirection.TOP_TO_BOTTOM)) {
                // Vertical text.
                switch (handleType) {
                    case START:
                        lineBounds.bottom = lineBounds.top;
                        break;
                    case END:
                        lineBounds.top = lineBounds.bottom;
                        break;
                    default:
                        break;
                }

                int verticalInset = - (int)density;
                lineBounds.inset(0, verticalInset);

                // Lengthen the line by an eighth of the handle's width at each end.
                if (handleDrawable != null) {
                    int horizontalInset = - (handleDrawable.getIntrinsicWidth() / 8);
                    lineBounds.inset(horizontalInset, 0);
                }
            } else {
                throw new AssertionError();
            }

            lineDrawable.setBounds(lineBounds);
            lineDrawable.draw(canvas);
        }

        // The handle is drawn after the line so that it covers the line where they overlap.
        if (handleDrawable != null) {
            Rect handleBounds = getHandleRect(params);
            handleDrawable.setBounds(handleBounds);
            handleDrawable.draw(canvas);
        }
    }
}
