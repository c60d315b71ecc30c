/*
 * Runnable form of the storage read in AdvertiseLoader.loadContents: it calls fetchAd with a new
 * ContentResponseHandler bound to the same loader, so the record goes through the same deliver,
 * reload or network logic.
 */
package com.linecorp.advertise.family.delivery.loader;

import com.linecorp.advertise.family.callback.ResultCallback2;
import com.linecorp.advertise.family.delivery.model.AdMetadata;

public class FetchTask implements Runnable {
    final AdvertiseLoader loader;
    final AdMetadata metadata;
    final ResultCallback2 callback;

    public FetchTask(AdvertiseLoader loader, AdMetadata metadata, ResultCallback2 callback) {
        this.loader = loader;
        this.metadata = metadata;
        this.callback = callback;
    }

    @Override
    public void run() {
        loader.service.fetchAd(metadata, loader.new ContentResponseHandler(metadata, callback));
    }
}
