/*
 * Shows a paged list of MyComment posts fetched from CommentUserReportApi. From the list the user
 * can delete an entry, open the book or indies product it belongs to, or open its notification
 * screen. loadComments is the one fetch path: reload starts again at page 1, and loadNextPage, the
 * hook overridden for the base class's auto-paging scroll listener, appends the next page. The
 * comments field caches every loaded item across view rebuilds; the broadcast receiver sets it to
 * null, and onResume refetches when it is null or when the notification screen reported a
 * deletion. A delete stores its target in selectedComment, and the delete callbacks remove that
 * item from the cache and redraw one second later.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.PostNotificationActivity;
import jp.quatenex.linemanga.android.adapter.MyPostListAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.CommentDeleteResponse;
import jp.quatenex.linemanga.android.api.CommentUserReportApi;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MyComment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class MyPostListFragment extends BaseAutoPagingListFragment {

    @InjectView(jp.quatenex.linemanga.android.R.id.list)
    ListView mListView;
    @InjectView(jp.quatenex.linemanga.android.R.id.empty)
    View mEmptyView;
    @InjectView(jp.quatenex.linemanga.android.R.id.progress)
    View mProgressBar;

    /**
     * Built once per view in onCreateView; showComments refills it from either a fresh page or the
     * whole cached list.
     */
    private MyPostListAdapter adapter;
    /**
     * Taken from each successful response; reload sets it to false so no further page is reported
     * while page 1 is in flight.
     */
    private boolean hasNextPage;
    /**
     * One-based page number, replaced by the page the server reports on success and stepped back
     * by one on failure.
     */
    private int page;
    /**
     * Every item loaded so far across pages, kept beyond the view's life; null means nothing is
     * cached and the next onResume or onActivityCreated must reload.
     */
    private List<MyComment> comments;
    BookApi bookApi = LineManga.createApi(BookApi.class);
    IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    /**
     * Set from the notification screen's result and consumed by onResume, which then reloads.
     */
    private boolean commentDeleted;

    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.my_post_list_fragment, container, false);
        ButterKnife.inject(this, root);
        // The paging footer's progress bar is handed to the base class as footerProgressView and
        // stays hidden until a later page is requested.
        View footer = inflater.inflate(R.layout.paging_footer, mListView, false);
        View footerProgress = footer.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
        mListView.addFooterView(footer, null, false);
        footerProgressView = footerProgress;
        hideFooterProgress();
        // The extra header and footer spacers are added as non-selectable, so clicks on them are
        // not treated as items.
        mListView.addHeaderView(inflater.inflate(R.layout.header_extra_space, mListView, false), null, false);
        mListView.addFooterView(inflater.inflate(R.layout.footer_extra_space, mListView, false), null, false);
        mListView.setOnScrollListener(new BaseAutoPagingListFragment.AutoPagingListScrollListener());
        adapter = new MyPostListAdapter(getActivity());
        mListView.setAdapter(adapter);
        return root;
    }

    @Override
    final void loadNextPage() {
        // The page is advanced before the request; if it fails, the failure handler steps it back,
        // so a failed page 3 leaves page at 2 and the next paging call asks for page 3 again.
        page++;
        loadComments();
    }

    @Override
    final boolean hasNextPage() {
        return hasNextPage;
    }

    // Drops the cached list while in the background so it is reloaded when shown again.
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is only dropped while the fragment is not resumed. A null list makes
            // onResume (and onActivityCreated, when the view is rebuilt) call reload() instead of
            // reusing the cache.
            if (!isResumed() && comments != null) {
                comments.clear();
                comments = null;
            }
        }
    };

    /**
     * Listens for the four comment and review create and delete actions so that changes made
     * elsewhere invalidate the cache; onDetach removes the same receiver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("filter_comment_delete");
        filter.addAction("filter_review_delete");
        filter.addAction("filter_comment_create");
        filter.addAction("filter_review_create");
        LocalBroadcastManager.getInstance(activity).registerReceiver(commentReceiver, filter);
    }

    @Override
    public void onDetach() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);
        }
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A cache that outlived the old view is redrawn as a full refresh without a request.
        if (comments != null) {
            showComments(comments, true);
        } else {
            reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 1111 is the request code used when opening PostNotificationActivity from a notification
        // click; the flag it stores is read in onResume.
        if (resultCode == Activity.RESULT_OK && requestCode == 1111) {
            commentDeleted = data.getBooleanExtra("comment_deleted", false);
        }
    }

    final void reload() {
        hasNextPage = false;
        page = 1;
        loadComments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reload so that a single reported deletion causes only one
        // refetch.
        if (commentDeleted || comments == null) {
            commentDeleted = false;
            reload();
        }
        // The screen view is logged on every resume with an empty parameter map.
        LineAnalyticsUtil.trackScreenWithParams("post_history", new HashMap());
    }

    private CommentUserReportApi commentUserReportApi = LineManga.createApi(CommentUserReportApi.class);

    private void loadComments() {
        // Only one request runs at a time; a call made while one is pending is dropped without
        // changing page back.
        if (isLoading) {
            return;
        }
        setLoading(true);
        // Page 1 shows the full-screen progress view, and later pages show only the footer
        // spinner.
        if (page == 1) {
            showProgressView();
        } else {
            showFooterProgress();
        }
        commentUserReportApi.getCommentList(page).enqueue(
                new DefaultErrorApiCallback<CommentUserReportApi.CommentListResponse>() {
                    @Override
                    public void success(CommentUserReportApi.CommentListResponse commentListResponse) {
                        super.success(commentListResponse);
                        setLoading(false);
                        hideProgress();
                        hideFooterProgress();
                        final CommentUserReportApi.CommentListResponse.Result result = commentListResponse
                                .getResult();
                        hasNextPage = result.isHasNext();
                        page = result.getPage();
                        if (comments == null) {
                            comments = new ArrayList<MyComment>();
                        }
                        // Page 1 replaces the cache instead of appending, so a reload does not
                        // duplicate items; later pages add their items to the end.
                        if (page == 1) {
                            comments.clear();
                        }
                        if (result.getComments() != null) {
                            comments.addAll(result.getComments());
                        }
                        // Only the newly received items are passed, with refresh only for page 1:
                        // for page 2 the adapter keeps page 1's rows and appends page 2's.
                        showComments(result.getComments(), page == 1);
                    }

                    @Override
                    public void failure(ApiResponse commentListResponse) {
                        super.failure(commentListResponse);
                        // Page 1 is never stepped below 1, since reload always asks for page 1
                        // again.
                        if (page > 1) {
                            page--;
                        }
                        setLoading(false);
                        hideProgress();
                        hideFooterProgress();
                    }
                });
    }

    @OnItemClick(jp.quatenex.linemanga.android.R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (position >= adapter.getCount()) {
            return;
        }
        final MyComment item = (MyComment) adapter.getItem(position);
        // The clicked view's id picks the action: the delete button, the item body, or the
        // notification marker.
        switch (view.getId()) {
        case jp.quatenex.linemanga.android.R.id.delete:
            // Kept in a field because the dialog's OK listener and the delete callbacks read it
            // after this method returns.
            selectedComment = item;
            CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
            builder.setMessageText(getString(R.string.post_delete_confirm))
                    .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                    .setOkText(getString(R.string.delete)).setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedComment == null || selectedComment.getEntity() == null) {
                                return;
                            }
                            MyComment.Entity entity = selectedComment.getEntity();
                            showProgressView();
                            // Comment type 1 is deleted as a comment through the API that matches
                            // the entity type; any other type is deleted as a review by the
                            // entity's id.
                            if (selectedComment.getCommentType() == 1) {
                                // Enum valueOf throws IllegalArgumentException when the type
                                // string matches no ItemType constant.
                                ItemType type = ItemType.valueOf(entity.getType());
                                switch (type) {
                                case BOOK:
                                    bookApi.deleteCommentByBookCommentId(selectedComment.getBookCommentId())
                                            .enqueue(commentDeleteCallback);
                                    break;
                                case INDIES_BOOK:
                                    indiesApi.deleteCommentByIndiesBookCommentId(
                                            selectedComment.getIndiesBookCommentId()).enqueue(commentDeleteCallback);
                                    break;
                                default:
                                    // No request is sent for other types, so the progress view
                                    // shown above is hidden here.
                                    hideProgress();
                                    break;
                                }
                            } else {
                                String bookId = entity.getId();
                                bookApi.deleteBookReview(bookId).enqueue(reviewDeleteCallback);
                            }
                        }
                    });
            builder.dialog.show(getChildFragmentManager(), "CONFIRM_TO_DELETE");
            break;
        case jp.quatenex.linemanga.android.R.id.item_base:
            MyComment.Entity entity = item.getEntity();
            if (entity == null) {
                break;
            }
            ItemType type = ItemType.valueOf(entity.getType());
            switch (type) {
            case BOOK:
                // Periodic books open by product id; other books open a detail screen for a Book
                // carrying only its id.
                if (entity.isPeriodic()) {
                    openProductById(entity.getProductId());
                } else {
                    String mangaId = entity.getId();
                    Book book = new Book();
                    book.id = mangaId;
                    openBookDetail(book, null);
                }
                break;
            case INDIES_BOOK:
                String indiesId = entity.getProductId();
                IndiesProduct product = new IndiesProduct();
                product.setId(indiesId);
                openIndiesProduct(product);
                break;
            default:
                break;
            }
            break;
        case jp.quatenex.linemanga.android.R.id.notification:
            // The item is marked read locally and redrawn before the notification screen opens
            // with request code 1111.
            if (!item.isRead()) {
                item.setRead(true);
                adapter.notifyDataSetChanged();
            }
            startActivityForResult(PostNotificationActivity.createIntent(getActivity(), item.getReportId()),
                    1111);
            break;
        }
    }

    /**
     * Shared by the confirmation dialog and both delete callbacks, and cleared after each answer.
     */
    MyComment selectedComment;
    DefaultErrorApiCallback<ApiResponse> reviewDeleteCallback = new DefaultErrorApiCallback<ApiResponse>() {
        @Override
        public void failure(ApiResponse arg) {
            super.failure(arg);
            hideProgress();
            selectedComment = null;
        }

        @Override
        public void success(ApiResponse arg) {
            super.success(arg);
            Intent intent = new Intent("filter_review_delete");
            // The book id must be read before selectedComment is cleared below; this fragment's
            // own receiver drops the cache only while it is not resumed.
            intent.putExtra("review_delete_book_id", selectedComment.getEntity().getId());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            comments.remove(selectedComment);
            selectedComment = null;
            // The redraw and the hiding of the progress view wait 1000 ms, so the progress view
            // stays up until the shortened list is shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showComments(comments, true);
                    hideProgress();
                }
            }, 1000L);
        }
    };

    ApiCallback<CommentDeleteResponse> commentDeleteCallback = new ApiCallback<CommentDeleteResponse>() {
        @Override
        public void failure(ApiResponse arg) {
            super.failure(arg);
            // A failed comment delete shows error_delete_failed and leaves the list unchanged.
            showError(R.string.error_delete_failed);
            hideProgress();
            selectedComment = null;
        }

        @Override
        public void success(CommentDeleteResponse arg) {
            super.success(arg);
            comments.remove(selectedComment);
            selectedComment = null;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showComments(comments, true);
                    hideProgress();
                }
            }, 1000L);
            // Other listeners are told of the deletion after the local redraw has been scheduled.
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("filter_comment_delete"));
        }
    };

    /**
     * When isRefresh is true the adapter is cleared first; a null list adds nothing but still
     * updates the empty state, so a first page with no comments shows the empty view and hides the
     * list.
     */
    private void showComments(List<MyComment> commentList, boolean isRefresh) {
        if (isRefresh) {
            adapter.clear();
        }
        if (commentList != null) {
            adapter.addAll(commentList);
            adapter.notifyDataSetChanged();
        }
        if (adapter.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null checks let the progress helpers be called while no view has been injected.
     */
    final void showProgressView() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
