package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * How often one kind of event is sent, from the slot's settings.
 */
class AdInfoEvent {

    enum EventType {
        AD_NOFILL("ad_nofill");

        private final String key;

        EventType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }
    }

    private final int interval;

    AdInfoEvent(int interval) {
        this.interval = interval;
    }

    /** In seconds. */
    int getInterval() {
        return interval;
    }
}
