/*
 * Tests the comment screen for episode e401: listing, posting, deleting, taking a like back across
 * both tabs, and the limits of the input box. Each test signs in, then open() builds
 * CommentListActivity and waits for the first comment count. The two tabs keep separate adapters,
 * and the tests wait until both reflect each change before checking. post() drives the text box,
 * the post button and the confirm dialog, and waits on postInProgress before returning.
 */
package jp.quatenex.linemanga.android;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.linemanga.android.adapter.CommentListAdapter;
import jp.quatenex.linemanga.android.data.Comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Comments on an episode, read, posted and deleted; the rules of the comment box. */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    private CommentListActivity open() {
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.createBookIntent(RuntimeEnvironment.getApplication(), "e401", 1)).setup().get();
        // A comment count above zero means the first load has come back; e401 starts with one
        // comment.
        Screens.waitFor(() -> activity.commentCount > 0);
        return activity;
    }

    @Test
    public void aPostedCommentIsListedAndADeletedOneLeaves() {
        CommentListActivity activity = open();
        assertEquals(1, activity.commentCount);
        post(activity, "Lovely art.");
        post(activity, "Second thought.");
        CommentListAdapter newest = activity.pagerAdapter.postFragment.adapter;
        CommentListAdapter liked = activity.pagerAdapter.iineFragment.adapter;
        // Both tabs must hold all three comments before the order is checked.
        Screens.waitFor(() -> newest.getCount() == 3 && liked.getCount() == 3);
        assertEquals("Second thought.", newest.getItem(0).getBody());
        assertEquals("Lovely art.", newest.getItem(1).getBody());
        assertEquals(3, activity.commentCount);

        ListView list = activity.pagerAdapter.postFragment.getView().findViewById(R.id.list);
        // Child 0 of the list is the newest row, the comment just posted.
        Screens.tap(list.getChildAt(0).findViewById(R.id.delete));
        DialogFragment confirm = (DialogFragment) Screens.shown(activity, "confirmToDelete");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        Screens.waitFor(() -> newest.getCount() == 2 && liked.getCount() == 2);
        assertEquals("Lovely art.", newest.getItem(0).getBody());
        assertEquals(2, activity.commentCount);
        // With two comments left, hasComment stays true.
        assertTrue(activity.hasComment);
    }

    @Test
    public void anIineTakenBackWhileTheOtherTabOpensShowsOnBothTabs() {
        CommentListActivity activity = open();
        CommentListAdapter newest = activity.pagerAdapter.postFragment.adapter;
        CommentListAdapter liked = activity.pagerAdapter.iineFragment.adapter;
        // byBen returns -1 until the comment is loaded, so this waits until both tabs contain it.
        Screens.waitFor(() -> byBen(newest) >= 0 && byBen(liked) >= 0);
        Comment shown = newest.getItem(byBen(newest));
        assertTrue(shown.isFinOfIine());

        ListView list = activity.pagerAdapter.postFragment.getView().findViewById(R.id.list);
        // getChildAt indexes only the rows that are laid out, so the first visible position is
        // subtracted from the adapter index.
        list.getChildAt(byBen(newest) - list.getFirstVisiblePosition()).findViewById(R.id.iine_count).performClick();
        // the other tab is opened before the server answers
        activity.mListViewPager.setCurrentItem(1);
        // The wait is on the other tab's copy, so taking back the like must reach that tab's
        // adapter too.
        Screens.waitFor(() -> !liked.getItem(byBen(liked)).isFinOfIine());
        assertFalse(shown.isFinOfIine());
        // Both the row clicked and the other tab's row drop to zero likes.
        assertEquals(0, shown.getIineCount());
        assertEquals(0, liked.getItem(byBen(liked)).getIineCount());
    }

    /** The row of Ben's comment (id 1, which the signed-in member likes), or -1. */
    private static int byBen(CommentListAdapter adapter) {
        // The null check covers a tab whose adapter does not exist yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId() == 1) {
                return i;
            }
        }
        return -1;
    }

    /** Types the text, posts it and confirms; waits until the box takes another post. */
    private static void post(CommentListActivity activity, String text) {
        activity.mCommentView.setText(text);
        Screens.tap(activity.findViewById(R.id.post));
        DialogFragment confirm = (DialogFragment) Screens.shown(activity, "confirmToPost");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        // Waits for postInProgress to clear, so posts made back to back do not overlap.
        Screens.waitFor(() -> !activity.postInProgress);
    }

    @Test
    public void aBlankCommentIsRefusedAndALongOneCut() {
        CommentListActivity activity = open();
        // Whitespace alone counts as too short: a toast appears and no confirm dialog opens.
        activity.mCommentView.setText("   ");
        Screens.tap(activity.findViewById(R.id.post));
        assertEquals(activity.getString(jp.linebd.lbdmanga.R.string.error_comment_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirmToPost"));

        EditText box = activity.mCommentView;
        // A 600-character string of 'a' is cut to 500, and the status reads 500/500, so the limit
        // is 500.
        box.setText(new String(new char[600]).replace('\0', 'a'));
        assertEquals(500, box.getText().length());
        assertEquals("500/500", activity.mCommentStatusView.getText().toString());
    }
}
