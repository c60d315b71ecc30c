/*
 * Drives BookShelfManager through three scenarios against a started backend: single purchases, a
 * bulk history sync and the rental sweep. The book helper builds each Book locally, and ids
 * reduces shelf data to its ids for comparison. Each case writes through one manager and checks
 * both the shelf list and a series index read from an opened Realm, which the case must close
 * itself.
 */
package jp.quatenex.linemanga.android.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookshelf as purchases, the purchase-history sync and the rental expiry sweep keep it. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfManagerTest {

    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * productId and book_unique_id are derived as p-id and u-id. A null seriesId makes a
     * standalone book, buyEpoch orders purchases, and fixedTerm is a rental end date or null for
     * an owned book.
     */
    private static Book book(String id, String seriesId, int seriesRow, int volume, int buyEpoch, String fixedTerm) {
        Book book = new Book();
        book.id = id;
        book.productId = "p-" + id;
        book.series_id = seriesId;
        book.series_row = seriesRow;
        book.volume = volume;
        book.fixed_term = fixedTerm;
        book.book_unique_id = "u-" + id;
        book.setBuyEpoch(buyEpoch);
        return book;
    }

    private static List<String> ids(List<BookShelfData> shelf) {
        List<String> ids = new ArrayList<>();
        for (BookShelfData data : shelf) {
            ids.add(data.getId());
        }
        return ids;
    }

    @Test
    public void boughtBooksLandOnTheShelfNewestFirstOnePerSeriesAndStayAfterReopen() {
        BookShelfManager manager = new BookShelfManager();
        // b1 and b2 share series s1 and b3 has none; buy epochs 100, 110 and 120 fix the
        // newest-first order checked after reopening.
        assertTrue(manager.addBook(context, book("b1", "s1", 0, 1, 100, null)));
        assertTrue(manager.addBook(context, book("b2", "s1", 0, 2, 110, null)));
        assertTrue(manager.addBook(context, book("b3", null, 0, 1, 120, null)));
        // Marks b2 as downloaded, with its path and size; the path is read back through getNotes
        // and the downloaded state through getFlag.
        manager.updateBookFileInfo(context, "b2", "/books/b2", 500L, true);

        BookShelfManager reopened = new BookShelfManager();
        assertEquals(Arrays.asList("b3", "b2", "b1"), ids(reopened.getAllShelfData(context)));
        Realm realm = reopened.openRealm(context);
        // The primary index holds one book per series: b2, the later purchase in s1, stands for
        // b1, and b3 stands for itself.
        assertEquals(Arrays.asList("b3", "b2"), ids(BookShelfManager.getPrimaryIndexData(realm).getSeriesBooks()));
        realm.close();
        BookShelfData b2 = reopened.getShelfDataById(context, "b2");
        assertTrue(b2.getFlag());
        assertEquals("/books/b2", b2.getNotes());

        assertTrue(reopened.removeBook(context, "b2"));
        assertEquals(Arrays.asList("b3", "b1"), ids(reopened.getAllShelfData(context)));
        realm = reopened.openRealm(context);
        // Once b2 is removed, b1 becomes the representative of s1 in the index.
        assertEquals(Arrays.asList("b3", "b1"), ids(BookShelfManager.getPrimaryIndexData(realm).getSeriesBooks()));
        realm.close();
        assertNull(reopened.getShelfDataById(context, "b2"));
        // getShelfDataById gives null for a removed book, while findShelfDataById still returns an
        // object, with its flag false.
        assertFalse(reopened.findShelfDataById(context, "b2").getFlag());
    }

    @Test
    public void syncKeepsOneRepresentativePerSeriesAndTheLocalDownloadState() {
        BookShelfManager manager = new BookShelfManager();
        // x1 is shelved and marked downloaded before the sync, so the sync has to keep that local
        // state even though the synced list puts x1 in series s9.
        manager.addShelfData(context, BookShelfData.toShelfData(book("x1", null, 0, 1, 10, null)));
        manager.updateBookFileInfo(context, "x1", "/books/x1", 500L, true);

        // a1 and a2 sit in row 1 of s1 with epochs 100 and 250, and a3 in row 0 with 180; the call
        // is expected to return true.
        assertTrue(manager.addBooks(context, Arrays.asList(book("a1", "s1", 1, 3, 100, null),
                book("a2", "s1", 1, 5, 250, null), book("a3", "s1", 0, 9, 180, null),
                book("x1", "s9", 0, 1, 10, null)), false));

        // Every synced book is listed, series members included, not only the series
        // representatives.
        assertEquals(Arrays.asList("x1", "a3", "a2", "a1"), manager.getAllBookIds(context));
        // The newest buy epoch across all books is a2's 250.
        assertEquals(250, manager.getLatestBuyEpoch(context));
        Realm realm = manager.openRealm(context);
        BookShelfIndexData secondary = manager.getSecondaryIndexData(realm);
        // The secondary index keeps x1 and, for s1, a2 rather than a3 or a1; a2 carries the
        // highest epoch in the series.
        assertEquals(Arrays.asList("x1", "a2"), ids(secondary.getSeriesBooks()));
        assertEquals(250, secondary.getSeriesBooks().get(1).getBuyEpochAlt());
        realm.close();
        BookShelfData x1 = manager.findShelfDataById(context, "x1");
        // The product key becomes Series_ plus the synced series id, here s9, while the flag and
        // the notes keep the download recorded before the sync.
        assertEquals("Series_s9", x1.getProductKey());
        assertTrue(x1.getFlag());
        assertEquals("/books/x1", x1.getNotes());
    }

    @Test
    public void expiredRentalsLeaveTheShelfWithTheirFilesAndAreCounted() throws IOException {
        BookShelfManager manager = new BookShelfManager();
        // r1's rental ended in 2000, r2's runs to 2999 and r3 has no term; buy epochs 1 to 3 set
        // their order.
        List<Book> bought = Arrays.asList(book("r1", null, 0, 1, 1, "2000-01-01"),
                book("r2", null, 0, 1, 2, "2999-01-01"), book("r3", null, 0, 1, 3, null));
        manager.addBooks(context, bought, false);
        for (Book book : bought) {
            // Each book goes through both addBooks and addShelfData, so the sweep below has shelf
            // entries to act on.
            manager.addShelfData(context, BookShelfData.toShelfData(book));
        }
        File file = new File(context.getFilesDir(), "r1.epub");
        assertTrue(file.createNewFile());
        // A real empty file stands in r1's download path, so the case can see the sweep delete it.
        manager.updateBookFileInfo(context, "r1", file.getPath(), 1L, true);

        // The first count returns 1, sweeping r1's expired rental and its file; the second returns
        // 0 because nothing is left to sweep.
        assertEquals(1, manager.countViewableBooks(context));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("r3", "r2"), ids(manager.getAllShelfData(context)));
        assertEquals(0, manager.countViewableBooks(context));

        Book rental = book("r4", null, 0, 1, 4, "2000-01-01");
        manager.addBooks(context, Arrays.asList(rental), false);
        manager.addShelfData(context, BookShelfData.toShelfData(rental));
        // refreshViewableBooks sweeps r4 off the shelf the same way, yet getAllBookIds still lists
        // r4 and r1, so the sweep touches only shelf entries.
        manager.refreshViewableBooks(context);
        assertNull(manager.getShelfDataById(context, "r4"));
        assertEquals(Arrays.asList("r4", "r3", "r2", "r1"), manager.getAllBookIds(context));
    }
}
