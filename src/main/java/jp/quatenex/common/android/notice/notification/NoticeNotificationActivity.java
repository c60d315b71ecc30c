package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The popup screen of notices: shows the queued notices one after another (the work is
 * NoticeNotificationActivityImpl's) and closes after the last.
 */
public class NoticeNotificationActivity extends Activity {

	private NoticeNotificationActivityImpl impl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		impl = new NoticeNotificationActivityImpl(this);
		impl.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		impl.onResume();
	}

	@Override
	protected void onPause() {
		impl.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		impl.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return impl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
