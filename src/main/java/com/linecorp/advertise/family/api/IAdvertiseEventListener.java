package com.linecorp.advertise.family.api;

import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.util.List;

/**
 * The Advertise Event Listener Interface.
 *
 */
public interface IAdvertiseEventListener {

    /**
     * Called when the ad api called.
     *
     * @param code the result code. see ResultCode
     * @param lineAdvertiseContents the List of advertise contents
     * @see LineAdvertiseContent
     * @see ResultCode
     */
    void onResult(ResultCode code, List<LineAdvertiseContent> lineAdvertiseContents);

}
