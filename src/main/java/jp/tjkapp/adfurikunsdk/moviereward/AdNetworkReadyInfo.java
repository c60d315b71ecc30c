package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * One ad network's lookup: when it began, how often it was retried and when the ad was ready.
 */
class AdNetworkReadyInfo {
    private final String adnetworkKey;
    private final long lookupTime;
    private long readyTime;
    private int retryCount;

    AdNetworkReadyInfo(String adnetworkKey, long lookupTime) {
        this.adnetworkKey = adnetworkKey;
        this.lookupTime = lookupTime;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }

    /** Milliseconds from the lookup to the ready ad. */
    long getTryTime() {
        return readyTime - lookupTime;
    }
}
