/*
 * Orders files by modification time, oldest first; files with equal times compare as equal.
 */
package jp.quatenex.toybox.util.io;

import java.io.File;
import java.util.Comparator;

/**
 * 오래된 파일이 먼저 오도록 정렬한다.
 */
public final class LastModifiedComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
