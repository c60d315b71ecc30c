/*
 * Holds stateless static helpers used by the EPUB code. URI conversion and fragment stripping
 * prepare values for the chapter lookups, which scan a list and return an index or -1. The rest
 * cover walking a list backward, copying one element only when its index is in range, and writing
 * a packed color as CSS rgba text.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Color;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public final class Utils {
    /**
     * Returns null for null input, for types other than URI or String, and for strings that fail
     * to parse, so callers must check for null.
     */
    public static URI toUri(Serializable uriOrString) {
        if (uriOrString instanceof URI) {
            return (URI) uriOrString;
        } else if (uriOrString instanceof String) {
            try {
                return new URI((String) uriOrString);
            } catch (URISyntaxException e) {
                // fall-through
            }
        }
        return null;
    }

    public static URI stripFragment(URI uri) {
        if (uri == null) {
            return null;
        } else if (uri.getRawFragment() == null) {
            return uri;
        }

        String str = uri.toString();
        // Cuts at the first '#', so "ch1.xhtml#p3" becomes "ch1.xhtml".
        int fragmentIndex = str.indexOf('#');
        if (fragmentIndex < 0) {
            return uri;
        } else {
            return URI.create(str.substring(0, fragmentIndex));
        }
    }

    /**
     * Finds the index of the given chapter uri,
     * or -1 if not present.
     */
    public static int indexOfChapter(URI uri, List<Chapter> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            // URI.equals needs an exact match, so a uri that still has a fragment will not match;
            // StandardPaginator strips the fragment before calling this.
            if (chapters.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the index of the given chapter uri,
     * or -1 if not present.
     */
    public static int indexOfPaginatedChapter(URI uri, List<PaginatedChapter> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public static <E> Iterator<E> reverseIterator(final List<E> list) {
        return new Iterator<E>() {
            // The cursor starts past the last element, so each previous() call walks from the end
            // toward the start.
            private final ListIterator<E> i = list.listIterator(list.size());

            @Override
            public final boolean hasNext() {
                return i.hasPrevious();
            }

            @Override
            public final E next() {
                return i.previous();
            }

            @Override
            public final void remove() {
                i.remove();
            }
        };
    }

    /** If the index is within the range of the list, add the element at the index to a target list. */
    public static <E> void addIfInBounds(List<E> source, int i, List<? super E> target) {
        // A negative or too-large index is skipped silently.
        if (i >= 0 && i < source.size()) {
            target.add(source.get(i));
        }
    }

    /**
     * @return {@code color} formatted as
     *         rgba(r,g,b,a)
     */
    public static String toRgbaString(int color) {
        // Alpha is scaled from 0–255 to 0–1, so 0x80FF0000 gives rgba(255,0,0,0.501961). Locale.US
        // keeps the decimal separator a dot.
        return String.format(
            Locale.US,
            "rgba(%d,%d,%d,%f)",
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            Color.alpha(color) / 255f);
    }
}
