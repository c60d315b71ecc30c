/*
 * FrameLayout that inflates indies_tab_view into itself when constructed and writes a DebugLog
 * trace on creation, drawing and invalidation, with no other behavior of its own.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class IndiesTabView extends FrameLayout {

	public IndiesTabView(Context context) {
		super(context, null);
		this.initView();
	}

	public IndiesTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	private void initView() {
		DebugLog.trace();
		// Passing this as the root attaches the inflated views as its children.
		inflate(getContext(), R.layout.indies_tab_view, this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DebugLog.trace();
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		DebugLog.trace();
		super.invalidate();
	}

}
