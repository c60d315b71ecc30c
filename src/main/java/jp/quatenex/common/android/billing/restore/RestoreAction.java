package jp.quatenex.common.android.billing.restore;

import android.content.Context;

import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;

/**
 * A store's way to restore its purchases: onStartRestore does the work and tells the listener,
 * onPostRestore cleans up.
 */
public abstract class RestoreAction {

	protected Context context;
	protected RestoreRequest restoreRequest;
	protected RestoreListener listener;

	public void start(Context context, RestoreRequest request, RestoreListener listener) {
		this.context = context;
		this.restoreRequest = request;
		this.listener = listener;
		onStartRestore();
		onPostRestore();
	}

	public abstract void onStartRestore();

	public abstract void onPostRestore();
}
