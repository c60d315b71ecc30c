/*
 * Display states for the image ad content view, each mapped to showing loading, failure or image.
 */
package com.linecorp.advertise.family.view.image;

public enum ContentState {
    DATA_LOADING,
    DATA_LOADING_FAIL,
    IMAGE_LOADING_FAIL,
    COMPLETE
}
