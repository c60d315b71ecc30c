/*
 * Robolectric tests of the main screen's tabs, run with the RealTabHost shadows and a 480 by 800
 * dp screen. Most tests sign in, open the main activity by a deep link and then poll with
 * waitShows, which searches the decor view tree for a shown TextView containing each text in turn.
 * Bookshelf tests go through openShelfWith, which fetches a book's detail from the backend, adds
 * it to the local shelf and opens the bookshelf tab, returning its fragment so tests can tap its
 * inner tab widget. One test builds a HeaderFooterGridView directly to check how footers count in
 * its adapter.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The main screen's Home, Free, Store and Bookshelf tabs, each filled from
 * the backend replacement for member U1001 (who read and bought Steel Sky 1 and follows Harbor Days);
 * and a tag's list and a serial's episodes, opened in the tabs by their links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w480dp-h800dp")
public class TabTopFragmentsTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private LineMangaMainActivity main;

    // Stores the activity in main, which waitShows and the tab checks read afterwards.
    private void open(String host) throws Exception {
        main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://" + host))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
    }

    /** Waits until each text shows in a shown text view (as a part of its text). */
    private void waitShows(String... texts) {
        // Texts are awaited one after another, so each must appear at some point, not necessarily
        // all at once.
        for (String text : texts) {
            Screens.waitFor(() -> shows(main.getWindow().getDecorView(), text));
        }
    }

    /** Signs U1001 in, puts that book of theirs on the shelf and opens the Bookshelf tab. */
    private BookShelfFragment openShelfWith(String bookId) throws Exception {
        String token = Screens.signIn();
        // The detail response's result.book object is parsed with the app's Gson into the Book
        // type that addBook takes.
        Book book = LineManga.getGson().fromJson(Screens.call("api/v2/book/detail?id=" + bookId, null, token)
                .getAsJsonObject("result").get("book"), Book.class);
        // The book is put on the shelf before the tab opens, so the shelf sees it on first
        // display.
        BookShelfManager.getInstance().addBook(RuntimeEnvironment.getApplication(), book);
        open("bookshelf");
        return (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag("bookshelf")
                .getChildFragmentManager().findFragmentById(R.id.fragment);
    }

    // Depth-first search: a view matches if it is a shown TextView whose text contains the string;
    // otherwise each child of a ViewGroup is searched in order, and any other view ends the loop
    // at once.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeShowsWhatTheMemberReadAndWhatIsLikeIt() throws Exception {
        Screens.signIn();
        open("home");
        waitShows("Because you read Steel Sky 1", "Northern Lights");
    }

    @Test
    public void freeShowsTheNewSerials() throws Exception {
        Screens.signIn();
        open("periodic");
        waitShows("New series", "Night Train", "Harbor Days");
    }

    @Test
    public void aPeriodicTagListsItsSerialsUnderItsName() throws Exception {
        Screens.signIn();
        open("tag/periodic/t3");
        waitShows("New serials", "Harbor Days", "Night Train");
    }

    @Test
    public void aSerialsEpisodesTurnOldestFirst() throws Exception {
        Screens.signIn();
        open("product/p4");
        ListView[] list = new ListView[1];
        // Assignment inside the condition keeps the found list for the volume check; getCount
        // includes headers and footers.
        Screens.waitFor(() -> (list[0] = main.findViewById(R.id.chapter_list)) != null && list[0].getCount() > 5);
        // the list jumps to the last read episode first, and takes no order change until then
        TextView order = main.findViewById(R.id.series_order);
        // Tapping inside the poll repeats the tap until the label reads oldest first.
        Screens.waitFor(() -> {
            Screens.tap(order);
            return order.getText().toString().equals(main.getString(jp.linebd.lbdmanga.R.string.oldest_first_episode));
        });
        // With oldest first, the first item after the headers is volume 1.
        Screens.waitFor(() -> ((BookDTO) list[0].getItemAtPosition(list[0].getHeaderViewsCount())).volume == 1);
    }

    @Test
    public void storeShowsTheNewBooks() throws Exception {
        Screens.signIn();
        open("store");
        waitShows("New books", "Steel Sky 3");
    }

    @Test
    public void bookshelfShowsTheFollowedSerialsAndThePurchasedBooks() throws Exception {
        // the volume U1001 bought, put on the shelf as a purchase does
        BookShelfFragment shelf = openShelfWith("b101");
        // Tab 0 is expected to show the followed serial Harbor Days, tab 1 the bought volume's
        // tile.
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(0));
        waitShows("Harbor Days");
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(1));
        // its tile: the cover, and that it is not downloaded yet
        waitShows(main.getString(jp.linebd.lbdmanga.R.string.not_downloaded));
    }

    @Test
    public void anEmptySerialShelfLeadsToTheFreeTab() throws Exception {
        String token = Screens.signIn();
        // Unsubscribing from p4 first leaves the serial shelf tab empty.
        Screens.call("api/subscription/delete", "product_id=p4", token);
        open("bookshelf");
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag("bookshelf")
                .getChildFragmentManager().findFragmentById(R.id.fragment);
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(0));
        waitShows(main.getString(jp.linebd.lbdmanga.R.string.bookshelf_serial_empty));
        // The empty state's button lives in the child fragment tagged Periodic; tapping it must
        // switch the main tab host to "free".
        Screens.tap(shelf.getChildFragmentManager().findFragmentByTag("Periodic").getView().findViewById(R.id.empty_button_1));
        Screens.waitFor(() -> "free".equals(main.tabHost.getCurrentTabTag()));
    }

    @Test
    public void aGridWithFootersOnlyShowsThem() {
        HeaderFooterGridView grid = new HeaderFooterGridView(RuntimeEnvironment.getApplication());
        grid.addFooterView(new View(RuntimeEnvironment.getApplication()));
        grid.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new String[] {"Harbor Days"}));
        grid.addFooterView(new View(RuntimeEnvironment.getApplication()));
        // One adapter item plus both footers, including the one added after setAdapter, give a
        // count of 3.
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void aRentalWhoseTermEndedLeavesTheShelfWithTheNotice() throws Exception {
        // U1001's rental of Winter Orchard 1, whose term has ended, on the shelf from before
        BookShelfFragment shelf = openShelfWith("b601");
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(1));
        // Screens.shown finds the notice dialog by its tag; after it, the shelf must hold no entry
        // for b601.
        Screens.shown(main, "dialogBookExpirationNotice");
        assertNull(BookShelfManager.getInstance().getShelfDataById(main, "b601"));
    }
}
