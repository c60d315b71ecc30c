/*
 * Builds the free top screen from a list of FreeTopItem, where each item's CustomItemViewType
 * chooses a custom pager, an inflated spacer, a small ad view or a banner pager.
 * onCreateViewHolder creates the view for a type. onBindViewHolder first sets the shared
 * BaseItemPager header and click handling, then feeds type-specific data, and finally adjusts the
 * header's top margin by position. Each pager reports page changes into pagerPositions, keyed by
 * item title or "banner", and a later bind of a row with the same key restores that page. Ad lists
 * arrive separately through setLapTopAds and setLapBottomAds, and each setter refreshes the whole
 * list.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BaseItemPager;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomHorizonPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.MultiLinePager;
import jp.quatenex.linemanga.android.ui.PeriodicLargeProductPager;
import jp.quatenex.linemanga.android.ui.SmallAdView;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.Utils;

public class FreeTopRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FreeTopItem> items;
    /**
     * Saved pager pages, keyed by item title. Items that share a title also share one saved page,
     * and entries persist across setItems.
     */
    public Map<String,Integer> pagerPositions = new HashMap<>();
    /**
     * Stays null until set. LAP rows of the matching kind are hidden while their list is null.
     */
    private List<LineAdvertiseContent> lapTopAds;
    private List<LineAdvertiseContent> lapBottomAds;

    private LayoutInflater mInflater;
    private Context mContext;

    private LineAdvertiseHelper advertiseHelper;

    public FreeTopRecycleAdapter(Context context, List<FreeTopItem> items, LineAdvertiseHelper advertiseHelper) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.items = items;
        this.advertiseHelper = advertiseHelper;
    }

    public final void rememberPagerPosition(String item, int pagerPosition) {
        pagerPositions.put(item, pagerPosition);
    }

    /**
     * Reads the list directly, with no bounds or null check.
     */
    public final FreeTopItem getItem(int position) {
        return items.get(position);
    }

    public final void setLapTopAds(List<LineAdvertiseContent> lapTopAds) {
        this.lapTopAds = lapTopAds;
        notifyDataSetChanged();
    }

    public final void setLapBottomAds(List<LineAdvertiseContent> lapBottomAds) {
        this.lapBottomAds = lapBottomAds;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list reference without copying it, then rebinds every row.
     */
    public final void setItems(List<FreeTopItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Turns the int from getItemViewType back into the enum. An unhandled type throws when
        // debugging is enabled, and otherwise yields a null holder.
        switch (CustomItemViewType.fromValue(viewType)) {
            case PERIODIC_RANKING:

                // Tablet and phone both pass 3 here, whereas PERIODIC_WEEK passes 3 or 5 along
                // with an extra byte argument.
                vh = new FreeTopViewHolder(new MultiLinePager(mContext, Utils.isTablet(mContext) ? 3 : 3));
                break;
            case PERIODIC_WEEK:
                vh = new FreeTopViewHolder(new MultiLinePager(mContext, Utils.isTablet(mContext) ? 3 : 5, (byte) 0));
                break;
            case HEADER:
                View header = mInflater.inflate(R.layout.recycle_view_header_space, parent, false);
                vh = new FreeTopViewHolder(header);
                break;
            case CUSTOM_ITEM_HORIZON:
                vh = new FreeTopViewHolder(new CustomHorizonPager(mContext));
                break;
            case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
                vh = new FreeTopViewHolder(new PeriodicLargeProductPager(mContext));
                break;
            case FOOTER:
                View footer = mInflater.inflate(R.layout.footer_extra_space, parent, false);
                vh = new FreeTopViewHolder(footer);
                break;
            case FOOTER_SPACE:
                View footerSpace = mInflater.inflate(R.layout.footer_extra_space_for_recycle, parent, false);
                vh = new FreeTopViewHolder(footerSpace);
                break;
            case LAP:
                // The view comes from LapUtil, and the LAP bind only proceeds when it is a
                // SmallAdView.
                vh = new FreeTopViewHolder((new LapUtil()).createSmallAdView(mContext, advertiseHelper));
                break;
            case BANNER_HOME_PERIODIC_RECOMMEND:
                // The tablet banner layout is chosen once, when the holder is created.
                vh = new FreeTopViewHolder(new CommonBannerPager(mContext, Utils.isTablet(mContext) ? CommonBannerPager.BannerItemType.FREE_TOP_TABLET : CommonBannerPager.BannerItemType.FREE_TOP));
                break;
            default:
                if (AppConfig.debugEnabled) {
                    throw new RuntimeException("Invalid Item Type!");
                }
                vh = null;
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created above is a FreeTopViewHolder, so this passes for all of them.
        if (holder instanceof FreeTopViewHolder) {
            final FreeTopViewHolder itemHolder = (FreeTopViewHolder) holder;

            final FreeTopItem item = items.get(position);

            // A null item or view type returns early and leaves a recycled view showing its
            // previous content.
            if (item == null || item.viewType == null)
                return;

            if (itemHolder.itemView instanceof BaseItemPager) {
                BaseItemPager baseItemPager = (BaseItemPager) itemHolder.itemView;

                // These shared steps run for every pager type before the type-specific setup
                // below.
                baseItemPager.setCustomItemContentsType(item.contentsType);

                // A non-empty title is shown in the header, and an empty or null title hides the
                // header.
                if (!TextUtils.isEmpty(item.title)) {
                    baseItemPager.setTitle(item.title);
                }
                else {
                    baseItemPager.hideHeader();
                }

                // The show-all link is wired only when the item has both a click listener and
                // showAll set. It reports the item's contents type, additionalId and secondaryId,
                // with null as the last argument.
                if (item.clickListener != null) {
                    baseItemPager.setCustomItemViewClickListener(item.clickListener);

                    if (item.showAll) {
                        baseItemPager.setOnShowAllClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.clickListener.onContentsClick(item.contentsType, item.additionalId, item.secondaryId, null);
                            }
                        });

                        if (!TextUtils.isEmpty(item.showAllText)) {
                            baseItemPager.setShowAllText(item.showAllText);
                        }
                    }
                }
            }

            switch (item.viewType) {
                case PERIODIC_RANKING:
                    if (itemHolder.itemView instanceof MultiLinePager) {
                        MultiLinePager multiLinePager = (MultiLinePager) itemHolder.itemView;

                        // item.data must be an ArrayList for this raw cast, or the bind throws
                        // ClassCastException.
                        multiLinePager.setItems((ArrayList) item.data);

                        multiLinePager.setItemViewFlag(5);

                        // Each page change is saved under the item title and restored on later
                        // binds through the check below.
                        multiLinePager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                            @Override
                            public final void onPageSelected(int position) {
                                rememberPagerPosition(item.title, position);
                            }
                        });

                        // The saved page is applied only after the new items are set. The null
                        // check guards the public map, which outside code could reassign.
                        if(pagerPositions != null && pagerPositions.containsKey(item.title)) {
                            multiLinePager.setPagerPosition(pagerPositions.get(item.title));
                        }
                    }
                    break;
                case PERIODIC_WEEK:
                    if (itemHolder.itemView instanceof MultiLinePager) {
                        MultiLinePager multiLinePager = (MultiLinePager) itemHolder.itemView;

                        // Only the weekly pager turns on the new badge.
                        multiLinePager.setIsShowNewBadge(true);

                        multiLinePager.setItems((ArrayList) item.data);

                        multiLinePager.setItemViewFlag(2);

                        multiLinePager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                            @Override
                            public final void onPageSelected(int position) {
                                rememberPagerPosition(item.title, position);
                            }
                        });

                        if(pagerPositions != null && pagerPositions.containsKey(item.title)) {
                            multiLinePager.setPagerPosition(pagerPositions.get(item.title));
                        }
                    }
                    break;
                case CUSTOM_ITEM_HORIZON:
                    if (itemHolder.itemView instanceof CustomHorizonPager) {
                        CustomHorizonPager customHorizonPager = (CustomHorizonPager) itemHolder.itemView;

                        // Besides the shared setup, this pager also gets the contents type
                        // directly.
                        customHorizonPager.setCustomItemContentsType(item.contentsType);

                        customHorizonPager.setBooks((ArrayList) item.data);

                        customHorizonPager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                            @Override
                            public final void onPageSelected(int position) {
                                rememberPagerPosition(item.title, position);
                            }
                        });

                        // A null additionalId leaves whatever the pager already held, which may
                        // come from a recycled row.
                        if (item.additionalId != null) {
                            customHorizonPager.setAdditionalId(item.additionalId);
                        }

                        if(pagerPositions != null && pagerPositions.containsKey(item.title)) {
                            customHorizonPager.setPagerPosition(pagerPositions.get(item.title));
                        }
                    }
                    break;
                case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
                    if (itemHolder.itemView instanceof PeriodicLargeProductPager) {
                        PeriodicLargeProductPager periodicLargeProductPager = (PeriodicLargeProductPager) itemHolder.itemView;

                        boolean showTopDivider = true;
                        boolean showBottomDivider = true;

                        // The top divider is hidden when the previous row has this same type. For
                        // example, if rows 3 to 5 all have this type, row 3 shows only its top
                        // divider, row 4 shows neither divider, and row 5 shows only its bottom
                        // divider, unless row 6 also has this type.
                        int topPeriodicPosition = position > 0 ? position - 1 : 0;
                        int nextPeriodicPosition = position + 1;

                        // Row 0 has no previous row, so the fallback index of 0 is never read.
                        if (position > 0) {
                            FreeTopItem topItem = items.get(topPeriodicPosition);
                            if (topItem != null && topItem.viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING)
                            {
                                showTopDivider = false;
                            }
                        }

                        // The bottom divider is likewise dropped before a same-type row, whenever
                        // a next row exists.
                        if (nextPeriodicPosition < items.size()) {
                            FreeTopItem nextItem = items.get(nextPeriodicPosition);
                            if (nextItem != null && nextItem.viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING)
                            {
                                showBottomDivider = false;
                            }
                        }

                        periodicLargeProductPager.setShowTopDivider(showTopDivider);
                        periodicLargeProductPager.setShowBottomDivider(showBottomDivider);

                        // Dividers are set before the items, and the saved page is restored last,
                        // as with the other pagers.
                        periodicLargeProductPager.setItems((ArrayList) item.data);

                        periodicLargeProductPager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                            @Override
                            public final void onPageSelected(int position) {
                                rememberPagerPosition(item.title, position);
                            }
                        });

                        if (item.additionalId != null) {
                            periodicLargeProductPager.setAdditionalId(item.additionalId);
                        }

                        if(pagerPositions != null && pagerPositions.containsKey(item.title)) {
                            periodicLargeProductPager.setPagerPosition(pagerPositions.get(item.title));
                        }
                    }
                    break;
                case LAP:
                    if (itemHolder.itemView instanceof SmallAdView) {
                        LapUtil lapUtil = new LapUtil();
                        // The contents type chooses the top or bottom ad list. A LAP row of any
                        // other contents type keeps its visibility and content unchanged.
                        if (item.contentsType == CustomItemContentsType.LAP_TOP) {
                            if(lapTopAds == null) {
                                // Hiding the row instead of removing it keeps adapter positions
                                // stable until the ads arrive and the setter rebinds.
                                itemHolder.itemView.setVisibility(View.GONE);
                            }
                            else {
                                itemHolder.itemView.setVisibility(View.VISIBLE);
                                lapUtil.bindSmallAdPair((SmallAdView) itemHolder.itemView, lapTopAds);
                            }
                        }

                        if (item.contentsType == CustomItemContentsType.LAP_BOTTOM) {
                            if(lapBottomAds == null) {
                                itemHolder.itemView.setVisibility(View.GONE);
                            }
                            else {
                                itemHolder.itemView.setVisibility(View.VISIBLE);
                                lapUtil.bindSmallAdPair((SmallAdView) itemHolder.itemView, lapBottomAds);
                            }
                        }
                    }
                    break;
                case BANNER_HOME_PERIODIC_RECOMMEND:
                    if (itemHolder.itemView instanceof CommonBannerPager) {
                        CommonBannerPager bannerPager = (CommonBannerPager) itemHolder.itemView;
                        // advanceToNextBanner runs on every bind, before the banners are replaced.
                        bannerPager.advanceToNextBanner();
                        bannerPager.setBanners((ArrayList) item.data);

                        bannerPager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                            @Override
                            public final void onPageSelected(int position) {
                                // An empty title falls back to the key "banner", so all untitled
                                // banners share one saved page. The same key is used for the
                                // lookup below.
                                rememberPagerPosition((TextUtils.isEmpty(item.title) ? "banner" : item.title), position);
                            }
                        });

                        if(pagerPositions != null && pagerPositions.containsKey(TextUtils.isEmpty(item.title) ? "banner" : item.title)) {
                            bannerPager.setPagerPosition(pagerPositions.get(TextUtils.isEmpty(item.title) ? "banner" : item.title));
                        }

                    }
                    break;
            }

            // The item right after the banner gets a shorter header top margin
            if (position == 2 && items.get(1).viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND)
            {
                // A header set to the short margin at position 2 keeps that margin when the view
                // is recycled, so positions beyond 2 reset it to the regular size. Positions 0 and
                // 1, and position 2 without a banner at 1, leave the margin as it is. The cast
                // assumes the header sits inside a LinearLayout.
                if (holder.itemView instanceof BaseItemPager) {
                    View headerView = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (headerView != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
                        layoutParams.setMargins(
                                layoutParams.leftMargin,
                                mContext.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top_short),
                                layoutParams.rightMargin,
                                layoutParams.bottomMargin);
                    }
                }

                return;
            }
            else if (position > 2) {
                // Restores the regular top margin on any later row that shows a header.
                if (holder.itemView instanceof BaseItemPager) {
                    View headerView = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (headerView != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
                        layoutParams.setMargins(
                                layoutParams.leftMargin,
                                mContext.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top),
                                layoutParams.rightMargin,
                                layoutParams.bottomMargin);
                    }
                }

                return;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null)
            return super.getItemViewType(position);

        // Returns the enum's int value, which onCreateViewHolder maps back through fromValue.
        return items.get(position).viewType.value;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        // Returns the whole list size, with no extra header or footer rows added, because those
        // rows are items in the list too.
        return items.size();
    }

    public class FreeTopViewHolder extends RecyclerView.ViewHolder {
        FreeTopViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Mutable row description. The type of data depends on viewType, and it must be an ArrayList
     * for the pager and banner types. The title is also the key for the saved pager page.
     */
    public static class FreeTopItem {
        public CustomItemViewType viewType;

        public CustomItemContentsType contentsType;

        public String title;

        /**
         * Stays an Object here and is cast to ArrayList in onBindViewHolder for every pager and
         * banner type.
         */
        public Object data;

        public boolean showAll;

        public CustomItemViewClickListener clickListener;

        /**
         * Passed to the horizon pagers and to the show-all click. secondaryId is used only by the
         * show-all click.
         */
        public String additionalId;

        /**
         * Replaces the pager's show-all label only when it is non-empty, and only when showAll and
         * clickListener are set.
         */
        public String showAllText;

        public String secondaryId;
    }

}
