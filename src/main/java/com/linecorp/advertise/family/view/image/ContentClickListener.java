/*
 * Callback through which an image ad view reports a click and which part of the ad was clicked.
 */
package com.linecorp.advertise.family.view.image;

import com.linecorp.advertise.family.view.model.AdvertiseClickType;

public interface ContentClickListener {

    void onContentClick(ImageContentView contentView, AdvertiseClickType clickType);
}
