/*
 * Works out the item gaps for a RecyclerView grid with a fixed column count. Each item gets left
 * and right offsets from its column index, so the gaps between columns are all equal. A fixed top
 * gap separates each row from the one above.
 */
package jp.quatenex.linemanga.android.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int topSpacing;
    private int sideSpacing;
    private int spanCount;
    public GridSpacingItemDecoration(int spanCount, int topSpacing, int sideSpacing) {
        this.spanCount = spanCount;
        this.topSpacing = topSpacing;
        this.sideSpacing = sideSpacing;
    }

    // Spreads the side spacing evenly over the columns; rows after the first get top spacing.
    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // With 3 columns and sideSpacing 30, the left/right offsets are 0/20, 10/10 and 20/0.
        // Neighbouring items add up to a 30 gap, and the outer edges get none.
        outRect.left = sideSpacing * column / spanCount;
        outRect.right = sideSpacing - (column + 1) * sideSpacing / spanCount;
        if (position >= spanCount) {
            outRect.top = topSpacing;
        }
    }
}
