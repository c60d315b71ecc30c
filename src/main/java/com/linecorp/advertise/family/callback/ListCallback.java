/*
 * Callback that receives a list of SendEvent entities in one call.
 */
package com.linecorp.advertise.family.callback;

import com.linecorp.advertise.family.delivery.storage.entity.SendEvent;

import java.util.List;

public interface ListCallback {
    void onResult(List<SendEvent> sendEvents);
}
