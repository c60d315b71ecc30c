/*
 * Callback that takes a ResultCode with a list of LineAdvertiseContent, the same signature as
 * IAdvertiseEventListener's onResult.
 */
package com.linecorp.advertise.family.callback;

import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.util.List;

public interface ResultCallback2 {
    void onResult(ResultCode resultCode, List<LineAdvertiseContent> lineAdvertiseContents);
}
