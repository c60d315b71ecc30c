package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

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

/** Job 28: a book's reviews (deep link book/review): the list, liking one, writing one. */
@RunWith(RobolectricTestRunner.class)
public class ReviewFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private static LineMangaMainActivity open(String book) throws Exception {
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://book/review/" + book))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the list opens half a second after the book
        return main;
    }

    @Test
    public void anEmptyListShowsItsCount() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = open("b102");
        Screens.waitFor(() -> main.findViewById(R.id.empty) != null && main.findViewById(R.id.empty).isShown());
        assertEquals("0 reviews", ((TextView) main.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void listsLikesAndWritesReviews() throws Exception {
        String token = Screens.signIn();
        LineMangaMainActivity main = open("b101");
        Fragment[] shown = new Fragment[1];
        ListView[] rows = new ListView[1];
        Screens.waitFor(() -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag("store").getChildFragmentManager()
                .findFragmentByTag("ReviewFragment")) != null && shown[0].getView() != null
                && (rows[0] = shown[0].getView().findViewById(R.id.list)).getAdapter().getCount() > rows[0].getHeaderViewsCount() + rows[0].getFooterViewsCount());
        ListView list = rows[0];
        int first = list.getHeaderViewsCount();
        TextView body = list.getAdapter().getView(first, null, list).findViewById(R.id.comment);
        assertEquals("Great ships.", body.getText().toString());

        Screens.tap(list.getAdapter().getView(first, null, list).findViewById(R.id.iine_count));
        Screens.waitFor(() -> {
            try {
                return Screens.call("api/book_review/list?book_id=b101", null, token).getAsJsonObject("result")
                        .getAsJsonArray("reviews").get(0).getAsJsonObject().get("fin_of_iine").getAsBoolean();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });

        Screens.tap(shown[0].getView().findViewById(R.id.post_review));
        Intent write = shadowOf(main).getNextStartedActivity();
        ReviewInputActivity input = Robolectric.buildActivity(ReviewInputActivity.class, write).setup().get();
        ((RatingBar) input.findViewById(R.id.ratingbar)).setRating(5);
        ((EditText) input.findViewById(R.id.nickname)).setText("Aki");
        ((EditText) input.findViewById(R.id.comment)).setText("Loved the ships too.");
        Screens.tap(input.findViewById(R.id.send));
        Screens.waitFor(input::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        JsonArray reviews = Screens.call("api/book_review/list?book_id=b101", null, token).getAsJsonObject("result").getAsJsonArray("reviews");
        assertEquals(2, reviews.size());
    }

    @Test
    public void aReviewDeletedFromMyPostsReloadsThePostListOnReturn() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = open("b101");
        Fragment[] shown = new Fragment[1];
        Screens.waitFor(() -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag("store").getChildFragmentManager()
                .findFragmentByTag("ReviewFragment")) != null && shown[0].getView() != null);
        ListView list = shown[0].getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // another screen covers the list, and a review of the book is deleted from My posts meanwhile
        FragmentManager manager = shown[0].getFragmentManager();
        manager.beginTransaction().replace(((android.view.View) shown[0].getView().getParent()).getId(), new Fragment())
                .addToBackStack(null).commit();
        Screens.waitFor(() -> shown[0].getView() == null);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("filter_review_delete").putExtra("review_delete_book_id", "b101"));
        manager.popBackStack();
        // back on the list, the selected post tab loads its reviews again
        Screens.waitFor(() -> shown[0].getView() != null);
        ListView posts = shown[0].getView().findViewById(R.id.list);
        Screens.waitFor(() -> posts.getAdapter().getCount() > posts.getHeaderViewsCount() + posts.getFooterViewsCount());
        TextView body = posts.getAdapter().getView(posts.getHeaderViewsCount(), null, posts).findViewById(R.id.comment);
        assertEquals("Great ships.", body.getText().toString());
    }
}
