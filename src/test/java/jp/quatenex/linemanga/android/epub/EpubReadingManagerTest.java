package jp.quatenex.linemanga.android.epub;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bookmarks and the reading position of an EPUB book, as the viewer keeps them per book. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpubReadingManagerTest {

    @Test
    public void bookmarksAndPositionAreKeptPerBook() {
        Application app = RuntimeEnvironment.getApplication();
        EpubReadingManager book1 = EpubReadingManager.create("book-1");
        EpubReadingManager book2 = EpubReadingManager.create("book-2");

        book1.savePages(app, new ArrayList<>(Arrays.asList(3, 8, 12)));
        book1.savePageIndex(app, 8);
        book2.savePages(app, new ArrayList<>(Arrays.asList(1)));

        assertEquals(Arrays.asList(3, 8, 12), book1.getPages(app));
        assertEquals(8, book1.getPageIndex(app));
        assertEquals(Arrays.asList(1), book2.getPages(app));
        assertEquals(0, book2.getPageIndex(app));

        // A bookmark is removed by page, not by position in the list.
        book1.removePage(app, 12);
        book1.removePage(app, 99);
        assertEquals(Arrays.asList(3, 8), book1.getPages(app));

        // Without a book id nothing is read or written.
        EpubReadingManager none = EpubReadingManager.create();
        none.savePages(app, new ArrayList<>(Arrays.asList(5)));
        assertTrue(none.getPages(app).isEmpty());

        // Logging out clears every book's reading data.
        EpubReadingManager.create().resetRealm(app);
        assertTrue(book1.getPages(app).isEmpty());
        assertEquals(0, book1.getPageIndex(app));
    }
}
