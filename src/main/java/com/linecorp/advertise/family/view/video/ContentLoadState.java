/*
 * States that applyContentState maps to loading, failure or overlay visibility.
 */
package com.linecorp.advertise.family.view.video;

/**
 * video content state
 */
public enum ContentLoadState {
    DATA_LOADING,
    DATA_LOADING_FAIL,
    COMPLETE,
    RESUME;
}
