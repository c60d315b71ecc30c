/*
 * Callback with one no-argument onDismiss method.
 */
package com.linecorp.advertise.family.callback;

public interface DismissCallback {
	void onDismiss();
}
