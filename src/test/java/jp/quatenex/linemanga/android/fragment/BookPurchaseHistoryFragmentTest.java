/*
 * Opens the purchase history from its deep link as a signed-in user and checks the one row the
 * backend returns: title, price and date. It then clicks that row and checks that the Home tab's
 * child fragment manager holds a book detail for the same book id. The download button becoming
 * visible is the sign that the list has been filled.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Purchase history (deep link purchase_history/book) lists the bought book, its price and date, and opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class BookPurchaseHistoryFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void listsTheBoughtBookAndOpensIt() throws Exception {
        Screens.signIn();
        // The VIEW intent is aimed at the main activity by class name, so the deep link goes
        // straight to it.
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://purchase_history/book"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Screens.waitFor(() -> main.findViewById(R.id.downbtn) != null && main.findViewById(R.id.downbtn).isShown());
        assertTrue(((TextView) main.findViewById(R.id.title)).getText().toString().endsWith("Steel Sky 1"));
        // Price and date are compared as displayed text, so their formatting is part of what is
        // tested.
        assertEquals("90", ((TextView) main.findViewById(R.id.coin)).getText().toString());
        assertEquals("2022/01/01", ((TextView) main.findViewById(R.id.date)).getText().toString());
        ListView list = main.findViewById(R.id.list);
        // The click goes through the list's item listener, with the first row's view, position 0
        // and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail opens inside the home tab's child fragment manager, not the activity's own
        // manager.
        FragmentManager tab = main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager();
        Screens.waitFor(() -> tab.findFragmentByTag(BookDetailFragment.class.getSimpleName()) != null);
        // The detail holds its book id in the BOOK_ID argument, and b101 is the book whose row
        // shows Steel Sky 1.
        assertEquals("b101", ((BookDetailFragment) tab.findFragmentByTag(BookDetailFragment.class.getSimpleName())).getArguments().getSerializable("BOOK_ID"));
    }
}
