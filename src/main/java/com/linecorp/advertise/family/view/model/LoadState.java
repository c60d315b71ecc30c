/*
 * Load progress of an ad view, from loading to success or a failure kind.
 */
package com.linecorp.advertise.family.view.model;

public enum LoadState { LOADING, AD_LOAD_FAILED, IMAGE_LOAD_FAILED, VIDEO_ERROR, SUCCESS }
