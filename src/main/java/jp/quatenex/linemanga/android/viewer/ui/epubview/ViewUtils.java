/*
 * Static lookups over the children a RecyclerView currently has attached. They find the child that
 * spans the parent's horizontal or vertical midpoint, a zoomed ItemViewer, the first or last
 * child, or an EndGuideMark child. Each search walks getChildAt in child order and returns the
 * first match. The position variants turn the found view into an index with
 * getChildAdapterPosition. The centering tests compare on-screen coordinates, so the parent and
 * the child are measured in the same frame.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideMark;

public class ViewUtils {
    /**
     * RecyclerViewの中で横に中心にある子ビューを返す
     */
    public static View findHorizontalCenterView(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                // The first child in order whose span includes the midpoint is returned; with no
                // children, or none spanning it, the result is null.
                if (isHorizontallyCentered(recyclerView, view)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * RecyclerViewの中で横に中心にある子ビューの位置を返す
     *
     * @return 子孫が0個の場合はchildCountを返す
     */
    public static int getHorizontalCenterPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                if (isHorizontallyCentered(recyclerView, view)) {
                    return recyclerView.getChildAdapterPosition(view);
                }
            }
        }
        // Reached both when there are no children (0) and when no child spans the midpoint, so
        // with three attached children and none centered the result is 3, a count rather than an
        // adapter position.
        return childCount;
    }

    /**
     * RecyclerViewの中でズームしてるビューを返す
     */
    public static View findZoomedItemView(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                // Only ItemViewer children are considered, and a null zoom image view counts as
                // not zoomed.
                if (view instanceof ItemViewer) {
                    ItemViewer itemViewer = (ItemViewer) view;
                    if (itemViewer.getZoomImageView() != null && itemViewer.getZoomImageView().isZoomed())
                        return view;
                }
            }
        }
        return null;
    }

    /**
     * RecyclerViewの中で縦に中心にある子ビューを返す
     */
    public static View findVerticalCenterView(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        // A lone child is returned without the geometry check, even if it does not cover the
        // vertical midpoint.
        if (childCount == 1) {
            return recyclerView.getChildAt(0);
        }

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                if (isVerticallyCentered(recyclerView, view)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * RecyclerViewの最初の子ビューを返す
     */
    public static View getFirstChild(RecyclerView recyclerView) {

        if (recyclerView.getChildCount() > 0) {
            return recyclerView.getChildAt(0);
        }
        return null;
    }

    /**
     * RecyclerViewの最後の子ビューを返す
     */
    public static View getLastChild(RecyclerView recyclerView) {

        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            return recyclerView.getChildAt(childCount - 1);
        }
        return null;
    }

    /**
     * RecyclerViewの中で縦に中心にある子ビューの位置を返す
     *
     * @return 子孫が0個の場合はchildCountを返す
     */
    public static int getVerticalCenterPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                if (isVerticallyCentered(recyclerView, view)) {
                    return recyclerView.getChildAdapterPosition(view);
                }
            }
        }
        // As in the horizontal variant, a miss returns the child count, e.g. 2 when neither of two
        // attached children covers the midpoint.
        return childCount;
    }

    public static int getFirstChildPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            // Adapter position of the first attached child, which is not 0 once the list has
            // scrolled; with nothing attached the count 0 is returned.
            return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        }
        return childCount;
    }

    public static int getLastChildPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(childCount - 1));
        }
        return childCount;
    }

    public static boolean isHorizontallyCentered(RecyclerView recyclerView, View view) {
        int childCount = recyclerView.getChildCount();
        int[] parentXy = new int[2];
        int[] childXy = new int[2];

        recyclerView.getLocationOnScreen(parentXy);
        // Midpoint in screen pixels: a parent at x=0 that is 1080 wide gives 540, and a child at
        // x=500 that is 1080 wide spans 500..1580, so it counts as centered.
        int parentCenterX = parentXy[0] + (recyclerView.getWidth() / 2);

        // With no attached children the view is never measured and the result is false.
        if (childCount > 0) {
            view.getLocationOnScreen(childXy);
            // Both ends are inclusive, so two children meeting exactly at the midpoint both pass,
            // and the search methods take the earlier one in child order.
            if (childXy[0] <= parentCenterX && childXy[0] + view.getWidth() >= parentCenterX)
                return true;
        }
        return false;
    }

    public static boolean isVerticallyCentered(RecyclerView recyclerView, View view) {
        int childCount = recyclerView.getChildCount();
        int[] parentXy = new int[2];
        int[] childXy = new int[2];

        recyclerView.getLocationOnScreen(parentXy);
        // Same test on the Y axis: a parent at y=100 that is 1600 high has its midpoint at 900.
        int parentCenterY = parentXy[1] + (recyclerView.getHeight() / 2);

        if (childCount > 0) {
            view.getLocationOnScreen(childXy);
            if (childXy[1] <= parentCenterY && childXy[1] + view.getHeight() >= parentCenterY)
                return true;
        }
        return false;
    }

    public static boolean hasMultipleChildren(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 1) {
            return true;
        }
        return false;
    }

    public static void resetItemViewers(RecyclerView epub_viewer){

        int childCount = epub_viewer.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = epub_viewer.getChildAt(i);
                // Every attached ItemViewer has its zoom reset, and other children are skipped.
                if(view instanceof ItemViewer){
                    ((ItemViewer) view).zoomImageView.resetZoom();
                }
            }
        }
    }

    public static boolean containsEndGuideMark(RecyclerView view) {
        int childCount = view.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = view.getChildAt(i);
                // Only direct children are checked, by the EndGuideMark interface rather than by a
                // concrete class.
                if (childAt instanceof EndGuideMark) {
                    return true;
                }
            }
        }
        return false;
    }
}
