/*
 * ViewUtils.containsEndGuideMark tests RecyclerView children with instanceof EndGuideMark, and
 * LineMangaBookViewerHelper.createEndView casts the R.id.main view to this type. The constructors
 * only forward to the matching LinearLayout constructors.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear Layoutであること以外別の処理をしていない。
 * End guide ViewであるかをDetectするためEndGuideMarkを実装する
 */
public class EndGuideRelativeLayout extends LinearLayout implements EndGuideMark{

    public EndGuideRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EndGuideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndGuideRelativeLayout(Context context) {
        super(context);
    }
}
