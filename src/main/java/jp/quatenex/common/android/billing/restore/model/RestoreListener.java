/*
 * Single callback through which a restore hands back its RestoreResult.
 */
package jp.quatenex.common.android.billing.restore.model;

public interface RestoreListener {

	void onRestoreResult(RestoreResult result);
}
