/*
 * Drives a RecyclerView from a list of PeriodicTopHomeRecycleAdapterItem rows, and each row's view
 * type is the int value of the entry's viewType. onCreateViewHolder builds either a spacer layout
 * or a pager or ad view for that int. onBindViewHolder reads the entry at the same position, fills
 * the matching pager with title, contents and click listeners, and then adjusts the header's top
 * margin by position. Each pager reports page changes into pagerPositions, keyed by row title, so
 * a rebind restores the page. Ad rows draw from topAds or bottomAds, and every setter redraws all
 * rows.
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
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.ui.BaseItemPager;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomHorizonPager;
import jp.quatenex.linemanga.android.ui.CustomHorizonWithBtnPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.CustomVerticalPager;
import jp.quatenex.linemanga.android.ui.MultiLinePager;
import jp.quatenex.linemanga.android.ui.PeriodicLargeProductPager;
import jp.quatenex.linemanga.android.ui.SmallAdView;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * 定期連載のTopHomeをRecyclerViewで表示するAdapter
 */
public class PeriodicTopHomeRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Created once from the constructor's context; used only to inflate the header and footer
     * spacer layouts.
     */
    private LayoutInflater inflater;

    /**
     * The index in this list is the adapter position. The list is kept by reference, both here and
     * in setItems, so edits to it made elsewhere appear only after a notify call.
     */
    private ArrayList<PeriodicTopHomeRecycleAdapterItem> items;
    private Context context;
    private LineAdvertiseHelper advertiseHelper;
    /**
     * Maps a key to the last page shown by a pager. The key is the row title, or "banner" for
     * banner rows with an empty title, so rows sharing a title share one entry. Nothing in this
     * class clears it, so saved pages outlive setItems.
     */
    public Map<String, Integer> pagerPositions = new HashMap<>();
    /**
     * While null, every LAP row whose contentsType is LAP_TOP is hidden; bottomAds does the same
     * for LAP_BOTTOM rows.
     */
    private List<LineAdvertiseContent> topAds;
    private List<LineAdvertiseContent> bottomAds;

    /**
     * items may be null; getItemCount then reports 0 and onBindViewHolder binds nothing.
     */
    public PeriodicTopHomeRecycleAdapter(Context context, ArrayList<PeriodicTopHomeRecycleAdapterItem> items, LineAdvertiseHelper advertiseHelper) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.advertiseHelper = advertiseHelper;
    }

    /**
     * Called from the page-selected listeners set in the bind methods; a later page for the same
     * key overwrites the earlier one.
     */
    public final void savePagerPosition(String key, int value) {
        pagerPositions.put(key, value);
    }

    /**
     * Redraws every row; pagerPositions is kept, so a new row with an old title opens on that
     * title's saved page.
     */
    public final void setItems(ArrayList<PeriodicTopHomeRecycleAdapterItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    /**
     * A full notifyDataSetChanged makes every LAP row rebind, so LAP_TOP rows switch between
     * hidden and visible at once.
     */
    public final void setTopAds(List<LineAdvertiseContent> ads) {
        this.topAds = ads;
        notifyDataSetChanged();
    }

    public final void setBottomAds(List<LineAdvertiseContent> ads) {
        this.bottomAds = ads;
        notifyDataSetChanged();
    }

    /**
     * Builds the view from the type int alone, and content is filled later in onBindViewHolder.
     * HEADER, FOOTER and FOOTER_SPACE get FooterViewHolder spacers, which the bind step never
     * touches. Every other listed type gets a ViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == CustomItemViewType.HEADER.value) {
            viewHolder = new FooterViewHolder(inflater.inflate(R.layout.recycle_view_header_space, parent, false));
        } else if (viewType == CustomItemViewType.FOOTER.value) {
            viewHolder = new FooterViewHolder(inflater.inflate(R.layout.footer_extra_space, parent, false));
        } else if (viewType == CustomItemViewType.FOOTER_SPACE.value) {
            viewHolder = new FooterViewHolder(inflater.inflate(R.layout.footer_extra_space_for_recycle, parent, false));
        } else if (viewType == CustomItemViewType.BANNER_HOME_TOP.value) {
            // Top banners choose the tablet banner layout when Utils.isTablet reports a tablet.
            CommonBannerPager commonBannerPager = new CommonBannerPager(context
                    , (Utils.isTablet(context))?
                    CommonBannerPager.BannerItemType.HOME_TOP_TABLET : CommonBannerPager.BannerItemType.HOME_TOP);
            viewHolder = new ViewHolder(commonBannerPager);
        } else if (viewType == CustomItemViewType.BANNER_HOME_EVENT.value) {
            CommonBannerPager commonBannerPager = new CommonBannerPager(context, CommonBannerPager.BannerItemType.HOME_EVENT);
            viewHolder = new ViewHolder(commonBannerPager);
        } else if (viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND.value) {
            CommonBannerPager commonBannerPager = new CommonBannerPager(context, CommonBannerPager.BannerItemType.HOME_PERIODIC_RECOMMEND);
            viewHolder = new ViewHolder(commonBannerPager);
        } else if (viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON.value) {
            CustomHorizonPager pagerItem = new CustomHorizonPager(context);
            viewHolder = new ViewHolder(pagerItem);
        } else if ((viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL.value)
                || (viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING.value)) {
            // Plain vertical rows and ranking rows share this pager; bindVerticalPager tells them
            // apart through setIsRanking.
            CustomVerticalPager pagerItem = new CustomVerticalPager(context);
            viewHolder = new ViewHolder(pagerItem);
        } else if (viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN.value
                || viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING.value) {
            // The rating and non-rating variants share one pager class; the isRating flag is
            // applied at bind time.
            CustomHorizonWithBtnPager pagerItem = new CustomHorizonWithBtnPager(context);
            viewHolder =new ViewHolder(pagerItem);
        } else if (viewType == CustomItemViewType.CUSTOM_ITEM_LIST.value) {
            // The constructor's second argument is 2 on tablets and 3 on other devices.
            MultiLinePager pagerItem = new MultiLinePager(context, Utils.isTablet(context)? 2 : 3);
            viewHolder = new ViewHolder(pagerItem);
        } else if (viewType == CustomItemViewType.LAP.value) {
            new LapUtil();
            // The ad view is created empty here; ads are bound to it, or it is hidden, in the LAP
            // branch of onBindViewHolder.
            viewHolder = new ViewHolder(LapUtil.createSmallAdView(context, advertiseHelper));
        } else if (viewType == CustomItemViewType.PERIODIC_CARD.value) {
            PeriodicLargeProductPager pager = new PeriodicLargeProductPager(context);
            viewHolder = new ViewHolder(pager);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only ViewHolder rows are bound, so spacer rows are skipped. The branch is chosen by the
        // entry's viewType rather than by the holder. That is why each branch checks itemView with
        // instanceof before casting.
        if (holder instanceof ViewHolder) {
            if ((items != null) && (items.size() > position) && (items.get(position) != null)) {
                if ((items.get(position).viewType == CustomItemViewType.BANNER_HOME_TOP)
                        || (items.get(position).viewType == CustomItemViewType.BANNER_HOME_EVENT)
                        || (items.get(position).viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND)) {
                    final ViewHolder myHolder = (ViewHolder) holder;
                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);
                    if ((item != null) && item.contents instanceof List) {
                        // Banner contents are copied into a new list before being handed to the
                        // pager.
                        ArrayList<BannerData> banners = new ArrayList<>((List) item.contents);
                        View view = myHolder.itemView;
                        if (view instanceof CommonBannerPager) {
                            // A titled banner row shows its title. An untitled one calls
                            // advanceToNextBanner instead, on every bind.
                            if (!TextUtils.isEmpty(item.title)) {
                                ((CommonBannerPager) view).setTitle(item.title);
                            } else {
                                ((CommonBannerPager) view).advanceToNextBanner();
                            }
                            CommonBannerPager pagerItem = (CommonBannerPager) myHolder.itemView;
                            pagerItem.setBanners(banners);
                            pagerItem.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    // Untitled banners save under the fixed key "banner", the same
                                    // key used for the restore below.
                                    savePagerPosition(TextUtils.isEmpty(item.title)? "banner": item.title, position);
                                }
                            });
                            // Restores only when a page was saved for this key; otherwise the
                            // pager keeps whatever page its view already had.
                            if (pagerPositions != null && pagerPositions.containsKey(TextUtils.isEmpty(item.title)? "banner": item.title)) {
                                pagerItem.setPagerPosition(pagerPositions.get(TextUtils.isEmpty(item.title)? "banner": item.title));
                            }
                            // Banner rows pass only contentsType to bindPager, so show-all clicks
                            // report a null id, title and item type.
                            bindPager(pagerItem, item.clickListener, item.contentsType, null, null, null);
                        }
                    }
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON) {
                    final ViewHolder myHolder = (ViewHolder) holder;
                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);

                    if ((item != null) && item.contents instanceof List) {
                        // The contents list itself is given to the pager, with no copy.
                        ArrayList<BookDTO> books = (ArrayList<BookDTO>) item.contents;
                        View view = myHolder.itemView;
                        if (view instanceof CustomHorizonPager) {
                            CustomHorizonPager pagerItem = (CustomHorizonPager) myHolder.itemView;
                            pagerItem.setTitle(item.title);
                            pagerItem.setBooks(books);
                            pagerItem.setCustomItemContentsType(item.contentsType);
                            pagerItem.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    savePagerPosition(item.title, position);
                                }
                            });
                            pagerItem.setAdditionalId(item.additionalId);
                            if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                                pagerItem.setPagerPosition(pagerPositions.get(item.title));
                            }
                            // Show-all is wired only when there is at least one book, because the
                            // first book's type stands for the whole row.
                            if (!CollectionUtils.isEmpty(books)) {
                                bindPager(pagerItem, item.clickListener, item.contentsType, item.additionalId, item.title, books.get(0).getType());
                            }
                        }
                    }
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL) {
                    // The adapter position is passed as the count argument, which
                    // bindVerticalPager forwards to showBooks.
                    bindVerticalPager((ViewHolder) holder, items.get(position), false, position);
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING) {
                    bindVerticalPager((ViewHolder) holder, items.get(position), true, position);
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN) {
                    bindHorizonWithBtnPager((ViewHolder) holder, items.get(position), false);
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING) {
                    bindHorizonWithBtnPager((ViewHolder) holder, items.get(position), true);
                } else if (items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_LIST) {
                    final ViewHolder myHolder = (ViewHolder) holder;
                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);

                    if ((item != null) && item.contents instanceof List) {
                        View view = myHolder.itemView;
                        if (view instanceof MultiLinePager) {
                            MultiLinePager pagerItem = (MultiLinePager) myHolder.itemView;
                            // Unlike the horizon rows, the contents are copied into a new raw
                            // ArrayList before being set.
                            pagerItem.setItems(new ArrayList(((List)item.contents)));
                            pagerItem.setCustomItemContentsType(item.contentsType);
                            pagerItem.setTitle(item.title);
                            pagerItem.setItemViewFlag(1);
                            pagerItem.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    savePagerPosition(item.title, position);
                                }
                            });
                            if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                                pagerItem.setPagerPosition(pagerPositions.get(item.title));
                            }
                            // List rows report their title on show-all, but no additional id or
                            // item type.
                            bindPager(pagerItem, item.clickListener, item.contentsType, null, item.title, null);
                        }
                    }

                } else if (items.get(position).viewType == CustomItemViewType.PERIODIC_CARD) {
                    final ViewHolder myHolder = (ViewHolder) holder;
                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);
                    if ((item != null) && item.contents instanceof List) {
                        View view = myHolder.itemView;
                        if (view instanceof PeriodicLargeProductPager) {
                            PeriodicLargeProductPager pager = (PeriodicLargeProductPager) myHolder.itemView;
                            // A divider is drawn on a side only when the neighbor on that side is
                            // not also a PERIODIC_CARD. For example, with rows [BANNER, CARD,
                            // CARD, LAP], position 1 gets top on and bottom off, and position 2
                            // gets top off and bottom on. Adjacent cards therefore draw no divider
                            // between them.
                            boolean showTopDivider = true;
                            if (position > 0) {
                                PeriodicTopHomeRecycleAdapterItem preItem = items.get(position - 1);
                                if (preItem != null && preItem.viewType == CustomItemViewType.PERIODIC_CARD) {
                                    showTopDivider = false;
                                }
                            }
                            boolean showBottomDivider = true;
                            int nextPos = position + 1;
                            if (nextPos < items.size()) {
                                PeriodicTopHomeRecycleAdapterItem nextItem = items.get(nextPos);
                                if (nextItem != null && nextItem.viewType == CustomItemViewType.PERIODIC_CARD) {
                                    showBottomDivider = false;
                                }
                            }
                            pager.setShowTopDivider(showTopDivider);
                            pager.setShowBottomDivider(showBottomDivider);

                            pager.setTitle(item.title);

                            ArrayList<BookDTO> books = (ArrayList<BookDTO>) item.contents;
                            pager.setItems(books);

                            pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    savePagerPosition(item.title, position);
                                }
                            });

                            if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                                pager.setPagerPosition(pagerPositions.get(item.title));
                            }
                            // Unlike the horizon and vertical rows, an empty book list still
                            // binds, with a null item type.
                            bindPager(pager, item.clickListener, item.contentsType, item.additionalId, item.title, CollectionUtils.isEmpty(books) ? null : books.get(0).getType());
                        }
                    }

                } else if (items.get(position).viewType == CustomItemViewType.LAP) {
                    View view = holder.itemView;
                    if (view instanceof SmallAdView) {
                        // Visibility is set on every bind because a recycled ad view may carry
                        // GONE or VISIBLE from the row it showed before.
                        LapUtil util = new LapUtil();
                        if (items.get(position).contentsType == CustomItemContentsType.LAP_TOP) {
                            // A null ad list hides the row with GONE, so it takes no space; a
                            // non-null list makes it visible and binds the ad pair.
                            if (topAds == null) {
                                holder.itemView.setVisibility(View.GONE);
                            } else {
                                holder.itemView.setVisibility(View.VISIBLE);
                                util.bindSmallAdPair((SmallAdView) holder.itemView, topAds);
                            }
                        }
                        // This is a separate if, not an else; a LAP row with any other
                        // contentsType keeps its earlier visibility and content.
                        if (items.get(position).contentsType == CustomItemContentsType.LAP_BOTTOM) {
                            if (bottomAds == null) {
                                holder.itemView.setVisibility(View.GONE);
                            } else {
                                holder.itemView.setVisibility(View.VISIBLE);
                                util.bindSmallAdPair((SmallAdView) holder.itemView, bottomAds);
                            }
                        }
                    }
                }
            }
            // This runs for every ViewHolder row, whether or not a branch above bound it. Position
            // 1 gets the short header top margin only when row 0 is BANNER_HOME_TOP, and every
            // position above 1 gets the normal margin. Position 0, and position 1 after any other
            // type, keep their margins.
            if (position == 1 && items.get(0).viewType == CustomItemViewType.BANNER_HOME_TOP) {
                if (holder.itemView instanceof BaseItemPager) {
                    // The header is looked up by id through a different R package, and only pagers
                    // contain it.
                    View header = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (header != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
                        // The existing LayoutParams object is changed in place; the other three
                        // margins are kept.
                        params.setMargins(params.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top_short), params.rightMargin, params.bottomMargin);
                    }
                }
            } else if (position > 1) {
                if (holder.itemView instanceof BaseItemPager) {
                    View header = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (header != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
                        params.setMargins(params.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top), params.rightMargin, params.bottomMargin);
                    }
                }
            }
        }
    }

    /**
     * Connects a pager's item clicks directly to the row listener. Its show-all button forwards
     * the row's contentsType, id, title and item type to onContentsClick. With a null listener,
     * show-all clicks do nothing.
     */
    private void bindPager(BaseItemPager pagerItem
            , final CustomItemViewClickListener listener
            , final CustomItemContentsType contentsType
            , final String additionalId, final String contentsTitle, final ItemType itemType) {
        pagerItem.setCustomItemViewClickListener(listener);
        pagerItem.setOnShowAllClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContentsClick(contentsType, additionalId, contentsTitle, itemType);
                }
            }
        });
    }

    /**
     * Binds both vertical row types. The count parameter receives the adapter position, not a
     * number of books.
     */
    private void bindVerticalPager(ViewHolder holder, final PeriodicTopHomeRecycleAdapterItem item, boolean isRanking, int count) {
        if ((item != null) && item.contents instanceof List) {
            ArrayList<BookDTO> books = (ArrayList<BookDTO>) item.contents;
            View view = holder.itemView;
            if (view instanceof CustomVerticalPager) {
                CustomVerticalPager pagerItem = (CustomVerticalPager) holder.itemView;
                pagerItem.setTitle(item.title);
                pagerItem.setIsRanking(isRanking);
                pagerItem.showBooks(books, count);
                pagerItem.setAdditionalId(item.additionalId);
                pagerItem.setCustomItemContentsType(item.contentsType);
                pagerItem.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                    @Override
                    public void onPageSelected(int position) {
                        savePagerPosition(item.title, position);
                    }
                });
                if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                    pagerItem.setPagerPosition(pagerPositions.get(item.title));
                }
                // As with horizon rows, an empty list skips bindPager and leaves the first-book
                // type unread.
                if (!CollectionUtils.isEmpty(books)) {
                    bindPager(pagerItem, item.clickListener, item.contentsType, item.additionalId, item.title, books.get(0).getType());
                }
            }
        }
    }

    /**
     * Binds rating and non-rating button rows. Show-all always reports only contentsType, with the
     * other three values null, and binding happens even for an empty list.
     */
    private void bindHorizonWithBtnPager(ViewHolder holder, final PeriodicTopHomeRecycleAdapterItem item, boolean isRating) {
        if ((item != null) && item.contents instanceof List) {
            ArrayList<BookDTO> books = (ArrayList<BookDTO>) item.contents;
            View view = holder.itemView;
            if (view instanceof CustomHorizonWithBtnPager) {
                CustomHorizonWithBtnPager pagerItem = (CustomHorizonWithBtnPager) holder.itemView;
                pagerItem.setTitle(item.title);
                pagerItem.setIsRating(isRating);
                pagerItem.setBooks(books);
                pagerItem.setCustomItemContentsType(item.contentsType);
                pagerItem.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                    @Override
                    public void onPageSelected(int position) {
                        savePagerPosition(item.title, position);
                    }
                });
                if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                    pagerItem.setPagerPosition(pagerPositions.get(item.title));
                }
                bindPager(pagerItem, item.clickListener, item.contentsType, null, null, null);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 when items is null or the position is past the end; onCreateViewHolder has no
        // branch for -1.
        int viewType = -1;
        if (items != null && (position < items.size())) {
            viewType = items.get(position).viewType.value;
        }
        return viewType;
    }

    /**
     * Holds the header and footer spacer views; onBindViewHolder never binds it because it is not
     * a ViewHolder.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View mainView) {
            super(mainView);
        }
    }

    /**
     * Wraps every pager and ad view; it is the only holder type that onBindViewHolder fills.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
