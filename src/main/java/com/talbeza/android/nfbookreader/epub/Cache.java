/*
 * Keeps layout results so that requests with equal parameters can reuse them. It holds rendering
 * summaries keyed by RenderingParameter and arrays of page sides keyed by PaginationParameter, so
 * both key types need consistent equals and hashCode. A summary is stored first-wins. Page-side
 * arrays only grow: writing past the end swaps in a larger copy.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 組版済みのページで同じ条件のページが要求されたときに返すキャッシュ。
 */
final class Cache {
    /**
     * The initial capacities of 64 and 8 only size the tables; reads from either map take no lock.
     */
    final ConcurrentMap<RenderingParameter, Renderer.RenderingSummary> renderingSummaries = new ConcurrentHashMap<RenderingParameter, Renderer.RenderingSummary>(64, 0.75F, 1);
    final ConcurrentMap<PaginationParameter, LogicalPageSide[]> pageSides = new ConcurrentHashMap<PaginationParameter, LogicalPageSide[]>(8, 0.75F, 1);

    public final Renderer.RenderingSummary getSummary(RenderingParameter key) {
        return renderingSummaries.get(key);
    }
    public final void putSummary(RenderingParameter key, Renderer.RenderingSummary summary) {
        // An existing summary is kept, and a later put for an equal key is ignored.
        renderingSummaries.putIfAbsent(key, summary);
    }
    /**
     * Grows the array to at least pageIndex+1, writes the side, then retries if the map no longer
     * holds that array, so the write lands in the stored one. For example, with a stored length of
     * 3, setting index 5 copies into a length-6 array and fills slot 5. A negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final synchronized void setPageSide(PaginationParameter parameter, int pageIndex, LogicalPageSide side) {
        int range;
        LogicalPageSide[] current;
        do {
            range = pageIndex + 1;
            current = ensureSides(parameter, range);
            current[pageIndex] = side;
            // 書き込みの間に配列が差し替えられていたらやり直す
        } while (ensureSides(parameter, range) != current);
    }
    /**
     * Returns the stored array if it already covers range. Otherwise it creates an array, or
     * copies into one, of exactly range entries and installs it with putIfAbsent or replace; a
     * lost race loops and reads the map again.
     */
    final synchronized LogicalPageSide[] ensureSides(PaginationParameter parameter, int range) {
        while (true) {
            LogicalPageSide[] sides = pageSides.get(parameter);
            if (sides == null) {
                LogicalPageSide[] created = new LogicalPageSide[range];
                if (pageSides.putIfAbsent(parameter, created) == null) {
                    return created;
                }
                continue;
            }
            if (sides.length >= range) {
                return sides;
            }
            LogicalPageSide[] grown = new LogicalPageSide[range];
            System.arraycopy(sides, 0, grown, 0, sides.length);
            if (pageSides.replace(parameter, sides, grown)) {
                return grown;
            }
        }
    }
}
