/*
 * Turns each slot event into a list of name and value pairs and sends it with ApiAccessUtil.get on
 * a new thread, so the caller does not wait for the network. The app id and session id come from
 * the mediator.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Sends a slot's events to the Adfurikun server's event log, each on its own thread.
 */
enum AdfurikunEventTracker {
    INSTANCE;

    void sendAppInit(MovieMediatorCommon mediator) {
        send(mediator, "app_init", null);
    }

    void sendAdLookup(MovieMediatorCommon mediator, String adnetworkKey) {
        send(mediator, "ad_lookup", adnetworkKey);
    }

    void sendAdReady(MovieMediatorCommon mediator, String adnetworkKey, int retryCount, long tryTime) {
        send(mediator, "ad_ready", adnetworkKey, "retry_count", String.valueOf(retryCount), "try_time", String.valueOf(tryTime));
    }

    void sendAdFill(MovieMediatorCommon mediator) {
        send(mediator, "ad_fill", null);
    }

    void sendAdNoFill(MovieMediatorCommon mediator, long tryTime) {
        send(mediator, "ad_nofill", null, "try_time", String.valueOf(tryTime));
    }

    void sendVideoError(MovieMediatorCommon mediator, String adnetworkKey, EventErrorInfo error) {
        send(mediator, "video_error", adnetworkKey, "error_type", error.type,
                "error_code", String.valueOf(error.adnetworkErrorCode), "error_message", error.adnetworkErrorMessage);
    }

    private void send(MovieMediatorCommon mediator, String event, String adnetworkKey, String... extra) {
        // The first eight places hold four base pairs: event, app_id, session_id and
        // adnetwork_key. The extra pairs follow them. For sendAdNoFill, which adds try_time, the
        // array is 10 long.
        final String[] pairs = new String[8 + extra.length];
        // App-level events such as app_init and ad_fill pass a null key, so the value of
        // adnetwork_key is null.
        String[] base = {"event", event, "app_id", mediator.appId, "session_id", mediator.sessionId, "adnetwork_key", adnetworkKey};
        System.arraycopy(base, 0, pairs, 0, base.length);
        System.arraycopy(extra, 0, pairs, base.length, extra.length);
        // Each event gets its own thread, so the order in which events reach the server is not
        // kept.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.get("event", null, pairs);
            }
        }).start();
    }
}
