/*
 * Base class for detail screens. onCreate derives layout metrics from the screen width, with
 * separate tablet and phone formulas, and subclasses use them to size cells, icons and text.
 * Helpers set the subscribe button text, grid layouts, volume labels and the share button. Two API
 * calls, periodic visit history and mission status, each keep a running flag so that one request
 * at a time is in flight; the flag is cleared on both success and failure. Subclasses supply the
 * content id and item type used for sharing, and they receive the periodic list through
 * onPeriodicItemsLoaded.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.GridSpacingItemDecoration;
import jp.quatenex.linemanga.android.api.MissionEventApi;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.PeriodicBookListResponse;
import jp.quatenex.linemanga.android.api.SubscriptionApi;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.ui.CustomGridLayoutManager;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.MissionEventUtils;
import jp.quatenex.linemanga.android.utils.ParameterUtil;
import jp.quatenex.linemanga.android.utils.ShareUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseDetailFragment extends BaseInTabContentBackStackFragment {
    protected SubscriptionApi subscriptionApi = LineManga.createApi(SubscriptionApi.class);
    protected float cellWidth;
    protected float itemWidth;
    protected float textSize;
    protected float iconSize;
    protected int columnCount;
    protected int gridSpanCount;
    protected float screenWidth;
    protected int coverHeight;
    protected int itemHeight;
    protected int accentColor;
    protected int titleColor;
    protected boolean isSubscribed;
    protected boolean isSubscriptionPending;
    protected int listColumnCount;
    protected ArrayList<BookDTO> periodicBooks;
    private boolean isPeriodicLoading;
    private MissionEventApi missionEventApi = LineManga.createApi(MissionEventApi.class);
    private boolean isMissionCheckRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity every metric keeps its default of zero.
        if (getActivity() == null) {
            return;
        }

        float screenWidth = Utils.getScreenWidth(getActivity());
        float sideMargin = getResources().getDimension(R.dimen.common_side_margin);
        float gridSpace = getResources().getDimension(R.dimen.banner_view_pager_margin);
        this.screenWidth = screenWidth;
        // 端末ごとに変える
        if (Utils.isTablet(getActivity())) {
            columnCount = 5;
            gridSpanCount = 3;
            coverHeight = (int) (0.3593f * screenWidth);
            // This first value is three of five columns plus two gaps, and it is used only for
            // itemHeight before being replaced. Example: width 768, margin 16, gap 8 gives
            // (768-32-32)/5 = 140.8, times 3 plus 16 = 438.4, so itemHeight is 438; cellWidth then
            // becomes (768-32-16)/3 = 240.
            cellWidth = (screenWidth - sideMargin * 2 - gridSpace * (columnCount - 1)) / columnCount * 3 + gridSpace * 2;
            itemHeight = (int) cellWidth;
            cellWidth = (screenWidth - sideMargin * 2 - gridSpace * 2) / 3;
            // Icon and text sizes scale linearly from a 768-wide reference. Text is also divided
            // by density, so it comes out in density-independent units.
            iconSize = 62 * screenWidth / 768;
            textSize = 15 * screenWidth / (getResources().getDisplayMetrics().density * 768);
            listColumnCount = 3;
        } else {
            columnCount = 3;
            gridSpanCount = 2;
            // On phones a cell is 42% of the width after 18 on each side is removed; itemHeight
            // and coverHeight stay zero here.
            cellWidth = (screenWidth - 18 * 2) * 0.42f;
            iconSize = 40 * screenWidth / 375;
            textSize = 13 * screenWidth / (getResources().getDisplayMetrics().density * 375);
            listColumnCount = 4;
        }
        // Shared by both layouts: a third of the width after the side margins and two grid gaps.
        itemWidth = (screenWidth - sideMargin * 2 - gridSpace * 2) / 3;
        titleColor = Color.parseColor("#0f5166");
        accentColor = Color.parseColor("#ffc600");
    }

    /**
     * The label shows the action the user can take next, based on isSubscribed.
     */
    protected final void updateSubscribeButton(Button subscribeButton) {
        if (subscribeButton != null) {
            subscribeButton.setText(
                    isSubscribed ? R.string.unsubscribe : R.string.subscribe
            );
        }
    }

    /**
     * Tablets get a three-column grid and phones two, with scrolling disabled so an outer view can
     * scroll. Each call adds one more ItemDecoration to the view.
     */
    protected final void setupRecyclerLayout(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            if (Utils.isTablet(getActivity())) {
                CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(getActivity(), 3);
                customGridLayoutManager.scrollEnabled = false;
                recyclerView.setLayoutManager(customGridLayoutManager);
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, getResources().getDimensionPixelSize(
                        R.dimen.common_grid_vertical_space),
                        getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin)));
            } else {
                CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(getActivity(), 2);
                customGridLayoutManager.scrollEnabled = false;
                recyclerView.setLayoutManager(customGridLayoutManager);
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, getResources().getDimensionPixelSize(
                        R.dimen.common_grid_vertical_space),
                        getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin)));

            }
        }
    }

    /**
     * The volume label is shown only for numbers above zero. When isNewest is false the finished
     * mark's visibility is left as it was.
     */
    protected final void bindVolumeInfo(View itemView, int volumeNumber, boolean isNewest, int newestColor) {
        if (itemView == null) {
            return;
        }
        TextView invalidatRend = (TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.volume_count);
        if (volumeNumber > 0) {
            invalidatRend.setText(getString(R.string.periodic_detail_title, volumeNumber));
            invalidatRend.setVisibility(View.VISIBLE);
        } else {
            invalidatRend.setVisibility(View.GONE);
        }

        if (isNewest) {
            itemView.findViewById(jp.quatenex.linemanga.android.R.id.finished_mark).setVisibility(View.VISIBLE);
            ((ImageMaskedImageView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.finished_back))
                    .setImageDrawable(new ColorDrawable(newestColor));
        }
    }

    protected abstract String getContentId();

    protected abstract ItemType getItemType();

    /**
     * If a periodic list is cached, it is posted to the subclass on the next loop pass, then page
     * 1 is fetched again and delivered a second time. isPeriodicLoading blocks overlapping calls,
     * and any call made while it is set returns without delivering anything.
     */
    protected final void openPendingUrl() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (isPeriodicLoading) {
            return;
        }
        isPeriodicLoading = true;
        if (periodicBooks != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onPeriodicItemsLoaded(periodicBooks);
                }
            });
        }
        PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
        periodicApi.getPeriodicVisitHistory(ParameterUtil.pageParams(1)).enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                PeriodicBookListResponse m = (PeriodicBookListResponse) response;
                super.success(m);
                isPeriodicLoading = false;
                // The flag is cleared before the attach check, so a later call can retry even if
                // this result is discarded.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                // The result is cached so the next call can show it at once while refreshing.
                periodicBooks = m.getResult().getItems();
                onPeriodicItemsLoaded(periodicBooks);
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                isPeriodicLoading = false;
            }
        });
    }

    protected abstract void onPeriodicItemsLoaded(List<BookDTO> periodicBooks);

    /**
     * Shows the header's right image as a share button whose click opens a ShareDialog in mode 0,
     * wired to ShareListener. showOnce is used, so repeated taps do not stack dialogs.
     */
    protected final void setupShareButton(View view) {
        if (view == null) {
            return;
        }
        ImageView actionButton = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.header_right_image);
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(R.drawable.bt_share);
            actionButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShareDialog shareDialog = new ShareDialog();
                            shareDialog.listener = new ShareListener();
                            shareDialog.shareMode = 0;
                            ShareDialog.showOnce(getChildFragmentManager(), shareDialog);
                        }
                    }
            );
        }
    }

    /**
     * Only one unread-status request runs at a time. A positive result shows the mission event
     * through the parent fragment manager, but only while the fragment is attached.
     */
    protected final void checkMissionUpdates() {
        if (isMissionCheckRunning) {
            return;
        }
        isMissionCheckRunning = true;
        missionEventApi.checkUnreadUpdates().enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                MissionEventApi.MissionEventStatusResponse m = (MissionEventApi.MissionEventStatusResponse) response;
                super.success(m);
                isMissionCheckRunning = false;
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                if (m.hasUnreadUpdates()) {
                    MissionEventUtils.showMissionEvent(getFragmentManager());
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                isMissionCheckRunning = false;
            }
        });
    }

    /**
     * Each callback builds a ShareUtil for the current activity and passes it the subclass's item
     * type and content id along with the parent fragment manager.
     */
    class ShareListener implements ShareDialog.Listener {

        @Override
        public final void onTalkSelected() {
            new ShareUtil(getActivity())
                    .shareToLineTalk(getItemType(), getContentId(), getFragmentManager());
        }

        @Override
        public final void onTimelineSelected() {
            new ShareUtil(getActivity())
                    .shareToLineTimeline(getItemType(), getContentId(), getFragmentManager());
        }

        @Override
        public final void onTwitterSelected() {
            new ShareUtil(getActivity())
                    .shareToTwitter(getItemType(), getContentId(), getFragmentManager());
        }
        @Override
        public final void onFacebookSelected() {
            new ShareUtil(getActivity())
                    .shareToFacebook(getItemType(), getContentId(), getFragmentManager());
        }
    }
}
