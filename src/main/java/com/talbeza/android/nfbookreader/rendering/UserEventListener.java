/*
 * A callback for user touch events on book content, plus a forwarding base class that passes each
 * event to a delegate. Subclasses can override onUserEvent to change an event before calling
 * super.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.BookContentMotionEvent;

public interface UserEventListener {
    public void onUserEvent(BookContentMotionEvent e);

    public static class ForwardingUserEventListener implements UserEventListener {
        protected final UserEventListener delegate;

        public ForwardingUserEventListener(UserEventListener d) {
            delegate = d;
        }

        @Override
        public void onUserEvent(BookContentMotionEvent e) {
            // A null delegate makes forwarding a no-op, so the event is dropped.
            if(delegate != null) {
                delegate.onUserEvent(e);
            }
        }
    }
}
