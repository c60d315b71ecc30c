/*
 * Tracks which resources are available and, for each page, which resources it still waits for.
 * markAvailable clears a newly available resource from every page's pending set and reports each
 * page whose set becomes empty to the listener.
 */
package com.talbeza.android.nfbookreader.epub;

import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ResourceAvailability {

    public interface AvailabilityListener extends EventListener {
        void onResourceAvailable(String pageUrl);
    }

    final Set<String> availableResources = new HashSet<>();
    /**
     * Maps a page URL to the resources it still needs; an entry is dropped as soon as its set
     * empties.
     */
    final Map<String, Set<String>> pendingResources = new HashMap<>();
    AvailabilityListener listener;

    public ResourceAvailability() {}

    public void markAvailable(String resource) {
        // A resource already marked available returns here, so repeated calls never re-notify.
        if (!availableResources.add(resource)) return;

        Iterator<Map.Entry<String, Set<String>>> iterator = pendingResources.entrySet().iterator();
        // The listener is read once, so every page freed by this call goes to the same listener; a
        // null listener just skips notification.
        AvailabilityListener l = listener;
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            Set<String> values = entry.getValue();
            values.remove(resource);
            if (values.isEmpty()) {
                iterator.remove();
                if (l != null) l.onResourceAvailable(entry.getKey());
            }
        }
    }
}
