/*
 * Keeps a session id, registers itself with the tracker in its constructor, and makes a new id
 * each time the tracker reports the app as visible.
 */
package com.linecorp.advertise.family.manager;

import com.linecorp.advertise.family.util.VisibilityTracker;

import java.security.SecureRandom;

public class SessionIdManager implements VisibilityTracker.VisibilityListener {

    private VisibilityTracker eventBus;
    private String sessionId;
    static String SESSION_KEY = "Advertise.session";

    public SessionIdManager(VisibilityTracker eventBus) {
        assert (eventBus != null);
        this.eventBus = eventBus;
        this.eventBus.addListener(this);

        sessionId = generateSessionId();
    }

    private static String generateSessionId() {
        // Millisecond time followed by an unpadded random number from 0 to 9999, so a time of 1000
        // and a random 42 give "100042".
        return Long.toString(System.currentTimeMillis()) + Integer.toString(new SecureRandom().nextInt(10000));
    }

    @Override
    public final void onVisible() {
        sessionId = generateSessionId();
    }
}
