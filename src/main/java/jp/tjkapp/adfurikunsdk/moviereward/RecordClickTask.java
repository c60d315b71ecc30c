package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Reads the worker's fields when run, not when constructed.
 */
class RecordClickTask implements Runnable {

    final AdnetworkWorkerCommon worker;

    RecordClickTask(AdnetworkWorkerCommon worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        ApiAccessUtil.recClick(worker.appId, worker.userAdId, worker.deviceId, worker.getCustomParams());
    }
}
