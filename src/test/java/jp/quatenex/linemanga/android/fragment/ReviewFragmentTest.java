/*
 * Robolectric tests of a book's review screen, opened through a book/review deep link on the main
 * activity after signing in. The open helper starts the activity and advances the main looper so
 * the review list can appear. Each test then polls with Screens.waitFor until the ReviewFragment
 * under the "store" tab's child fragment manager has a list with rows. Tests check the empty-state
 * text, a like that the backend records, posting a review through ReviewInputActivity, and that
 * deleting a post from My posts in the home tab makes the store tab's list reload with one review
 * left. Backend state is read directly through Screens.call with the sign-in token.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ReviewInputActivity;
import jp.quatenex.linemanga.android.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A book's reviews (deep link book/review): the list, liking one, writing one. */
@RunWith(RobolectricTestRunner.class)
public class ReviewFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /**
     * Returns the activity with its looper already advanced, so callers only wait for views to
     * fill.
     */
    private static LineMangaMainActivity open(String book) throws Exception {
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://book/review/" + book))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // Robolectric's paused main looper runs posted tasks only when advanced; idleFor runs
        // those due within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the list opens half a second after the book
        return main;
    }

    @Test
    public void anEmptyListShowsItsCount() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = open("b102");
        // Waits for the empty view to be both present and shown; book b102 has no reviews, so its
        // text reads "0 reviews".
        Screens.waitFor(() -> main.findViewById(R.id.empty) != null && main.findViewById(R.id.empty).isShown());
        assertEquals("0 reviews", ((TextView) main.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void listsLikesAndWritesReviews() throws Exception {
        String token = Screens.signIn();
        LineMangaMainActivity main = open("b101");
        // One-element arrays let the polling lambda keep the fragment and list it finds, since a
        // lambda can only capture effectively final locals.
        Fragment[] shown = new Fragment[1];
        ListView[] rows = new ListView[1];
        // The lambda assigns as it tests and stops on the first poll where the fragment has a view
        // and the adapter holds more items than headers plus footers, that is, at least one review
        // row.
        Screens.waitFor(() -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag("store").getChildFragmentManager()
                .findFragmentByTag("ReviewFragment")) != null && shown[0].getView() != null
                && (rows[0] = shown[0].getView().findViewById(R.id.list)).getAdapter().getCount() > rows[0].getHeaderViewsCount() + rows[0].getFooterViewsCount());
        ListView list = rows[0];
        // Adapter positions count header views first, so the first review sits at the header
        // count.
        int first = list.getHeaderViewsCount();
        TextView body = list.getAdapter().getView(first, null, list).findViewById(R.id.comment);
        assertEquals("Great ships.", body.getText().toString());

        Screens.tap(list.getAdapter().getView(first, null, list).findViewById(R.id.iine_count));
        Screens.waitFor(() -> {
            try {
                // Polls the review list API until the first review's fin_of_iine flag is true; an
                // IOException becomes an AssertionError because the lambda cannot throw a checked
                // exception.
                return Screens.call("api/book_review/list?book_id=b101", null, token).getAsJsonObject("result")
                        .getAsJsonArray("reviews").get(0).getAsJsonObject().get("fin_of_iine").getAsBoolean();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });

        Screens.tap(shown[0].getView().findViewById(R.id.post_review));
        // The tap only records the intent for ReviewInputActivity; Robolectric does not launch it,
        // so it is built from that intent below.
        Intent write = shadowOf(main).getNextStartedActivity();
        ReviewInputActivity input = Robolectric.buildActivity(ReviewInputActivity.class, write).setup().get();
        ((RatingBar) input.findViewById(R.id.ratingbar)).setRating(5);
        ((EditText) input.findViewById(R.id.nickname)).setText("Aki");
        ((EditText) input.findViewById(R.id.comment)).setText("Loved the ships too.");
        Screens.tap(input.findViewById(R.id.send));
        // Sending completes asynchronously, so the test waits for the activity to finish before
        // reading its result code.
        Screens.waitFor(input::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        JsonArray reviews = Screens.call("api/book_review/list?book_id=b101", null, token).getAsJsonObject("result").getAsJsonArray("reviews");
        // The review already there plus the one just posted.
        assertEquals(2, reviews.size());
    }

    @Test
    public void aReviewDeletedFromMyPostsReloadsThePostListOnReturn() throws Exception {
        String token = Screens.signIn();
        // Posts a second review for b101 through the API, so the store list starts with two
        // reviews.
        Screens.call("api/book_review/create_or_update", "book_id=b101&valuation=5&nickname=Aki&body=Loved+the+ships+too.", token);
        LineMangaMainActivity main = open("b101");
        Fragment[] shown = new Fragment[1];
        Screens.waitFor(() -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag("store").getChildFragmentManager()
                .findFragmentByTag("ReviewFragment")) != null && shown[0].getView() != null);
        ListView list = shown[0].getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2 + list.getFooterViewsCount());
        // the review is deleted from My posts, which a link opens in the home tab meanwhile
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://post_history")));
        Fragment[] posts = new Fragment[1];
        View[] review = new View[1];
        // Stops once the home tab's content fragment is a MyPostListFragment with a view and
        // Screens.row finds the row whose body matches the posted review.
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null && (posts[0] = main.getSupportFragmentManager()
                .findFragmentByTag("home").getChildFragmentManager().findFragmentById(R.id.fragment)) instanceof MyPostListFragment
                && posts[0].getView() != null && (review[0] = Screens.row(posts[0].getView().findViewById(R.id.list), R.id.body, "Loved the ships too.")) != null);
        Screens.tap(review[0].findViewById(R.id.delete));
        // The delete tap puts a confirmation dialog tagged CONFIRM_TO_DELETE in the posts
        // fragment's child manager; its OK button confirms.
        DialogFragment confirm = (DialogFragment) posts[0].getChildFragmentManager().findFragmentByTag("CONFIRM_TO_DELETE");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        Screens.waitFor(() -> Screens.row(posts[0].getView().findViewById(R.id.list), R.id.body, "Loved the ships too.") == null);
        // back on the store tab (what a tap on its tab does), the selected post tab loads its reviews again
        main.tabHost.setCurrentTabByTag("store");
        Screens.waitFor(() -> shown[0].getView() != null);
        ListView again = shown[0].getView().findViewById(R.id.list);
        Screens.waitFor(() -> again.getAdapter().getCount() > again.getHeaderViewsCount() + again.getFooterViewsCount());
        // One review remains, and the next assertion shows it is the one this test did not post.
        assertEquals(again.getHeaderViewsCount() + 1 + again.getFooterViewsCount(), again.getAdapter().getCount());
        TextView body = again.getAdapter().getView(again.getHeaderViewsCount(), null, again).findViewById(R.id.comment);
        assertEquals("Great ships.", body.getText().toString());
    }
}
