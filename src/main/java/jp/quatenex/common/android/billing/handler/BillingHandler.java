package jp.quatenex.common.android.billing.handler;

/**
 * A billing job that BillingManager runs one at a time.
 */
public interface BillingHandler {

	void execute();
}
