package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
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
import jp.quatenex.linemanga.android.realm.BookShelfManager;

/**
 * Jobs 10, 11, 12 and 42: the main screen's Home, Free, Store and Bookshelf tabs, each filled from
 * the backend replacement for member U1001 (who read and bought Steel Sky 1 and follows Harbor Days).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w480dp-h800dp")
public class TabTopFragmentsTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private LineMangaMainActivity main;

    private void open(String host) throws Exception {
        main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://" + host))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
    }

    /** Waits until each text shows in a shown text view (as a part of its text). */
    private void waitShows(String... texts) {
        for (String text : texts) {
            Screens.waitFor(() -> shows(main.getWindow().getDecorView(), text));
        }
    }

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
    public void storeShowsTheNewBooks() throws Exception {
        Screens.signIn();
        open("store");
        waitShows("New books", "Steel Sky 3");
    }

    @Test
    public void bookshelfShowsTheFollowedSerialsAndThePurchasedBooks() throws Exception {
        // the volume U1001 bought, put on the shelf as a purchase does
        String token = Screens.signIn();
        Book bought = LineManga.getGson().fromJson(Screens.call("api/v2/book/detail?id=b101", null, token)
                .getAsJsonObject("result").get("book"), Book.class);
        BookShelfManager.getInstance().addBook(RuntimeEnvironment.getApplication(), bought);
        open("bookshelf");
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag("bookshelf")
                .getChildFragmentManager().findFragmentById(R.id.fragment);
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(0));
        waitShows("Harbor Days");
        Screens.tap(shelf.tabHost.getTabWidget().getChildTabViewAt(1));
        // its tile: the cover, and that it is not downloaded yet
        waitShows(main.getString(jp.linebd.lbdmanga.R.string.not_downloaded));
    }
}
