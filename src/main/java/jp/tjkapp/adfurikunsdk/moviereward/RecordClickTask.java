package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the worker's fields when run, not when constructed; its custom params are copied when
 * constructed.
 */
class RecordClickTask implements Runnable {

    final AdnetworkWorkerCommon worker;
    final Map<String, String> customParams;

    RecordClickTask(AdnetworkWorkerCommon worker) {
        this.worker = worker;
        this.customParams = new HashMap<>(worker.getCustomParams());
    }

    @Override
    public void run() {
        ApiAccessUtil.recClick(worker.appId, worker.userAdId, worker.deviceId, customParams);
    }
}
