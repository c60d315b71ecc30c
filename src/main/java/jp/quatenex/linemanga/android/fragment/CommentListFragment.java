/*
 * Shows a paged list of comments for one book or indies book, in a given sort order. The adapter
 * pulls pages through an inner source, which calls the book or indies API and appends each page to
 * the adapter's list and to a copy kept by the fragment. The fragment also keeps the last page
 * number and hasNext, so a source built for a new view continues where the old one stopped. An
 * inner event listener shows or hides the footer spinner, reports the total comment count and
 * shows errors. Row taps for report, delete and like are rate-limited and passed to an outside
 * Listener.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.ChunkedSource;
import jp.quatenex.linemanga.android.adapter.ChunkedSourceAdapter;
import jp.quatenex.linemanga.android.adapter.CommentListAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BookCommentListResponse;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.Comment;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.SortType;
import jp.quatenex.linemanga.android.utils.Utils;

public class CommentListFragment extends Fragment {

    // Extra
    private static final String KEY_SORT_TYPE = "KEY_SORT_TYPE";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_ITEM_TYPE = "KEY_ITEM_TYPE";
    private static final String KEY_ITEM_ID = "KEY_ITEM_ID";

    @InjectView(R.id.list)
    ListView mListView;

    private BookApi bookApi = LineManga.createApi(BookApi.class);
    private IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    private List<Comment> comments = new ArrayList<>();
    /**
     * Last page number the server returned, together with hasNext below; a source copies these on
     * its first load after reset.
     */
    private int page = 0;
    private boolean hasNext = true;
    private SortType sortType;
    private ItemType itemType;
    private String itemId;
    private int commentCount = 0;
    /**
     * Id of the best comment, taken from responses; -1 means none has been reported yet.
     */
    private int bestId = -1;

    // 連打防止
    private CheckIntervalBoolean intervalGuard = new CheckIntervalBoolean();

    /**
     * Clears the state a source restores from and the adapter's lists, and loads the first page
     * again.
     */
    public void resetPaging() {
        // The fragment's comment copy and paging state are cleared first, so any later restore
        // starts from page 0 with hasNext false until a response sets it again.
        comments.clear();
        page = 0;
        hasNext = false;
        adapter.comments.clear();
        adapter.clear();
    }

    // ListViewのフッター
    View footerProgressBar;

    /**
     * Both enums are stored as their int values so they fit in the Bundle; onCreate turns them
     * back with SortType.fromValue and ItemType.valueOf.
     */
    public static CommentListFragment newInstance(SortType sortType, ItemType itemType, String itemId) {
        CommentListFragment fragment = new CommentListFragment();

        final Bundle args = new Bundle();
        args.putInt(KEY_SORT_TYPE, sortType.value);
        args.putInt(KEY_ITEM_TYPE, itemType.getId());
        args.putString(KEY_ITEM_ID, itemId);
        fragment.setArguments(args);

        return fragment;
    }

    public CommentListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here rather than in onCreateView, so it and its loaded comments
        // outlive a rebuilt view.
        adapter = new CommentListAdapter(getContext());

        Bundle args = getArguments();
        if (args != null) {
            sortType = SortType.fromValue(args.getInt(KEY_SORT_TYPE));
            itemType = ItemType.valueOf(args.getInt(KEY_ITEM_TYPE));
            itemId = args.getString(KEY_ITEM_ID);
        }
        // Without arguments, sortType stays null and the adapter receives null.
        adapter.sortType = sortType;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(jp.linebd.lbdmanga.R.layout.fragment_comment_list, container, false);
        ButterKnife.inject(this, layout);

        // The footer is added as not selectable and stays hidden until the first load starts.
        mListView.setAdapter(adapter);
        View footer = inflater.inflate(jp.linebd.lbdmanga.R.layout.paging_footer, mListView, false);
        footerProgressBar = footer.findViewById(R.id.footer_progress_bar_base);
        footerProgressBar.setVisibility(View.GONE);
        mListView.addFooterView(footer, null, false);
        adapter.listener = new EventListenerImpl();

        // A new source is attached on every view creation; its restore step picks up the
        // fragment's saved page, and clear() runs only once the listener and source are in place.
        adapter.source = new ChunkedSourceImpl();
        adapter.clear();

        return layout;
    }

    /**
     * Feeds comment pages to ChunkedSourceAdapter. Its page and hasNext are local, and it fills
     * them from the fragment's saved values on the first load after reset().
     */
    private class ChunkedSourceImpl implements ChunkedSource<Comment> {
        private int page;
        private boolean hasNext;
        private boolean needsRestore;

        @Override
        public void reset() {
            page = 0;
            hasNext = true;
            needsRestore = true;
        }

        @Override
        public boolean hasMore() {
            return hasNext;
        }

        @Override
        public Collection<Comment> loadChunk() throws IOException {
            // Restore happens only at page 0 right after reset(). Example: the fragment saved page
            // 2 with hasNext true, so this load asks the API for page 3.
            if (page == 0 && needsRestore) {
                page = CommentListFragment.this.page;
                hasNext = CommentListFragment.this.hasNext;
                needsRestore = false;
            }

            BookCommentListResponse response = null;
            try {
                switch (itemType) {
                    case BOOK:
                        // The API is asked for page + 1, and page is then replaced by the number
                        // the response reports.
                        response = bookApi.getBookCommentList(itemId, page + 1, sortType.value).execute().body();
                        break;
                    case INDIES_BOOK:
                        response = indiesApi.getBookCommentList(itemId, page + 1, sortType.value).execute().body();
                        break;
                    // For any other item type no request is made, response stays null, and the
                    // method throws below.
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure of the call is turned into an IOException, which leads onError to
                // show the network error.
                throw new IOException("Invalid response.");
            }

            if (response != null && response.isValid()) {
                final BookCommentListResponse.Result result = response.getResult();
                commentCount = result.getCommentCount();
                // A null comment list counts as an empty page.
                final List<Comment> comments = result.getComments() != null ? result.getComments() : new ArrayList<Comment>();
                page = result.getPage();
                final int bestId = result.getBestId();
                // The stored best id is replaced only when the server sends one, so a best id from
                // an earlier page still marks matching comments on later pages.
                if (bestId != -1) {
                    CommentListFragment.this.bestId = bestId;
                }
                for (Comment comment : comments) {
                    if (comment.getId() == CommentListFragment.this.bestId) {
                        comment.setBest(true);
                    }
                }

                // Paging stops when the server says there is no next page, or when it sent no
                // comment list at all.
                hasNext = result.isHasNext() && result.getComments() != null;
                adapter.comments.addAll(comments);
                // The same chunk is added to the adapter's list and to the fragment's copy, and
                // the paging state is mirrored, so both stay in step for a later restore.
                CommentListFragment.this.comments.addAll(comments);
                CommentListFragment.this.page = page;
                CommentListFragment.this.hasNext = hasNext;
                needsRestore = false;
                return comments;
            }

            throw new IOException("Invalid response.");
        }
    }

    private class EventListenerImpl implements ChunkedSourceAdapter.EventListener {
        @Override
        public void onLoadStart() {
            footerProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadComplete() {
            footerProgressBar.setVisibility(View.GONE);
            if (listener != null) {
                // Sends the count from the most recent valid response.
                listener.onCommentCountLoaded(commentCount);
            }
        }

        @Override
        public void onError(Exception e) {
            footerProgressBar.setVisibility(View.GONE);
            // IOExceptions, such as a failed or invalid response, show the network message; any
            // other exception shows the default error in the activity.
            if (e instanceof IOException) {
                Utils.showNetworkError();
            } else {
                Utils.showDefaultError(getActivity());
            }
        }
    }

    @OnItemClick(R.id.list)
    void onListItemClick(View v, int position, long id) {
        // Ignores taps past the comment rows. Example: 10 comments, no header and one footer give
        // getCount 11, so position 10 (the footer) returns here.
        if (position >= mListView.getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount()) {
            return;
        }
        final Comment comment = (Comment) mListView.getItemAtPosition(position);

        // Picks the action from the id of the view passed in by the injector; other ids do
        // nothing.
        switch (v.getId()) {
            // 通報
            case R.id.report:
                // If checkInterval() returns true, the tap is dropped and no callback is made.
                if (intervalGuard.checkInterval()) {
                    break;
                }
                if (listener != null) {
                    listener.onReportComment(comment);
                }
                break;

            // 削除
            case R.id.delete:
                if (intervalGuard.checkInterval()) {
                    break;
                }
                if (listener != null) {
                    listener.onDeleteComment(comment);
                }
                break;
            case R.id.iine_count:
                if (intervalGuard.checkInterval()) {
                    // Returns instead of breaking, with the same effect, since nothing follows the
                    // switch.
                    return;
                }
                if (listener != null) {
                    listener.onIineClick(comment);
                }
                break;
        }
    }

    /**
     * Every callback has an empty default, so a subclass overrides only the events it needs.
     */
    public abstract static class Listener {
        public void onCommentCountLoaded(int count) { }
        public void onIineClick(Comment comment) { }
        public void onReportComment(Comment comment) { }
        public void onDeleteComment(Comment comment) { }
    }

    public Listener listener;
}
