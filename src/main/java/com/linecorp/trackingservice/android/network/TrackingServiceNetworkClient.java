/*
 * Contract for sending one request and getting back its response; UTF-8 is the shared charset.
 */
package com.linecorp.trackingservice.android.network;

import java.nio.charset.Charset;

public interface TrackingServiceNetworkClient {

    public static final Charset charset = Charset.forName("utf-8");

    TrackingServiceNetworkResponse send(TrackingServiceNetworkRequest request) throws Exception;
}
