package com.linecorp.advertise.family.api;

/**
 * The AD's Result Event Listener Interface.
 *
 */
public interface OnAdResultListener {
    /**
     * The ad Received event handler.
     *
     */
    void onSuccess();

    /**
     * The ad Request Failure event handler.
     *
     */
    void onFailure();
}
