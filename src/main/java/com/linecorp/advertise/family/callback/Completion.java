/*
 * Callback with a single no-argument method run on completion.
 */
package com.linecorp.advertise.family.callback;

public interface Completion {
	void onComplete();
}
