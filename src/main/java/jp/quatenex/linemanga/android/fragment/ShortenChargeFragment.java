/*
 * Shows a periodic product's charge timer and a list of friends the user can share with to shorten
 * that timer, with a search over the list. onCreate reads the product from the arguments.
 * onCreateView binds the views and gives one ShortenChargeFriendListAdapter to both the main grid
 * and the search grid. onResume refreshes the product detail and starts paging through friends.
 * Network callbacks update the flags loadingProductDetail, loadingFriends, completingMovieReward
 * and completePending, which block duplicate requests and keep a movie-reward completion for the
 * next onResume when the fragment is detached. bindProduct redraws the timer and intro texts from
 * the current product, and updateHeaderScale shrinks the timer header as the grid scrolls.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ShortenChargeActivity;
import jp.quatenex.linemanga.android.adapter.ShortenChargeFriendListAdapter;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.api.TimeShorteningApi;
import jp.quatenex.linemanga.android.data.FriendData;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.SectorProgressBar;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class ShortenChargeFragment extends BaseFragment {
    /**
     * Replaced by the product in each successful loadProductDetail response; the send handler and
     * bindProduct read this field.
     */
    Product product;
    ShortenChargeFriendListAdapter friendListAdapter;

    /**
     * loadingProductDetail and loadingFriends block overlapping requests, and
     * completingMovieReward blocks a second completeMovieReward. completePending records a
     * completion that could not be sent while detached. hasNextPage and noFriendsFound come from
     * the friend pages.
     */
    private boolean completingMovieReward, completePending, loadingProductDetail, loadingFriends, hasNextPage,
            noFriendsFound;
    /**
     * productContentHeight caches the timer view's first nonzero measured height. page is the last
     * friend page the server returned, and is 0 before any page arrives.
     */
    private int productContentHeight, page;

    @InjectView(R.id.list) HeaderFooterGridView mGridView;
    @InjectView(R.id.search_list) HeaderFooterGridView mSearchGridView;
    @InjectView(R.id.search_hint) View mSearchHint;
    @InjectView(R.id.header_center_text_title) TextView mHeaderText;
    @InjectView(R.id.progress) ProgressBar mProgressBar;
    @InjectView(R.id.product_content) View mProductContentView;
    @InjectView(R.id.cover_layout) View mCoverLayout;
    @InjectView(R.id.search_layout) View mSearchLayout;
    @InjectView(R.id.search_edit_text) EditText mSearchEditText;
    @InjectView(R.id.search_clear_button) View mSearchClearButton;

    private ProductApi productApi = LineManga.createApi(ProductApi.class);
    TimeShorteningApi timeShorteningApi = LineManga.createApi(TimeShorteningApi.class);
    private View headerView;
    private ShortenChargeActivity shortenChargeActivity;

    /**
     * Stores the product and the book id in the arguments; onCreate reads the product back, and
     * completeMovieReward sends book_id to the server.
     */
    public static ShortenChargeFragment newInstance(Product product, String bookId) {
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putString("book_id", bookId);
        ShortenChargeFragment instance = new ShortenChargeFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, a host that is not a ShortenChargeActivity, or a product without an
        // id each close the screen through closeFragment; the instanceof check guards the cast on
        // the next lines.
        if (getArguments() == null) {
            closeFragment();
            return;
        }
        if (!(getActivity() instanceof ShortenChargeActivity)) {
            closeFragment();
            return;
        }

        shortenChargeActivity = (ShortenChargeActivity) getActivity();

        product = (Product) getArguments().getSerializable("product");

        if (product != null && !TextUtils.isEmpty(product.id)) {
            // Movie reward is always turned off on this screen
            product.enableMovieReward = false;
            // With page at 0, the first loadFriends request asks for page 1 and shows the progress
            // bar.
            page = 0;
            friendListAdapter = new ShortenChargeFriendListAdapter(getActivity());
            // Passes the forced-off flag and canVideoReward so the adapter's rows match the
            // product before any request returns.
            friendListAdapter.setCmState(product.enableMovieReward, product.canVideoReward);
        } else {
            closeFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A completion deferred while detached is sent first. Otherwise the product detail is
        // refreshed without a progress bar, unless the friend list already came back empty.
        // loadFriends runs on every resume but returns at once while a load is running or after
        // the last page.
        if (completePending) {
            completeMovieReward();
        } else if (!noFriendsFound) {
            loadProductDetail(false);
        }
        loadFriends();
    }

    /**
     * When the host implements InTabFragmentListener, only markTabAccessed is called. Any other
     * attached host activity is finished, and a detached fragment does nothing.
     */
    private void closeFragment() {
        if (getActivity() instanceof BaseInTabFragment.InTabFragmentListener) {
            ((BaseInTabFragment.InTabFragmentListener)getActivity()).markTabAccessed();
        } else if(getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View top = inflater.inflate(jp.linebd.lbdmanga.R.layout.shorten_charge_fragment, container, false);
        // Must run before any m-prefixed view field is used; it fills them through
        // ShortenChargeFragment$$ViewInjector.
        ButterKnife.inject(this, top);

        mHeaderText.setVisibility(View.VISIBLE);
        mHeaderText.setText(jp.linebd.lbdmanga.R.string.shorten_charge_friend_header);

        // The header is inflated with the grid as parent so it gets layout params, but it is not
        // attached; addHeaderView places it above the friend rows.
        headerView = inflater.inflate(jp.linebd.lbdmanga.R.layout.shorten_charge_header, mGridView, false);

        mGridView.addHeaderView(headerView, true);

        // Runs only after headerView and the injected views exist, because bindProduct returns
        // early while either is null.
        bindProduct(product);

        mGridView.setAdapter(friendListAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll event recomputes the timer header's scale from the position of the
                // first visible row.
                updateHeaderScale();
            }
        });

        // The adapter reports send, video, search-box and search-result events through this
        // listener.
        friendListAdapter.listener = new ShortenChargeFriendListAdapter.FriendListListener() {
            @Override
            public final void onSendClicked(final FriendData data) {
                // A waiting time of zero means the charge is already full, so the already-charged
                // string is put on its own line before the share confirmation.
                boolean alreadyCharged = product.getWaitingLeftSecond() == 0;
                String message = (alreadyCharged ? getString(jp.linebd.lbdmanga.R.string.shorten_charge_popup_already_charged) + "\n" : "")
                        + getString(jp.linebd.lbdmanga.R.string.shorten_charge_popup_share_confirm);
                CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                builder.setMessageText(message)
                        .setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_cancel))
                        .setOkText(getString(jp.linebd.lbdmanga.R.string.shorten_charge_friend_send))
                        .setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The friend's mid is read once here and used again after the
                                // response to find the rows to mark as shared.
                                final String mid = data.mid;
                                showProgress();
                                // Success and failure both hide the progress bar first, even if
                                // the fragment has been detached since; the UI updates after that
                                // run only while it is still added.
                                timeShorteningApi.shareToFriend(product.id, mid)
                                        .enqueue(new ApiCallback<ApiResponse>() {
                                            @Override
                                            public void success(ApiResponse response) {
                                                super.success(response);
                                                if (mProgressBar != null) {
                                                    mProgressBar.setVisibility(View.GONE);
                                                }
                                                if (isAdded() && getActivity() != null) {
                                                    LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.send_message_from_line);
                                                    // Reloads the product with the progress bar shown so
                                                    // the timer picks up the server's new waiting time.
                                                    loadProductDetail(true);
                                                    // The shared friend is marked in both the full list
                                                    // and the filtered list. Each loop stops at the
                                                    // first mid match and refreshes the adapter.
                                                    ShortenChargeFriendListAdapter adapter = friendListAdapter;
                                                    if (!TextUtils.isEmpty(mid)) {
                                                        if (CollectionUtils.isNotEmpty(adapter.allFriends)) {
                                                            for (FriendData friend : adapter.allFriends) {
                                                                if (mid.equals(friend.mid)) {
                                                                    friend.setIsShared(true);
                                                                    adapter.notifyDataSetChanged();
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (CollectionUtils.isNotEmpty(adapter.visibleFriends)) {
                                                            for (FriendData friend : adapter.visibleFriends) {
                                                                if (mid.equals(friend.mid)) {
                                                                    friend.setIsShared(true);
                                                                    adapter.notifyDataSetChanged();
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failure(ApiResponse response) {
                                                super.failure(response);

                                                if (mProgressBar != null) {
                                                    mProgressBar.setVisibility(View.GONE);
                                                }
                                                if (isAdded() && getActivity() != null) {
                                                    // One specific server error code gets a toast built
                                                    // from the share-limitation string and
                                                    // product.friendShareMax. Any other error, or a
                                                    // response with no error object, goes to
                                                    // Utils.showServerError.
                                                    if (response.getError() != null
                                                            && "070004".equals(response.getError().getErrorCode())) {
                                                        LineManga.getToastUtility().showToastWithDuration(
                                                                getString(jp.linebd.lbdmanga.R.string.shorten_charge_popup_share_limitation, product.friendShareMax),
                                                                Toast.LENGTH_SHORT);
                                                    } else {
                                                        Utils.showServerError(response.getError());
                                                    }
                                                }

                                            }
                                        });
                            }
                        });
                // Only the dialog is shown here; the share request waits for the OK button.
                builder.dialog.show(getChildFragmentManager(), "CommonDialog");
            }

            @Override
            public final void onCmWatchClicked() {
                // Nothing happens when movieReward is null. When the charge is already full, the
                // user confirms first and the method returns; the OK listener then starts
                // the video.
                final ShortenChargeActivity activity = shortenChargeActivity;
                if (activity.movieReward != null) {
                    if (activity.product.getWaitingLeftSecond() == 0) {
                        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
                        builder.setMessageText(activity.getString(jp.linebd.lbdmanga.R.string.shorten_charge_popup_movie_already_charged))
                                .setOkText(activity.getString(jp.linebd.lbdmanga.R.string.lm_yes))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.startMovieReward();
                                    }
                                })
                                .setCancelText(activity.getString(jp.linebd.lbdmanga.R.string.lm_no));
                        builder.show(activity.getSupportFragmentManager());
                        return;
                    }
                    activity.startMovieReward();
                }
            }

            @Override
            public final void onSearchBoxClicked() {
                showSearchLayout();
            }

            @Override
            public final void onSearchResult(boolean hasResults) {
                // The hint shows only while the search layout is open and the search found
                // nothing; a result that arrives while the layout is closed hides it.
                mSearchHint.setVisibility(!hasResults && mSearchLayout.getVisibility() == View.VISIBLE ? View.VISIBLE
                        : View.GONE);
            }
        };

        // The search grid uses the same adapter instance as the main grid, so a search filter
        // changes what both grids display.
        mSearchGridView.setAdapter(friendListAdapter);
        // Hidden at the start; onTextChanged shows it only while the field holds text.
        mSearchClearButton.setVisibility(View.GONE);
        mSearchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this button and runs the
                // search again with an empty string.
                mSearchEditText.setText("");
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchEditText.requestFocus();
                String searched = mSearchEditText.getText().toString();
                mSearchClearButton.setVisibility(TextUtils.isEmpty(searched) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including setText calls from code, runs the adapter search again
                // with the full current text.
                friendListAdapter.search(s.toString());
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key events other than ACTION_DOWN are declined, so a hardware enter key searches
                // once and not on both down and up. Soft-keyboard actions arrive with a null event
                // and pass through.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                String searched = mSearchEditText.getText().toString();
                // An empty query neither searches nor hides the keyboard, but the action still
                // returns true and is consumed.
                if (!TextUtils.isEmpty(searched)) {
                    friendListAdapter.search(searched);
                    if (v != null && getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
                return true;
            }
        });
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard; gaining focus leaves the keyboard to the
                // system.
                if (!hasFocus && v != null && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
        return top;
    }

    @Override
    public final boolean handleBackPressed() {
        // While the search layout is open, back closes it, clears the adapter's searching flag,
        // runs the filter with a null query and consumes the press. Otherwise BaseFragment handles
        // the press.
        if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE) {
            mSearchLayout.setVisibility(View.GONE);
            friendListAdapter.searching = false;
            friendListAdapter.getFilter().filter(null);
            return true;
        }
        return super.handleBackPressed();
    }

    private void showSearchLayout() {
        mSearchLayout.setVisibility(View.VISIBLE);
        // setText("") triggers the watcher's search with an empty string before search(null) runs.
        mSearchEditText.setText("");
        friendListAdapter.search(null);
    }

    /**
     * Pages through the friend list: each successful page that reports hasNext calls loadFriends
     * again, so all pages load one after another. When friend sharing is disabled on the product,
     * the screen shows the empty-list state. Guards stop a second chain while one is running and
     * any request after the last page.
     */
    private void loadFriends() {
        if (!product.enableFriendShare) {
            noFriendsFound = true;
            friendListAdapter.hideVideoDivider();
            bindProduct(product);
            return;
        }
        if (loadingFriends) {
            return;
        }
        // After the last page, page is nonzero and hasNextPage is false, so later onResume calls
        // make no request.
        if (page != 0 && !hasNextPage) {
            return;
        }
        loadingFriends = true;
        // Only the first request shows the progress bar; later pages load without it.
        if (page == 0) {
            showProgress();
        }
        // Server pages start at 1: page 0 requests page 1, and page then takes the page number the
        // server returns.
        timeShorteningApi.getFriends(product.id, page + 1).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {
                TimeShorteningApi.FriendListResponse apiResponse = (TimeShorteningApi.FriendListResponse) response;
                super.success(apiResponse);
                loadingFriends = false;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (isAdded() && getActivity() != null) {
                    // Example: a response with page 1 and hasNext true sets page to 1 and asks for
                    // page 2 next; page 2 with hasNext false ends the chain.
                    page = apiResponse.getResult().getPage();
                    hasNextPage = apiResponse.getResult().isHasNext();

                    // Only an empty first page means there are no friends; an empty later page is
                    // simply added.
                    if (page == 1 && CollectionUtils.isEmpty(apiResponse.getResult().getFriends())) {
                        noFriendsFound = true;
                        friendListAdapter.hideVideoDivider();
                        bindProduct(product);
                    } else {
                        friendListAdapter.addAll(apiResponse.getResult().getFriends());
                    }
                    if (hasNextPage) {
                        // loadingFriends was reset above, so its own guard does not block this
                        // nested call.
                        loadFriends();
                    }
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                loadingFriends = false;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                //Error on loading friends
                if (isAdded() && getActivity() != null && page == 0) {
                    // A failure on the first request shows the no-friends state. A failure on a
                    // later page keeps the friends already shown and ends the chain; because
                    // hasNextPage stays true, the next onResume asks for the failed page again.
                    noFriendsFound = true;
                    friendListAdapter.hideVideoDivider();
                    bindProduct(product);
                }
            }
        });
    }

    /**
     * Sends the movie-reward completion for this product with the book_id argument. When called
     * while detached, it only sets completePending, and onResume sends it later.
     * completingMovieReward blocks a second request until the first one answers; both callbacks
     * clear it, so the OK button of the retry dialog can call this method again.
     */
    public final void completeMovieReward() {
        if (completingMovieReward) {
            return;
        }
        completingMovieReward = true;
        if (isAdded() && getActivity() != null) {
            String star = "";
            if (getArguments() != null) {
                star = getArguments().getString("book_id");
            }
            timeShorteningApi.movieRewardComplete(product.id, star)
                    .enqueue(new ApiCallback<ApiResponse>() {
                        @Override
                        public void success(ApiResponse response) {
                            super.success(response);
                            completingMovieReward = false;
                            // completePending is cleared only on success, so a deferred completion
                            // that fails stays pending and is sent again on the next onResume.
                            completePending = false;
                            LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.shorten_charge_completed);
                            // The toast shows even when detached; the reload runs only while the
                            // fragment is attached.
                            if (shortenChargeActivity != null && isAdded()) {
                                loadProductDetail(true);
                            }
                        }

                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            completingMovieReward = false;
                            if (isAdded() && getActivity() != null) {
                                CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                                builder.setMessageText(getString(jp.linebd.lbdmanga.R.string.error_send_message_from_line))
                                        .setOkText(getString(jp.linebd.lbdmanga.R.string.retry))
                                        .setOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ShortenChargeFragment.this.completeMovieReward();
                                            }
                                        })
                                        .setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_cancel));
                                builder.dialog.show(ShortenChargeFragment.this.getChildFragmentManager(), "CommonDialog");
                            }
                        }
                    });
        } else {
            completingMovieReward = false;
            completePending = true;
        }
    }

    /**
     * Redraws the timer block and the intro texts from the product. Returns early until
     * onCreateView has injected the views and inflated the header, so calls made before that do
     * nothing.
     */
    private void bindProduct(Product product) {
        if (product == null || mProductContentView == null || headerView == null) {
            return;
        }
        int themeColor = Color.BLACK;
        // If the theme color lookup throws, the color stays black; the stack trace is printed only
        // when AppConfig.debugEnabled is set.
        try {
            themeColor = product.getThemeColorMain(PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE"));
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        ImageMaskedImageView chargeBackground = (ImageMaskedImageView) mProductContentView.findViewById(R.id.charge_background);
        SectorProgressBar chargeProgress = (SectorProgressBar) mProductContentView.findViewById(R.id.charge_progress);
        TextView chargeStatus = (TextView) mProductContentView.findViewById(R.id.charge_status);
        TextView productTitle = (TextView) mProductContentView.findViewById(R.id.product_title);
        productTitle.setTextColor(themeColor);
        productTitle.setText(product.name);
        chargeStatus.setTextColor(themeColor);

        chargeBackground.setImageDrawable(new ColorDrawable(themeColor));
        // Zero seconds left means fully charged: the full-charge icon replaces the timer
        // background and the sector progress is hidden.
        if (this.product.getWaitingLeftSecond() == 0) {
            chargeBackground.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_timer_charge_large);
            chargeProgress.setVisibility(View.GONE);
            chargeStatus.setText(jp.linebd.lbdmanga.R.string.periodic_purchase_charge_finish);
        } else {
            chargeBackground.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_timer_bg_large);
            chargeProgress.setVisibility(View.VISIBLE);
            chargeProgress.reverse = true;
            // A waitingTime of zero skips the division, which leaves the sector at whatever value
            // it held before.
            if (this.product.waitingTime != 0) {
                // Example: 1800 seconds left of a 3600-second wait gives 50; 3500 of 3600 gives
                // about 97.2, which is drawn as 95, so the drawn value never goes above 95 while
                // time remains.
                float progress = 100.0f * this.product.getWaitingLeftSecond() / (float) this.product.waitingTime;
                chargeProgress.setProgress(progress > 95.0f ? 95.0f : progress);
                chargeProgress.postInvalidate();
            }
            chargeStatus.setText(getString(jp.linebd.lbdmanga.R.string.periodic_purchase_charge_time_remain, DateFormatUtils.formatDurationMinutes(getActivity(), this.product.getWaitingLeftSecond())));
        }

        // The timer contents have changed, so the header scale is recomputed against the current
        // grid position.
        updateHeaderScale();

        TextView description1 = (TextView) headerView.findViewById(R.id.intro_1);
        TextView description2 = (TextView) headerView.findViewById(R.id.intro_2);

        // Three sets of header texts: no friends (only when sharing is enabled), movie reward with
        // or without sharing, and sharing alone, which uses friendShareMax as a format argument.
        // When sharing is off, noFriendsFound is set but this branch is skipped, so the texts come
        // from the later branches.
        if (noFriendsFound && this.product.enableFriendShare) {
            description1.setText(jp.linebd.lbdmanga.R.string.shorten_charge_no_friend);
            description2.setVisibility(View.GONE);
            if (!this.product.enableMovieReward) {
                // The grid background changes only when the movie reward is also off.
                mGridView.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.white_eight));
            }
        } else if (this.product.enableMovieReward) {
            if (!this.product.enableFriendShare) {
                description1.setText(jp.linebd.lbdmanga.R.string.shorten_charge_intro_3);
                description2.setText(getString(jp.linebd.lbdmanga.R.string.shorten_charge_intro_4, this.product.maxEnableMovieReward));
            } else {
                description1.setText(jp.linebd.lbdmanga.R.string.shorten_charge_intro_5);
                description2.setText(getString(jp.linebd.lbdmanga.R.string.shorten_charge_intro_6, this.product.friendShareMax, this.product.maxEnableMovieReward));
            }
        } else {
            description1.setText(jp.linebd.lbdmanga.R.string.shorten_charge_intro_1);
            description2.setText(getString(jp.linebd.lbdmanga.R.string.shorten_charge_intro_2, this.product.friendShareMax));
        }

        // A value of zero leaves the adapter's current label unchanged.
        if (friendListAdapter != null && this.product.friendShareShortenedTime != 0) {
            friendListAdapter.setShortenTimeLabel(this.product.friendShareShortenedTime);
        }

        if (friendListAdapter != null && this.product.movieRewardShortenTime != 0) {
            friendListAdapter.setLongShortenTimeLabel(this.product.movieRewardShortenTime);
        }
    }

    /**
     * Shrinks the timer block as the list scrolls up, to between 70% and full size, and sets the
     * cover layout height to match. The first nonzero measured height is cached, so a call before
     * layout does nothing and later calls reuse that first size.
     */
    private void updateHeaderScale() {
        if (mProductContentView == null || getActivity() == null) {
            return;
        }

        if (productContentHeight == 0) {
            productContentHeight = mProductContentView.getHeight();
        }

        if (productContentHeight == 0) {
            return;
        }

        View listTopItem = mGridView.getChildAt(0);

        // A first child that carries a tag leaves the current scale as it is.
        if (listTopItem != null && listTopItem.getTag() == null) {
            int headerHeight = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.header_tab_height);
            float floatingHeight = headerHeight - listTopItem.getY();
            // Example with a 400-pixel block and a 100-pixel header bar: a first row at y 0 gives
            // (400 - 100) / 400 = 0.75; at y -60 it gives 0.6, raised to 0.7; at y 200 it gives
            // 1.25, capped at 1.
            float scale = (productContentHeight - floatingHeight) / productContentHeight;
            if (scale > 1) {
                scale = 1;
            }
            if (scale < 0.7) {
                scale = 0.7f;
            }

            mProductContentView.setScaleX(scale);
            mProductContentView.setScaleY(scale);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mProductContentView
                    .getLayoutParams();
            RelativeLayout.LayoutParams coverLayoutParam = (RelativeLayout.LayoutParams) mCoverLayout.getLayoutParams();
            // A scaled view shrinks around its center by default, so a negative top margin of half
            // the lost height pulls it up. At scale 0.75 and 400 pixels the margin is -50, and the
            // cover becomes 100 + 300 = 400 pixels.
            int topMargin = - (int) ((1 - scale) * productContentHeight / 2);
            int coverHeight = headerHeight + (int)(productContentHeight * scale);
            // Setting the params asks for a layout, and each layout calls onScroll again: they are
            // set only when they change.
            if (params.topMargin == topMargin && coverLayoutParam.height == coverHeight) {
                return;
            }
            params.topMargin = topMargin;
            mProductContentView.setLayoutParams(params);
            coverLayoutParam.height = coverHeight;
            mCoverLayout.setLayoutParams(coverLayoutParam);
        }
    }

    /**
     * Fetches the product's periodic detail, puts it in the product field and rebinds if the
     * fragment is still attached. The loadingProductDetail guard drops any call made while a
     * request is in flight, and the dropped call is not queued. On failure the old product stays
     * and only the progress bar is hidden.
     */
    private void loadProductDetail(boolean showProgress) {
        if (loadingProductDetail) {
            return;
        }
        if (showProgress) {
            showProgress();
        }
        loadingProductDetail = true;
        productApi.getPeriodicDetail(product.id).enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                PeriodicProductResult apiResponse = (PeriodicProductResult) response;
                super.success(apiResponse);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                loadingProductDetail = false;
                // The product field is replaced before the attached check, so the new data is kept
                // even when the response arrives while detached.
                product = apiResponse.getResult().getProduct();

                // Movie reward is always turned off on this screen
                product.enableMovieReward = false;

                if (isAdded() && getActivity() != null) {
                    friendListAdapter.setCmState(product.enableMovieReward, product.canVideoReward);
                    bindProduct(product);
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                loadingProductDetail = false;
            }
        });
    }

    /**
     * Only makes the bar visible; the callbacks hide it again on both success and failure. The
     * null check covers the time after reset has cleared the views.
     */
    final void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
