/*
 * Keeps private copies of touch events. addEvent stores a MotionEvent.obtain copy, so the caller
 * may recycle its own event. recycleEvents returns every copy to the pool and empties the list,
 * and finalize does the same for any left.
 */
package com.linecorp.multimedia.util;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class ReasonableVelocityTracker {

    public List<MotionEvent> events = new ArrayList<MotionEvent>();

    public ReasonableVelocityTracker() {
    }

    public final void recycleEvents() {
        for (int i = 0, size = events.size(); i < size; i++) {
            MotionEvent motionEvent = events.get(i);
            motionEvent.recycle();
        }

        events.clear();
    }

    public final void addEvent(MotionEvent event) {
        MotionEvent clonedEvent = MotionEvent.obtain(event);
        events.add(clonedEvent);
    }

    @Override
    protected void finalize() throws Throwable {
        recycleEvents();

        super.finalize();
    }
}
