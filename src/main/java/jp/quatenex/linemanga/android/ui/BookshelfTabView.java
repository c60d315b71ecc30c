/*
 * Inflates its own tab layout and shows a numeric NEW badge, which is hidden at construction by
 * setting the count to zero.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class BookshelfTabView extends FrameLayout {
		
	/**
	 *  NEWバッジ。0以下の場合はNEWバッジを非表示にする。
	 */
	private TextView badgeView;
	
	public BookshelfTabView(Context context) {
		super(context, null);
		init();
	}
	
	public BookshelfTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DebugLog.trace();
		inflate(getContext(), R.layout.bookshelf_tab_view, this);
		badgeView = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.bookshelf_new_badge);
		// Starting at zero hides the badge until a positive count arrives.
		setNewBudge(0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		DebugLog.trace();
		super.onDraw(canvas);
	}
	
	public void setNewBudge(int newVal) {
		DebugLog.trace();
		// Returns early if the layout had no badge view.
		if (null == badgeView)
			return;
		// The text is written even for zero or negative values, but the badge is only visible when
		// the count is above zero.
		badgeView.setText(String.valueOf(newVal));
		if (newVal > 0) {
			badgeView.setVisibility(VISIBLE);
		} else {
			badgeView.setVisibility(GONE);
		}
	}
}
