/*
 * Runs as a queued BillingHandler: it finds the restore action of the request's store plugin,
 * releases itself from BillingManager, then starts the restore or reports the error to the
 * listener itself.
 */
package jp.quatenex.common.android.billing.handler;

import android.content.Context;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.control.BillingManagerPlugin;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;

/**
 * Restores the purchases of the request's store through its plugin's restore action; a store
 * without one answers a step-1 error.
 */
public class RestoreHandler implements BillingHandler {

	private final Context context;
	private final RestoreListener listener;
	private final RestoreRequest request;

	public RestoreHandler(Context context, RestoreListener listener, RestoreRequest request) {
		this.context = context;
		this.listener = listener;
		this.request = request;
	}

	@Override
	public void execute() {
		BillingManagerPlugin plugin = request.pg.getPlugin();
		// A missing plugin and a plugin without a restore action end the same way.
		RestoreAction action = plugin == null ? null : plugin.getRestoreAction();
		// The handler is released before either branch, so it is let go whether the restore starts
		// or fails at once, and the listener gets its answer after that.
		BillingManager.getInstance().disposeHandler(this);
		if (action == null) {
			// Step 1 (prepare) with the invalid-prepare status; the message names the store.
			listener.onRestoreResult(new RestoreResult(new BillingError(BillingError.STEP_PREPARE, BillingError.STATUS_PREPARE_INVALID, "no restore for " + request.pg)));
			return;
		}
		action.start(context, request, listener);
	}
}
