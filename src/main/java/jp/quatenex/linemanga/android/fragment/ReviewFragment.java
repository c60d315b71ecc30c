/*
 * Shows a book's reviews in two paged lists, one per sort type (POST and IINE), with tabs that
 * switch which list is visible. The base class's scroll listener pages the list by calling
 * hasNextPage and loadNextPage, and loadReviews requests the next page for the current sort type.
 * BookReviewListCallback then appends the page to that sort type's adapter and updates the header
 * count, the empty view, the sub bar and the floating create-review button. Row buttons start a
 * confirmed delete, a report screen, or an iine toggle whose callback patches the review in both
 * lists. After a delete, or after the review input screen returns RESULT_OK, pending loads are
 * cancelled and, one second later, state is reset and the POST tab reloads from page 1. A local
 * broadcast marks other non-resumed instances for the same book so they reset when
 * onActivityCreated next runs.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ReviewInputActivity;
import jp.quatenex.linemanga.android.UserReportActivity;
import jp.quatenex.linemanga.android.adapter.ReviewAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.IineApi;
import jp.quatenex.linemanga.android.api.ReviewApi;
import jp.quatenex.linemanga.android.api.ReviewListResultResponse;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.SortType;
import jp.quatenex.linemanga.android.utils.Utils;

import retrofit2.Call;

public class ReviewFragment extends BaseAutoPagingListFragment {
    /**
     * Id of the best review, or -1 when none is known. It is only replaced when a response carries
     * a bestId other than -1, so a best review that arrives on a later page is still flagged.
     */
    private int bestReviewId = -1;
    private TextView countText;

    /**
     * Each flag holds the isHasNext value from the latest page of its sort type, and hasNextPage
     * returns the one for the visible tab. Both start false until a page arrives.
     */
    private boolean hasNextPost;
    private boolean hasNextIine;

    private ListView postList;
    /**
     * Stays null until the first POST page arrives while the POST tab is visible. The tab switch
     * treats null as "not loaded yet" and starts a fresh load, and resetState sets it back to
     * null.
     */
    private List<Review> postReviews;

    private View emptyView;

    /**
     * Used only to delete the book's review from the confirm dialog.
     */
    BookApi bookApi = LineManga.createApi(BookApi.class);
    private IineApi iineApi = LineManga.createApi(IineApi.class);
    private ReviewApi reviewApi = LineManga.createApi(ReviewApi.class);

    private ListView iineList;
    private List<Review> iineReviews;

    /**
     * Set when a page request for that sort type is enqueued, and cleared by the callback or by
     * cancelRequests. loadReviews returns early while the flag for the current sort is set, so
     * repeated scroll triggers send no duplicate page request. The two sorts are guarded
     * separately, so both tabs can load at once.
     */
    private boolean loadingPost;
    private boolean loadingIine;
    /**
     * Kept so that cancelRequests can cancel a page load that is still in flight.
     */
    private Call<ReviewListResultResponse> postCall;
    private Call<ReviewListResultResponse> iineCall;

    /**
     * Only one iine toggle runs at a time. updatingIine blocks further taps until the callback
     * finishes, and pendingIineReview is the row object the callback flips.
     */
    private boolean updatingIine;
    private Review pendingIineReview;

    /**
     * Shared by every row button in both lists. A tap is dropped whenever checkInterval() returns
     * true.
     */
    private CheckIntervalBoolean clickGuard = new CheckIntervalBoolean();

    private ReviewAdapter postAdapter;
    private ReviewAdapter iineAdapter;
    private ViewGroup postFooterProgress;
    private ViewGroup iineFooterProgress;
    private RelativeLayout createButtonLayout;

    private View progressLayout;

    /**
     * The visible tab. loadReviews, hasNextPage, loadNextPage, the analytics dimension and the
     * adapter choice in UpdateIineCallback all read it.
     */
    private SortType sortType = SortType.POST;

    private TextView iineTab;
    private TextView postTab;
    private View subbarLayout;

    private View postUnderBar;
    private View iineUnderBar;


    /**
     * Number of pages received so far for each sort type; the next request asks for count + 1. For
     * example, after two successful POST pages postPageCount is 2, so the next POST request asks
     * for page 3.
     */
    private int postPageCount = 0;
    private int iinePageCount = 0;

    /**
     * Stores item type BOOK and the book id, with no open-tab key, so onCreateView opens the POST
     * tab.
     */
    public static ReviewFragment newInstance(String bookId) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_item_type", ItemType.BOOK);
        args.putString("key_item_id", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tab is stored as sortType.name(). onCreateView only compares it with
     * SortType.IINE.name(), so any other value opens the POST tab.
     */
    public static ReviewFragment newInstanceWithSortType(String bookId, SortType sortType) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_item_type", ItemType.BOOK);
        args.putString("key_item_id", bookId);
        args.putString("key_open_tab", sortType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from the fragment arguments. Bundle.getString returns null when the key is absent,
     * which the broadcast receiver checks for.
     */
    final String getItemId() {
        return getArguments().getString("key_item_id");
    }

    /**
     * Written by reviewDeleteReceiver and consumed once in onActivityCreated.
     */
    private boolean needsReset;
    /**
     * Acts only while this fragment is not resumed, so a visible instance ignores the broadcast.
     * needsReset is assigned the result of the id comparison, so a later broadcast for a different
     * book clears a flag that was set earlier.
     */
    private BroadcastReceiver reviewDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResumed() && intent != null) {
                if (getItemId() != null) {
                    needsReset = getItemId().equals(intent.getStringExtra("review_delete_book_id"));
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // Registered on attach and unregistered on detach, so the receiver keeps listening while
        // the view is destroyed and the fragment sits in the back stack.
        super.onAttach(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(reviewDeleteReceiver, new IntentFilter("filter_review_delete"));
    }

    @Override
    public void onDetach() {
        // Unregisters only when an activity is still available to get the LocalBroadcastManager.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reviewDeleteReceiver);
        }
        super.onDetach();
    }

    /**
     * Shared by the header post_review view and the floating create_review button. Request code 0
     * is what onActivityResult matches on.
     */
    private View.OnClickListener writeReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = ReviewInputActivity.createIntent(ReviewFragment.this.getActivity(), ItemType.BOOK, getItemId());
            startActivityForResult(intent, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds both lists with their own paging footers, click handlers and adapters, adds the
        // floating button to the activity, hides the main footer and tab widget, and preselects
        // the tab named in the arguments. The list progress starts hidden, and onActivityCreated
        // then shows it and loads.
        final View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.reviewlist, container, false);

        emptyView = view.findViewById(R.id.empty);
        postList = (ListView) view.findViewById(R.id.list);
        // The paging footer is not selectable, and its progress base is stored in
        // footerProgressView before hideFooterProgress runs, so the POST footer starts hidden.
        View footerView = inflater.inflate(jp.linebd.lbdmanga.R.layout.paging_footer, postList, false);
        postFooterProgress = (ViewGroup) footerView.findViewById(R.id.footer_progress_bar_base);
        postList.addFooterView(footerView, null, false);
        footerProgressView = postFooterProgress;
        hideFooterProgress();
        postUnderBar = view.findViewById(R.id.under_bar_post);
        iineUnderBar = view.findViewById(R.id.under_bar_iine);
        // The inherited auto-paging listener drives paging together with the hasNextPage and
        // loadNextPage overrides below.
        postList.setOnScrollListener(new BaseAutoPagingListFragment.AutoPagingListScrollListener());
        postAdapter = new ReviewAdapter(getActivity());
        postAdapter.showDate = true;
        // Dispatches on the id of the clicked view. Rows without a delete, report or iine_count id
        // fall to the default branch and do nothing.
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footers are added as non-selectable, so the position resolves to a Review row.
                final Review review = (Review) postList.getItemAtPosition(position);
                switch (view.getId()) {
                    case R.id.delete:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                        builder.setMessageText(getString(jp.linebd.lbdmanga.R.string.review_delete_confirm))
                                .setOkText(getString(jp.linebd.lbdmanga.R.string.delete))
                                .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showListProgress();
                                        // The delete targets the book id rather than review.id.
                                        // Its callback hides the progress shown here on failure,
                                        // or reloads the list on success.
                                        bookApi.deleteBookReview(getItemId()).enqueue(new DeleteBookCommentCallback());
                                    }
                                });
                        builder.dialog.show(getChildFragmentManager(), "confirmToDelete");
                        break;

                    case R.id.report:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        // The report screen receives the review's id and body text.
                        startActivity(UserReportActivity.createReviewReportIntent(ReviewFragment.this.getActivity(), review.id, review.body));
                        break;

                    case R.id.iine_count:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        // A user's own post cannot be toggled, and a second tap while a toggle is
                        // pending is ignored.
                        if (updatingIine || review.isMyselfPost) {
                            return;
                        }
                        pendingIineReview = review;
                        updatingIine = true;
                        // A review already marked (finOfIine true) sends a cancel, otherwise a
                        // create. UpdateIineCallback flips the local state only after the server
                        // answers.
                        Call<ApiResponse> call = review.finOfIine ? iineApi.cancelReviewOrCommentByBookReviewId(review.id) : iineApi.createReviewOrCommentByBookReviewId(review.id);
                        call.enqueue(new UpdateIineCallback());
                        break;

                    default:
                        break;
                }
            }
        });

        // The IINE list mirrors the POST list, using the second footer slot that
        // hideSecondFooterProgress and loadNextPage's else branch act on.
        iineList = (ListView) view.findViewById(R.id.list2);
        View iineFooterView = inflater.inflate(jp.linebd.lbdmanga.R.layout.paging_footer, iineList, false);
        iineFooterProgress = (ViewGroup) iineFooterView.findViewById(R.id.footer_progress_bar_base);
        iineList.addFooterView(iineFooterView, null, false);
        secondFooterProgressView = iineFooterProgress;
        hideSecondFooterProgress();
        iineList.setOnScrollListener(new BaseAutoPagingListFragment.AutoPagingListScrollListener());
        iineAdapter = new ReviewAdapter(getActivity());
        iineAdapter.showDate = true;
        // Same handling as the POST list, but the row is read from iineList.
        iineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Review review = (Review) iineList.getItemAtPosition(position);
                switch (view.getId()) {
                    case R.id.delete:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                        builder.setMessageText(getString(jp.linebd.lbdmanga.R.string.review_delete_confirm))
                                .setOkText(getString(jp.linebd.lbdmanga.R.string.delete))
                                .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showListProgress();
                                        bookApi.deleteBookReview(getItemId()).enqueue(new DeleteBookCommentCallback());
                                    }
                                });
                        builder.dialog.show(getChildFragmentManager(), "confirmToDelete");
                        break;

                    case R.id.report:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        startActivity(UserReportActivity.createReviewReportIntent(ReviewFragment.this.getActivity(), review.id, review.body));
                        break;

                    case R.id.iine_count:
                        if (clickGuard.checkInterval()) {
                            return;
                        }
                        if (updatingIine || review.isMyselfPost) {
                            return;
                        }
                        pendingIineReview = review;
                        updatingIine = true;
                        Call<ApiResponse> call = review.finOfIine ? iineApi.cancelReviewOrCommentByBookReviewId(review.id) : iineApi.createReviewOrCommentByBookReviewId(review.id);
                        call.enqueue(new UpdateIineCallback());
                        break;

                    default:
                        break;
                }
            }
        });

        // The header starts with the plain review title. BookReviewListCallback replaces it with
        // the count once a page arrives.
        countText = (TextView) view.findViewById(R.id.header_center_text_title);
        countText.setText(jp.linebd.lbdmanga.R.string.review);
        countText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.post_review).setOnClickListener(writeReviewClickListener);
        progressLayout = view.findViewById(R.id.progress_layout);

        // The button is added to the activity's content frame, outside this fragment's view
        // hierarchy. onDestroyView must remove it explicitly, and it stays invisible until a
        // non-empty page arrives.
        ViewGroup activityContent = ((ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
        createButtonLayout = (RelativeLayout) inflater.inflate(jp.linebd.lbdmanga.R.layout.create_review_button_layout, null, false);
        ((TextView) createButtonLayout.findViewById(R.id.create_review)).setOnClickListener(writeReviewClickListener);
        createButtonLayout.setVisibility(View.INVISIBLE);
        activityContent.addView(createButtonLayout);

        // The main footer is hidden, and the tab widget too when the activity is a
        // LineMangaMainActivity whose tabHost and widget exist. onDestroyView reverses both.
        View mainFooter = activityContent.findViewById(R.id.main_footer_base);
        if (mainFooter != null) {
            mainFooter.setVisibility(View.INVISIBLE);
            if (getActivity() instanceof LineMangaMainActivity && ((LineMangaMainActivity) getActivity()).tabHost != null && ((LineMangaMainActivity) getActivity()).tabHost.getTabWidget() != null) {
                ((LineMangaMainActivity) getActivity()).tabHost.getTabWidget().setVisibility(View.INVISIBLE);
            }
        }

        // The spacer footers are added before setAdapter, which older ListView versions require
        // when adding footers.
        postList.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_create_review, postList, false), null, false);
        iineList.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_create_review, iineList, false), null, false);

        // Because the lists have footers, getAdapter() returns a wrapper, which is why the
        // callbacks unwrap WrapperListAdapter to reach the ReviewAdapter.
        postList.setAdapter(postAdapter);
        iineList.setAdapter(iineAdapter);

        iineTab = (TextView) view.findViewById(R.id.iine_tab_text);
        iineTab.setOnClickListener(tabClickListener);
        postTab = (TextView) view.findViewById(R.id.post_tab_text);
        postTab.setOnClickListener(tabClickListener);

        // The sub bar stays hidden until a page with reviews arrives.
        subbarLayout = view.findViewById(R.id.subbar_layout);
        subbarLayout.setVisibility(View.GONE);

        // Opening on IINE calls selectIineTab, which starts the IINE load because iineReviews is
        // still null. The loadReviews call in onActivityCreated then returns early on the
        // loadingIine guard.
        if (SortType.IINE.name().equals(getArguments().getString("key_open_tab"))) {
            iineTab.setSelected(true);
            postTab.setSelected(false);
            selectIineTab();
        } else {
            iineTab.setSelected(false);
            postTab.setSelected(true);
        }

        // The list progress starts hidden here, and onActivityCreated shows it again before
        // loading.
        hideProgress();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Map<String, String> dimensions = new HashMap<>();
        // Records the visible tab as "post" or "nice" under the oder_by key.
        dimensions.put("oder_by", sortType == SortType.POST ? "post" : "nice");

        LineAnalyticsUtil.trackScreenWithParams("review_list", dimensions);
    }

    /**
     * Undoes the changes onCreateView made outside this fragment's view: it removes the floating
     * button and restores the main footer and tab widget.
     */
    @Override
    public void onDestroyView() {
        DebugLog.trace();
        super.onDestroyView();

        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        decorView.removeView(createButtonLayout);
        View viewById = decorView.findViewById(R.id.main_footer_base);
        if (viewById != null) {
            viewById.setVisibility(View.VISIBLE);
            if (getActivity() instanceof LineMangaMainActivity && ((LineMangaMainActivity) getActivity()).tabHost != null && ((LineMangaMainActivity) getActivity()).tabHost.getTabWidget() != null) {
                ((LineMangaMainActivity) getActivity()).tabHost.getTabWidget().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switching to POST mirrors selectIineTab. The screen is tracked only when the tab really
     * changes, and a load starts only while postReviews is null.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.post_tab_text) {
                if (sortType != SortType.POST) {

                    Map<String, String> dimensions = new HashMap<>();
                    dimensions.put("oder_by", "post");

                    LineAnalyticsUtil.trackScreenWithParams("review_list", dimensions);
                }
                sortType = SortType.POST;
                iineTab.setSelected(false);
                postTab.setSelected(true);
                // A first visit, or a revisit after the first POST page arrived while the other
                // tab was showing, lands here. The footer is hidden, the full progress is shown,
                // refreshAdapter swaps in an empty adapter because sortType is already POST, and
                // page postPageCount + 1 is requested.
                if (postReviews == null) {
                    postFooterProgress.setVisibility(View.GONE);
                    showListProgress();
                    refreshAdapter();
                    loadReviews();
                }
                postList.setVisibility(View.VISIBLE);
                iineList.setVisibility(View.GONE);
                postUnderBar.setVisibility(View.VISIBLE);
                iineUnderBar.setVisibility(View.GONE);
            } else if (view.getId() == R.id.iine_tab_text) {
                selectIineTab();
            }
        }
    };

    /**
     * Requests page count + 1 for the current sort type and stores the call for cancellation. A
     * sort type that is already loading is skipped.
     */
    private void loadReviews() {
        if (sortType.value == SortType.POST.value && loadingPost) {
            return;
        }
        if (sortType.value == SortType.IINE.value && loadingIine) {
            return;
        }


        if (sortType.value == SortType.POST.value) {
            loadingPost = true;
            postCall = reviewApi.getBookReviewList(getItemId(), getPageCount(SortType.POST) + 1, SortType.POST.value);
            postCall.enqueue(new BookReviewListCallback(SortType.POST));
        } else if (sortType.value == SortType.IINE.value) {
            loadingIine = true;

            iineCall = reviewApi.getBookReviewList(getItemId(), getPageCount(SortType.IINE) + 1, SortType.IINE.value);
            iineCall.enqueue(new BookReviewListCallback(SortType.IINE));
        }

    }

    /**
     * Cancels any outstanding page call for either sort and clears its loading flag, so that a
     * reload after reset is not blocked by the loading guard.
     */
    private void cancelRequests() {
        if (postCall != null && !postCall.isCanceled()) {
            postCall.cancel();
            loadingPost = false;
        }
        if (iineCall != null && !iineCall.isCanceled()) {
            iineCall.cancel();
            loadingIine = false;
        }
    }


    /**
     * Tracks the screen only on an actual change, then loads the first IINE page while iineReviews
     * is null and shows the IINE list and under bar.
     */
    private void selectIineTab() {
        if (sortType != SortType.IINE) {

            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("oder_by", "nice");

            LineAnalyticsUtil.trackScreenWithParams("review_list", dimensions);
        }
        sortType = SortType.IINE;
        iineTab.setSelected(true);
        postTab.setSelected(false);
        if (iineReviews == null) {
            iineFooterProgress.setVisibility(View.GONE);
            showListProgress();
            refreshAdapter();
            loadReviews();
        }
        postList.setVisibility(View.GONE);
        iineList.setVisibility(View.VISIBLE);
        postUnderBar.setVisibility(View.GONE);
        iineUnderBar.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the answer to the review delete. On success it notifies other instances and reloads
     * after a delay. On failure it shows an error and removes the list progress.
     */
    class DeleteBookCommentCallback extends ApiCallback<ApiResponse> {

        @Override
        public void success(ApiResponse data) {
            super.success(data);
            // A response that arrives after the fragment has left its activity is ignored, because
            // getActivity() would be needed below.
            if (!isAdded()) {
                return;
            }
            LineManga.getToastUtility().show(jp.linebd.lbdmanga.R.string.delete_completion);
            // In-flight page loads are cancelled so that their results are not appended to
            // adapters that are about to be replaced.
            cancelRequests();
            final Handler handler = new Handler(Looper.getMainLooper());

            // The book id travels with the broadcast. Non-resumed instances for the same book set
            // needsReset, while this resumed instance ignores it.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("filter_review_delete").putExtra("review_delete_book_id", getItemId()));

            // After one second, if the fragment is still added, state is reset and the POST tab is
            // shown. Since postReviews is then null, a fresh adapter is created and page 1 is
            // loaded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isAdded()) {
                        resetState();
                        if (sortType != SortType.POST) {
                            Map<String, String> dimensions = new HashMap<>();
                            dimensions.put("oder_by", "post");
                            LineAnalyticsUtil.trackScreenWithParams("review_list", dimensions);
                        }
                        sortType = SortType.POST;
                        iineTab.setSelected(false);
                        postTab.setSelected(true);
                        if (postReviews == null) {
                            postFooterProgress.setVisibility(View.GONE);
                            showListProgress();
                            refreshAdapter();
                            loadReviews();
                        }
                        postList.setVisibility(View.VISIBLE);
                        iineList.setVisibility(View.GONE);
                        postUnderBar.setVisibility(View.VISIBLE);
                        iineUnderBar.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        }

        @Override
        public void failure(ApiResponse e) {
            super.failure(e);
            showError(jp.linebd.lbdmanga.R.string.error_delete_failed);
            hideProgress();
        }
    }

    /**
     * Applies a confirmed iine toggle to the pending review, then to the matching copy in the
     * other tab's adapter.
     */
    class UpdateIineCallback extends DefaultErrorApiCallback<ApiResponse> {

        @Override
        public void success(ApiResponse data) {
            super.success(data);
            if (pendingIineReview != null) {
                // The flip uses the pre-request state. For example, finOfIine false with iineCount
                // 4 becomes true with 5, and the reverse turns 5 back into 4.
                boolean newFinOfIine = !pendingIineReview.finOfIine;
                pendingIineReview.finOfIine = newFinOfIine;
                pendingIineReview.iineCount = pendingIineReview.iineCount + (newFinOfIine ? 1 : -1);
                // The adapter for the visible tab is picked by the fragment's current sortType.
                ReviewAdapter adapter = sortType == SortType.POST ? (ReviewAdapter) (postList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) postList.getAdapter()).getWrappedAdapter() : postList.getAdapter())
                        : (ReviewAdapter) (iineList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) iineList.getAdapter()).getWrappedAdapter() : iineList.getAdapter());
                adapter.notifyDataSetChanged();

                // Apply the same change to the review's copy in the other tab's list
                adapter = sortType == SortType.IINE ? (ReviewAdapter) (postList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) postList.getAdapter()).getWrappedAdapter() : postList.getAdapter())
                        : (ReviewAdapter) (iineList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) iineList.getAdapter()).getWrappedAdapter() : iineList.getAdapter());

                if (adapter != null) {
                    // Matching is by review id, because the other list holds its own Review
                    // objects for the same review.
                    for (Review review : adapter.reviews) {
                        if (pendingIineReview.id == review.id) {
                            review.finOfIine = newFinOfIine;
                            review.iineCount += newFinOfIine ? 1 : -1;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            // Cleared on both success and failure, so the next tap can send a toggle. On failure
            // the review is left unchanged.
            updatingIine = false;
        }

        @Override
        public void failure(ApiResponse e) {
            super.failure(e);
            updatingIine = false;
        }
    }

    /**
     * Holds the sort type the request was made for. That can differ from
     * ReviewFragment.this.sortType when the user switches tabs before the response arrives.
     */
    class BookReviewListCallback extends DefaultErrorApiCallback {
        private SortType sortType;

        public BookReviewListCallback(SortType sortType) {
            this.sortType = sortType;
        }

        @Override
        public void success(ApiResponse e) {
            ReviewListResultResponse response = (ReviewListResultResponse) e;
            super.success(response);
            // The progress is hidden and the loading flag cleared before the isAdded check, so a
            // response that arrives late still releases the loading guard.
            hideProgress();
            clearLoadingFlag();
            if (!isAdded() || getActivity() == null) return;

            switch (sortType) {
                case POST:
                    // Only a successful page advances the count. After a failure the same page
                    // number is requested again.
                    postPageCount = postPageCount + 1;
                    break;

                case IINE:
                    iinePageCount = iinePageCount + 1;
                    break;

                default:
                    break;
            }

            if (sortType == SortType.POST) {
                hideFooterProgress();
            } else if (sortType == SortType.IINE) {
                hideSecondFooterProgress();
            }

            ReviewAdapter adapter = null;
            if (sortType == SortType.POST) {
                adapter = (ReviewAdapter) (postList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) postList.getAdapter()).getWrappedAdapter() : postList.getAdapter());
            } else if (sortType == SortType.IINE) {
                adapter = (ReviewAdapter) (iineList.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) iineList.getAdapter()).getWrappedAdapter() : iineList.getAdapter());
            }

            // The total review count fills the header title and, when the list is empty, the empty
            // text.
            int reviewCount = response.getResult().getReviewCount();
            if (sortType == SortType.POST) {
                hasNextPost = response.getResult().isHasNext();
            } else if (sortType == SortType.IINE) {
                hasNextIine = response.getResult().isHasNext();
            }

            countText.setText(getString(jp.linebd.lbdmanga.R.string.review_with_no, Utils.formatCountMax9999(reviewCount)));

            int bestId = response.getResult().getBestId();
            if (bestId != -1) {
                bestReviewId = bestId;
            }
            ArrayList<Review> arrayList = response.getResult().getReviews();
            if (adapter != null) {
                for (Review review : arrayList) {
                    // Any review whose id equals the best id known so far is marked best,
                    // including one on a later page.
                    if (review.id == bestReviewId) {
                        review.isBest = true;
                    }
                    adapter.add(review);
                }

                adapter.reviews.addAll(arrayList);
                adapter.notifyDataSetChanged();
            }
            if (sortType == SortType.POST) {
                // The snapshot is taken only for the first page, and only while its tab is still
                // visible. Otherwise the field stays null, and the next switch to that tab reloads
                // it.
                if (postReviews == null && ReviewFragment.this.sortType == SortType.POST) {
                    postReviews = new ArrayList<>();
                    postReviews.addAll(arrayList);
                }
            } else if (sortType == SortType.IINE && ReviewFragment.this.sortType == SortType.IINE && iineReviews == null) {
                iineReviews = new ArrayList<>();
                iineReviews.addAll(arrayList);
            }

            // An empty result hides the list of the visible tab, chosen by the fragment's sortType
            // rather than the callback's. It shows the empty text unless the response is not
            // valid, and hides the sub bar and the floating button.
            if (adapter != null && adapter.isEmpty()) {
                if (ReviewFragment.this.sortType == SortType.POST) {
                    postList.setVisibility(View.GONE);
                } else {
                    iineList.setVisibility(View.GONE);
                }
                ((TextView) emptyView).setText(getString(jp.linebd.lbdmanga.R.string.review_count, Utils.formatCountMax9999(reviewCount)));
                if (!response.isValid()) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                subbarLayout.setVisibility(View.GONE);
                createButtonLayout.setVisibility(View.INVISIBLE);
                return;
            }
            if (ReviewFragment.this.sortType == SortType.POST) {
                postList.setVisibility(View.VISIBLE);
            } else {
                iineList.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
            subbarLayout.setVisibility(View.VISIBLE);
            createButtonLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Clears the loading flag of the sort type this callback was created for, not of the
         * visible tab.
         */
        private void clearLoadingFlag() {
            if (sortType.value == SortType.POST.value) {
                loadingPost = false;
            } else if (sortType.value == SortType.IINE.value) {
                loadingIine = false;
            }
        }

        @Override
        public void failure(ApiResponse ex) {
            // Only the progress and the loading flag are reset. The page count stays, so the next
            // scroll-triggered load asks for the same page.
            super.failure(ex);
            hideProgress();
            clearLoadingFlag();
        }
    }

    /**
     * sortType is set to IINE on purpose. The callers that then switch to POST see their "sortType
     * != POST" check pass, so the post view is recorded; onActivityCreated restores the selected
     * tab's sort type instead. Page counts return to 0, so the next request asks for page 1. The
     * hasNext flags and bestReviewId are left as they are.
     */
    private void resetState() {
        postReviews = null;
        iineReviews = null;
        sortType = SortType.IINE;
        iinePageCount = 0;
        postPageCount = 0;
    }

    /**
     * Replaces the adapter of the current sort type with an empty one, dropping rows already
     * shown. The caller must set sortType first.
     */
    private void refreshAdapter() {
        if (sortType == SortType.POST) {
            postAdapter = new ReviewAdapter(getActivity());
            postAdapter.showDate = true;
            postList.setAdapter(postAdapter);
        } else {
            iineAdapter = new ReviewAdapter(getActivity());
            iineAdapter.showDate = true;
            iineList.setAdapter(iineAdapter);
        }
    }

    /**
     * Returns 0 for any sort type other than IINE or POST, so such a request would ask for page 1.
     */
    private int getPageCount(SortType sortType) {
        switch (sortType) {
            case IINE:
                return iinePageCount;
            case POST:
                return postPageCount;

            default:
                break;
        }

        return 0;
    }

    /**
     * Runs after onCreateView has set the tab selection. A pending reset from the delete broadcast
     * is applied here, and sortType is then taken from postTab's selection because resetState
     * leaves it as IINE. Finally the next page of the current sort is requested.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showListProgress();

        if (needsReset) {
            needsReset = false;
            resetState();
            sortType = postTab.isSelected() ? SortType.POST : SortType.IINE;
        }

        loadReviews();
    }

    @Override
    protected final boolean hasNextPage() {
        return sortType == SortType.POST ? hasNextPost : hasNextIine;
    }

    @Override
    final void loadNextPage() {
        if ((ReviewFragment.this.sortType) == SortType.POST) {
            showFooterProgress();
        } else {
            if (secondFooterProgressView != null) {
                secondFooterProgressView.setVisibility(View.VISIBLE);
            }
        }
        loadReviews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            cancelRequests();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    resetState();
                    if (sortType != SortType.POST) {
                        Map<String, String> dimensions = new HashMap<>();
                        dimensions.put("oder_by", "post");
                        LineAnalyticsUtil.trackScreenWithParams("review_list", dimensions);
                    }
                    sortType = SortType.POST;
                    iineTab.setSelected(false);
                    postTab.setSelected(true);
                    if (postReviews == null) {
                        postFooterProgress.setVisibility(View.GONE);
                        showListProgress();
                        refreshAdapter();
                        loadReviews();
                    }
                    postList.setVisibility(View.VISIBLE);
                    iineList.setVisibility(View.GONE);
                    postUnderBar.setVisibility(View.VISIBLE);
                    iineUnderBar.setVisibility(View.GONE);
                }
            }, 1000);
        }
        // A cancelled input screen still cancels pending page loads. When the result carries
        // key_reject_by_gate, this fragment is popped and the activity, cast to
        // LineMangaMainActivity, switches to the STORE tab.
        if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED) {
            cancelRequests();
            if (data != null && data.getBooleanExtra("key_reject_by_gate", false)) {
                getFragmentManager().popBackStack();
                ((LineMangaMainActivity) getActivity()).selectTab(LineMangaBaseTabActivity.TabType.STORE);
            }
        }
    }

    /**
     * Checks progressLayout for null because callbacks and onActivityCreated may call it when no
     * view exists.
     */
    final void showListProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-checked for the same reason as showListProgress, since page and delete callbacks can
     * arrive without a view.
     */
    private void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }
}
