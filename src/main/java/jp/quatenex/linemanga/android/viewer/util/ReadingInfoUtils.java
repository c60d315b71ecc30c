/*
 * Clears saved reading progress in two stores, the EPUB reading manager and AccessReadingManager,
 * either for one book id or for all books, with the application instance as context.
 */
package jp.quatenex.linemanga.android.viewer.util;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.epub.EpubReadingManager;
import jp.quatenex.linemanga.android.realm.AccessReadingManager;

public class ReadingInfoUtils {
    public static void clearReadingInfo(String bookId) {
        EpubReadingManager.create(bookId).clear(LineManga.getInstance());
        new AccessReadingManager().resetReading(LineManga.getInstance(), bookId);
    }

    public static void clearAllReadingInfo() {
        EpubReadingManager.create().resetRealm(LineManga.getInstance());
        new AccessReadingManager().resetAllReading(LineManga.getInstance());
    }
}
