/*
 * Robolectric tests of BookStore's buying flow against the in-process Backend, reset before each
 * test. RecordingListener serves as both the check-state and the purchase listener, appending one
 * label per callback to the shared outcomes list, so each test waits on that list's size and reads
 * the label at a given index. The tests expect checkState to leave two labels with the outcome
 * second, and purchase to add two more with the outcome fourth. Members U1001, U1003 and U1005 are
 * signed in to reach the success, not-enough-coins and no-service-region outcomes.
 */
package jp.quatenex.linemanga.android.model;

import android.app.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.CommitResult;
import jp.quatenex.linemanga.android.realm.BookShelfManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying a book with coins, check-state, confirm, commit, then the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

    /**
     * Shared by both listeners; JUnit makes a new test instance per test, so each test starts with
     * an empty list.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Application app;
    private BookStore store;

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Before
    public void setUp() {
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
        store = new BookStore(app);
        // Two separate RecordingListener instances, both appending to the same outcomes list.
        store.setOnCheckStateListener(new RecordingListener());
        store.setOnPurchaseListener(new RecordingListener());
    }

    @Test
    public void boughtBookIsPaidWithCoinsAndLandsOnTheShelf() throws Exception {
        AppSession.login("U1001");
        Book book = new API(app).getBookDetailV2("b102", false, false).getBook();

        store.checkState(book);
        // Two entries: whatever came first, then the check outcome at index 1.
        Screens.waitFor(() -> outcomes.size() == 2);
        assertEquals("success", outcomes.get(1));

        store.purchase(book);
        // Purchase adds two entries after the two from checkState, putting its result at index 3.
        Screens.waitFor(() -> outcomes.size() == 4);
        assertEquals("purchased", outcomes.get(3));
        // Looked up by the book's unique id, the same key checked when a purchase is refused.
        assertTrue(BookShelfManager.getInstance().hasBookUniqueId(app, book.book_unique_id));
        // 90 coins paid, then the volume's 5 bonus coins given
        assertEquals(350 - 90 + 5, new API(app).getCoinData().getTotalCoin());
    }

    @Test
    public void notEnoughCoinsIsRefusedBeforeAnyCommit() throws Exception {
        AppSession.login("U1003");
        Book book = new API(app).getBookDetailV2("b201", false, false).getBook();

        store.checkState(book);
        Screens.waitFor(() -> outcomes.size() == 2);
        assertEquals("notEnoughCoin", outcomes.get(1));
        // A refused check must leave nothing on the shelf for this book.
        assertFalse(BookShelfManager.getInstance().hasBookUniqueId(app, book.book_unique_id));
    }

    @Test
    public void regionOutsideTheServiceIsRefused() throws Exception {
        AppSession.login("U1005"); // moved since the login to a region that the service does not serve
        store.checkState(new API(app).getBookDetailV2("b103", false, false).getBook());
        Screens.waitFor(() -> outcomes.size() == 2);
        // Only the outcome label is checked; book b103 is fetched just to have something to check.
        assertEquals("noServiceRegion", outcomes.get(1));
    }

    /**
     * Every callback of both interfaces appends a fixed label, or the exception's text for
     * exception callbacks, so an unexpected outcome shows in a failed assertion's message.
     */
    private class RecordingListener implements BookStore.OnCheckStateListener, BookStore.OnPurchaseListener {
        @Override public void onCheckStateStart(Book book) { outcomes.add("start"); }
        @Override public void onCheckStateSuccess(Book book, CoinData coin) { outcomes.add("success"); }
        @Override public void onCheckStateException(Exception e) { outcomes.add("exception " + e); }
        @Override public void onPassedFixedTerm(Book book) { outcomes.add("passedFixedTerm"); }
        @Override public void onAlreadyHave(Book book) { outcomes.add("alreadyHave"); }
        @Override public void onAlreadyPurchased(Book book) { outcomes.add("alreadyPurchased"); }
        @Override public void onNotDistributeBook(Book book) { outcomes.add("notDistributed"); }
        @Override public void onNotEnoughCoin(Book book, CoinData coin) { outcomes.add("notEnoughCoin"); }
        @Override public void onPeriodicBook(Book book) { outcomes.add("periodic"); }
        @Override public void onLineMangaNoServiceRegion() { outcomes.add("noServiceRegion"); }
        @Override public void onLineRegionChange() { outcomes.add("regionChange"); }
        @Override public void onPurchaseStart(Book book) { outcomes.add("purchaseStart"); }
        @Override public void onPurchaseSuccess(Book book, CommitResult commitResult) { outcomes.add("purchased"); }
        @Override public void onPurchaseFailure(Book book, CommitResult commitResult) { outcomes.add("purchaseFailed"); }
        @Override public void onPurchaseException(Exception e) { outcomes.add("purchaseException " + e); }
    }
}
