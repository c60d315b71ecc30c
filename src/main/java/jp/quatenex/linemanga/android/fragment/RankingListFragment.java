/*
 * Shows one paged list of books for a ranking genre, fetching pages from the TagApi endpoint
 * chosen by the genre type given at creation and appending each page to a ListTypeItemAdapter.
 * createInstance stores the genre and genre type in the arguments, onCreate picks the adapter's
 * list type from them, and onCreateView builds the list with header and footer spacers and a
 * scroll listener that requests the next page near the end. loadData and responseCallback share
 * pageNumber, autoLoading and isLoading, and each response records the page just received and
 * whether more remain. The parent fragment must implement RankingListListener and is told when the
 * list reaches its top or bottom and when a load fails. Purchase events from EventBus, received
 * only while resumed, trigger a thumbnail animation.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.StoreRankingListResponse;
import jp.quatenex.linemanga.android.api.TagApi;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.ui.NavBarHookScrollListener;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.PurchaseAnimationUtils;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

import retrofit2.Call;

public class RankingListFragment extends BaseAutoLoadAndPagingListFragment {
    /**
     * Callbacks to the parent fragment; each one receives this fragment's genre, so one parent can
     * serve several lists.
     */
    protected interface RankingListListener {
        void onGenreRefresh(RankingGenre rankingGenre);

        void onGenreScrolledToEnd(RankingGenre rankingGenre);

        void onGenreLoadFailed(RankingGenre rankingGenre, ApiResponse apiResponse);
    }

    private RelativeLayout animationLayout;
    private ListTypeItemAdapter adapter;
    /**
     * Wall-clock time in ms of the last cache reset; it starts at 0, so the first
     * onActivityCreated always treats the cache as expired and clears the list.
     */
    private long lastLoadTime;
    /**
     * Snapshot of the adapter rows taken in onSaveInstanceState and re-added in onActivityCreated
     * when a saved state is passed in.
     */
    private ArrayList<BookDTO> savedBooks;
    private View headerSpacer;
    private ImageView animationImage;
    private View progressView;
    private NavBarHookScrollListener navBarScrollListener;
    /**
     * Set in onAttach from the parent fragment.
     */
    RankingListListener listener;
    ListView listView;

    /**
     * Created once per fragment instance; every page request goes through it.
     */
    private TagApi tagApi = LineManga.createApi(TagApi.class);

    /**
     * Both values go into the arguments Bundle so they survive fragment re-creation; getGenre and
     * getGenreType read them back with the same keys, which differ in case and must match exactly.
     */
    public static RankingListFragment createInstance(RankingGenre genre,
            GenreApi.GenreType genreType) {
        RankingListFragment rankingListFragment = new RankingListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_genre", genre);
        bundle.putSerializable("KEY_GENRE_TYPE", genreType);
        rankingListFragment.setArguments(bundle);
        return rankingListFragment;
    }

    public final RankingGenre getGenre() {
        return (RankingGenre) getArguments().getSerializable("key_genre");
    }

    private GenreApi.GenreType getGenreType() {
        return (GenreApi.GenreType) getArguments().getSerializable("KEY_GENRE_TYPE");
    }

    public void onCreate(Bundle savedInstanceState) {
        DebugLog.log("genre:%s", getGenre().name);
        super.onCreate(savedInstanceState);
        ListTypeItemAdapter.ListType listType = ListTypeItemAdapter.ListType.RANKING;

        // Maps the genre type to the adapter's list type; any other type, or none, keeps RANKING.
        if (getGenreType() == GenreApi.GenreType.FREE_BOOK_NEW) {
            listType = ListTypeItemAdapter.ListType.FREE_BOOK_NEW;
        } else
            if (getGenreType() == GenreApi.GenreType.FREE_BOOK_RANKING) {
                listType = ListTypeItemAdapter.ListType.FREE_BOOK_RANKING;
            } else {
                if (getGenreType() == GenreApi.GenreType.BOOK_RANKING) {
                    listType = ListTypeItemAdapter.ListType.BOOK_RANKING;
                } else if (getGenreType() == GenreApi.GenreType.BOOK_NEW) {
                    listType = ListTypeItemAdapter.ListType.BOOK_NEW;
                }
            }

        adapter = new ListTypeItemAdapter(getActivity(), listType, getGenre().name);
        // Middle-size thumbnails are requested for every row.
        adapter.imageSizeType = ThumbnailsUtil.ImageSizeType.MIDDLE;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The listener must be the parent fragment, not the activity; attaching this fragment
        // anywhere else fails at once with ClassCastException.
        if (getParentFragment() != null && getParentFragment() instanceof RankingListListener) {
            listener = (RankingListListener) getParentFragment();
        } else {
            throw new ClassCastException(
                    activity.toString() + " must implement RankingListListener");
        }
    }

    /**
     * When true, an extra header spacer is added below the first one; it is read only in
     * onCreateView, so it must be set before the view is created.
     */
    boolean showInnerTabSpace = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log("genre:%s :%s", getGenre().name, this);
        View view = inflater.inflate(R.layout.ranking_list_main, container, false);
        this.progressView = view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        listView = (ListView) view.findViewById(jp.quatenex.linemanga.android.R.id.booklist);

        listView.setOnItemClickListener(new ListTypeItemAdapterItemClickListener());

        // Footer holding the paging progress bar; it is added as not selectable so it can't be
        // clicked, and is hidden until a load starts.
        View footerView = inflater.inflate(R.layout.paging_footer, listView, false);
        View progressBar = footerView.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
        listView.addFooterView(footerView, null, false);
        footerProgressView = progressBar;
        hideFooterProgress();

        View spacerView = inflater.inflate(R.layout.header_extra_space_for_ranking_spacer,
                listView, false);
        headerSpacer = spacerView.findViewById(jp.quatenex.linemanga.android.R.id.header_spacer);
        // Header spacers take list positions, so the first book sits at position 1 or 2 depending
        // on showInnerTabSpace.
        listView.addHeaderView(spacerView, null, false);

        if (showInnerTabSpace) {
            View innerTabSpacerView = inflater.inflate(R.layout.list_extra_space_for_inner_tab,
                    listView,
                    false);
            listView.addHeaderView(innerTabSpacerView, null, false);
        }

        listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false),
                null,
                false);
        listView.setOnScrollListener(new AutoPagingListScrollListener());
        loadingView = view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        listView.setAdapter(adapter);
        // A ListView keeps one scroll listener, so this one takes over from the paging listener
        // set above and does both jobs: it starts the next page and passes the remaining scroll
        // events on to the nav bar logic.
        navBarScrollListener = new NavBarHookScrollListener(2) {
            // Keeps the offline error to one message per run of blocked attempts; it is reset once
            // a load starts.
            private boolean networkErrorShown;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Load the next page when near the end of the list
                if (visibleItemCount != 0 && (firstVisibleItem + visibleItemCount >=
                        totalItemCount - 5) && !isLoading && autoLoading) {
                    // Fires once the last visible row is within five of totalItemCount, which
                    // counts header and footer rows too; e.g. 30 total, first 20 and 6 visible
                    // gives 26 >= 25, so a page loads. isLoading blocks duplicate requests and
                    // autoLoading stops paging after the server reports no next page.
                    if (LineManga.getInstance().networkConnected) {
                        RankingListFragment.this.loadNextPage();
                        networkErrorShown = false;
                    } else if (!networkErrorShown) {
                        Utils.showNetworkError();
                        networkErrorShown = true;
                    }
                }
                // While a page is loading and the very last row is on screen, the event is dropped
                // so the parent's nav bar handling does not see it.
                if (isLoading && (visibleItemCount != 0) && firstVisibleItem + visibleItemCount ==
                        totalItemCount) {
                    return;
                }
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            @Override
            public final void onTopReached() {
                if (listener != null) {
                    listener.onGenreRefresh(getGenre());
                }
            }

            @Override
            public final void onBottomReached() {
                if (listener != null) {
                    listener.onGenreScrolledToEnd(getGenre());
                }
            }

            @Override
            public final void onScrollSettled() {
                boolean isShowTopTabs = false;
                // isShowTopTabs is the inverse of the parent RankingFragment's isShowBottomTabs;
                // with any other parent it stays false and nothing happens.
                if (getParentFragment() instanceof RankingFragment) {
                    isShowTopTabs =
                            !((RankingFragment) getParentFragment()).navBarDelegator.isShowBottomTabs;
                }
                if (isShowTopTabs) {
                    if (listener != null) {
                        // Position 1 is the row just after the first header spacer.
                        listView.setSelection(1);
                        listener.onGenreRefresh(getGenre());
                    }

                }
            }
        };
        listView.setOnScrollListener(navBarScrollListener);

        animationImage = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.item_image_for_animation);
        animationLayout = (RelativeLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_layout_for_anim);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.log("genre:%s", getGenre().name);
        // Rows are restored only when a saved state is passed in, and they come from the
        // savedBooks field.
        if (savedInstanceState != null) {
            if (savedBooks != null && adapter != null) {
                adapter.addAll(savedBooks);
                adapter.notifyDataSetChanged();
            }
            this.pageNumber = pageNumber;
            this.autoLoading = autoLoading;
        }

        long currentTime = System.currentTimeMillis();
        // Four hours: 60 * 60 * 1000 * 4 = 14,400,000 ms.
        long CACHE_EXPIRED = 60 * 60 * 1000 * 4;
        long cacheExpired = lastLoadTime + CACHE_EXPIRED;

        DebugLog.log(
                "mLastTimeLoadItem = %d currentTime = %d, Cache expired = %d  Expired = %b" +
                        " adapter = %s", lastLoadTime, currentTime, cacheExpired,
                (cacheExpired < currentTime), adapter
        );


        // cache expired
        if (lastLoadTime + CACHE_EXPIRED < currentTime) {
            // Expiry drops every row and resets paging to page 0, so the next load starts again
            // from page 1.
            lastLoadTime = currentTime;
            adapter.clear();
            this.pageNumber = 0;
            this.autoLoading = false;
            adapter.notifyDataSetChanged();
        }
        super.onActivityCreated(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        // Guarded because EventBus throws when a subscriber that is already registered registers
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onPause() {
        super.onPause();
        // Pairs with onResume so purchase events arrive only while the fragment is in the
        // foreground.
        EventBus.getDefault().unregister(this);
    }

    public void onStop() {
        super.onStop();
        if (navBarScrollListener != null) {
            // Clears the nav bar listener's scroll tracking so old state does not carry over when
            // the fragment comes back.
            navBarScrollListener.reset();
        }
    }

    public void onDestroy() {
        DebugLog.log("genre:%s :%s", getGenre().name, this);
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        DebugLog.log("genre:%s :%s", getGenre().name, this);
        super.onSaveInstanceState(outState);

        // Copies every adapter row in order; an empty adapter gives an empty list, not null.
        ArrayList savedBooks = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                savedBooks.add(adapter.getItem(i));
            }
        }
        this.savedBooks = savedBooks;
    }

    @Override
    protected final void loadData() {
        // Skips while a request is pending; showLoading is called after each enqueue and
        // hideLoading in both callback paths.
        if (isLoading) {
            return;
        }
        RankingGenre genre = getGenre();
        if (genre == null || genre.type == null) {
            return;
        }

        // Requests the page after the last one received; e.g. pageNumber 0 after a reset fetches
        // page 1, and a response reporting page 3 makes the next call ask for page 4.
        int page = this.pageNumber + 1;

        Call<StoreRankingListResponse> call;
        GenreApi.GenreType genreType = getGenreType();

        // Each genre type has its own endpoint; any other type returns before the spinner is
        // shown, so no request starts.
        switch (genreType) {
            case BOOK_RANKING:
                call = tagApi.getBookRanking(genre.id, page);
                break;
            case FREE_BOOK_RANKING:
                call = tagApi.getFreeBookRankingList(genre.id, page);
                break;
            case BOOK_NEW:
                call = tagApi.getNewBookList(genre.id, page);
                break;
            case FREE_BOOK_NEW:
                call = tagApi.getFreeNewBookList(genre.id, page);
                break;
            default:
                return;
        }

        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        // Runs asynchronously; the result arrives in responseCallback.
        call.enqueue(responseCallback);
        showLoading();
    }

    private ApiCallback<StoreRankingListResponse>
            responseCallback = new ApiCallback() {
        @Override
        public void success(ApiResponse baseResponse) {
            StoreRankingListResponse rankingResponse = (StoreRankingListResponse) baseResponse;
            super.success(rankingResponse);
            // The response can arrive after the fragment is detached; the adapter is then left
            // alone, but the loading indicators are still hidden.
            if (RankingListFragment.this.isAdded()) {
                StoreRankingListResponse.Result result = rankingResponse.getResult();
                // When hasNext is false, auto paging turns off and the scroll listener stops
                // requesting pages.
                autoLoading = result.isHasNext();
                pageNumber = result.getPage();
                // Only one payload is used, checked in the order products, books, items; a
                // response with none of them leaves the list unchanged.
                if (result.hasData()) {
                    adapter.addAll(result.getProducts());
                    adapter.notifyDataSetChanged();
                } else if (result.hasBooks()) {
                    adapter.addAll(result.getBooks());
                    adapter.notifyDataSetChanged();
                } else if (result.hasItems()) {
                    adapter.addAll(result.getItems());
                    adapter.notifyDataSetChanged();
                }
            }
            RankingListFragment.this.hideLoading();

            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

        }

        @Override
        public void failure(ApiResponse errorInfo) {
            super.failure(errorInfo);
            if (RankingListFragment.this.isAdded()) {
                // The parent decides how to report the error; pageNumber and autoLoading are
                // unchanged, so a later scroll asks for the same page again.
                listener.onGenreLoadFailed(getGenre(), errorInfo);
            }
            RankingListFragment.this.hideLoading();
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows or collapses the top spacer; does nothing before onCreateView has found it.
     */
    public final void setHeaderSpacerVisible(boolean bool) {
        if (headerSpacer != null) {
            headerSpacer.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final void loadNextPage() {
        // Paging uses the same call as the first load, because loadData always fetches pageNumber
        // + 1.
        loadData();
    }

    @Override
    protected final BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onEvent(StoreBookPurchaseSuccessEvent event) {
        super.onEvent(event);
        // selectedItem comes from the base class; the helper returns whether a thumbnail was
        // placed, and the animation plays only then.
        boolean showAnimation =
                PurchaseAnimationUtils.showPurchaseThumbnail(getActivity(), selectedItem, animationImage,
                        animationLayout, adapter);
        if (showAnimation) {
            PurchaseAnimationUtils.playPurchaseAnimation(getActivity(), animationLayout);
        }
    }
}
