package jp.quatenex.linemanga.android.epub;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Paths of items inside an EPUB container.
 */
public final class EpubUtils {
    private EpubUtils() {
    }

    /**
     * The path of an item relative to the container root: "." and empty segments are dropped and
     * ".." removes the segment before it, so "OEBPS/text/../image/a.png" becomes
     * "OEBPS/image/a.png". A null path gives "".
     */
    public static String normalizePath(String path) {
        Deque<String> segments = new ArrayDeque<String>();
        for (String segment : (path == null ? "" : path.replace('\\', '/')).split("/")) {
            if (segment.equals("..")) {
                segments.pollLast();
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.addLast(segment);
            }
        }
        return String.join("/", segments);
    }

    public static String toNormalizedPath(File file) {
        return normalizePath(file.getPath());
    }
}
