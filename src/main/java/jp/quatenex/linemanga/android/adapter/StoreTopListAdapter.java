/*
 * Builds the vertically scrolling store top screen from a list of
 * PeriodicTopHomeRecycleAdapterItem. Each item's viewType decides, in onCreateViewHolder, whether
 * a plain spacer or a pager view is created. onBindViewHolder then fills banner, vertical book,
 * ranking and genre pagers from the item's contents and adjusts header margins by position. The
 * pagerPositions map is shared by every pager: page-change callbacks write into it, and each bind
 * reads it back, so a recycled pager returns to the page the user left. bindPagerListeners gives
 * banner and vertical pagers their thumbnail and "show all" click handling.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.ui.BaseItemPager;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.CustomVerticalPager;
import jp.quatenex.linemanga.android.ui.GenreRoundPager;

public class StoreTopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Public and read directly on every call, so whoever changes this list must notify the
     * adapter.
     */
    public ArrayList<PeriodicTopHomeRecycleAdapterItem> items;

    /**
     * Keyed by section title, or "banner" for untitled banners, so two sections with the same key
     * share one saved page.
     */
    private Map<String, Integer> pagerPositions = new HashMap<>();

    public StoreTopListAdapter(Context context, ArrayList<PeriodicTopHomeRecycleAdapterItem> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    public final void putPagerPosition(String key, int num) {
        pagerPositions.put(key, num);
    }

    /**
     * Returns 0 for a key that has no saved page yet.
     */
    public final int getPagerPosition(String key) {
        if (pagerPositions != null && pagerPositions.containsKey(key)) {
            return pagerPositions.get(key);
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header, footer and footer-space rows are plain spacers held by FooterViewHolder. That
        // class does not extend ViewHolder, so onBindViewHolder's instanceof check skips binding
        // for them.
        if ( viewType == CustomItemViewType.HEADER.value) {
            return new FooterViewHolder(inflater.inflate(R.layout.recycle_view_header_space, parent, false));
        } else if ( viewType == CustomItemViewType.FOOTER.value ) {
            return new FooterViewHolder(inflater.inflate(R.layout.footer_extra_space, parent, false));
        } else if ( viewType == CustomItemViewType.FOOTER_SPACE.value ) {
            return new FooterViewHolder(inflater.inflate(R.layout.footer_extra_space_for_recycle, parent, false));
        } else if ( viewType == CustomItemViewType.BANNER_STORE_TOP.value ) {
            CommonBannerPager itemView = new CommonBannerPager(context, CommonBannerPager.BannerItemType.STORE_TOP);
            return new ViewHolder(itemView);
        } else if ( viewType == CustomItemViewType.BANNER_HOME_EVENT.value ) {
            CommonBannerPager itemView = new CommonBannerPager(context, CommonBannerPager.BannerItemType.HOME_EVENT);
            return new ViewHolder(itemView);
        } else if (viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL.value) {
            CustomVerticalPager itemView = new CustomVerticalPager(context);
            return new ViewHolder(itemView);
        } else if (viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING.value) {
            CustomVerticalPager itemView = new CustomVerticalPager(context);
            return new ViewHolder(itemView);
        } else if ( viewType == CustomItemViewType.GENRE.value ) {
            GenreRoundPager itemView = new GenreRoundPager(context);
            return new ViewHolder(itemView);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof ViewHolder ) {
            // Binding goes ahead only when the position exists in items and its entry is non-null;
            // contents must also be a non-empty ArrayList for banners and genres.
            if (items != null && items.size() > position && items.get(position) != null ) {

                if ( items.get(position).viewType == CustomItemViewType.BANNER_STORE_TOP || items.get(position).viewType == CustomItemViewType.BANNER_HOME_EVENT ) {
                    final ViewHolder targetHolder = (ViewHolder) holder;

                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);

                    if ( item != null && item.contents instanceof ArrayList) {
                        ArrayList bannerItems = (ArrayList)item.contents;

                        if ( !CollectionUtils.isEmpty( bannerItems ) ) {

                            View view = targetHolder.itemView;
                            if (view instanceof CommonBannerPager) {
                                // A banner with a title shows the title; a banner without one gets
                                // advanceToNextBanner instead.
                                if (!TextUtils.isEmpty(item.title)) {
                                    ((CommonBannerPager) view).setTitle(item.title);
                                } else {
                                    ((CommonBannerPager) view).advanceToNextBanner();
                                }

                                ((CommonBannerPager) view).setBanners(bannerItems);

                                ((CommonBannerPager) view).setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                    @Override
                                    public final void onPageSelected(int pageNum) {
                                        // Untitled banners store their page under the fixed key
                                        // "banner".
                                        putPagerPosition(TextUtils.isEmpty(item.title) ? "banner" : item.title, pageNum);
                                    }
                                });

                                // The saved page is applied after setBanners and the listener have
                                // been set, and only when an entry exists for this key.
                                if (pagerPositions != null && pagerPositions.containsKey(TextUtils.isEmpty(item.title) ? "banner" : item.title)) {
                                    ((CommonBannerPager) view).setPagerPosition(pagerPositions.get(TextUtils.isEmpty(item.title) ? "banner" : item.title));
                                }

                                // Banners pass null for additionalId, title and itemType, so a
                                // banner's show-all click reports nulls for those values.
                                bindPagerListeners((CommonBannerPager) view, item.clickListener, item.contentsType, null, null, null);
                            }
                        }
                    }

                } else if ( items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL ) {
                    // Vertical and ranking rows share bindVerticalPager and differ only in the
                    // isRanking flag.
                    bindVerticalPager((ViewHolder) holder, items.get(position), false, position);
                } else if ( items.get(position).viewType == CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING ) {
                    bindVerticalPager((ViewHolder) holder, items.get(position), true, position);
                } else if ( items.get(position).viewType == CustomItemViewType.GENRE ) {
                    final ViewHolder targetHolder = (ViewHolder)holder;

                    final PeriodicTopHomeRecycleAdapterItem item = items.get(position);
                    // Genre rows are keyed by item.title as-is. HashMap accepts a null key, so
                    // every genre row with a null title shares one saved page.
                    if ( item != null && item.contents instanceof ArrayList) {
                        ArrayList genreList = (ArrayList)item.contents;
                        if ( !CollectionUtils.isEmpty( genreList ) ) {
                            View view = targetHolder.itemView;
                            if ( view instanceof GenreRoundPager ) {
                                ((GenreRoundPager)view).setTitle(item.title);
                                ((GenreRoundPager)view).setContentsType(item.contentsType);
                                ((GenreRoundPager)view).showGenres(genreList);
                                ((GenreRoundPager)view).setCustomItemViewClickListener(item.clickListener);
                                ((GenreRoundPager)view).setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                                    @Override
                                    public final void onPageSelected(int pageNum) {
                                        putPagerPosition(item.title, pageNum);
                                    }
                                });

                                if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                                    ((GenreRoundPager)view).setPagerPosition(pagerPositions.get(item.title));
                                }
                            }
                        }
                    }
                }
            }

            // Header top margins depend on position. At position 2, directly after a store-top
            // banner at position 1, the short margin is used. Every position above 2 gets the
            // standard margin. Positions 0 and 1, and position 2 after any other item, are left as
            // they are. The layout params are changed in place, so a recycled view keeps whichever
            // margin it was given last.
            if (position == 2 && items.get(1).viewType == CustomItemViewType.BANNER_STORE_TOP ) {
                if (holder.itemView instanceof BaseItemPager) {
                    View view = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (view != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.setMargins(layoutParams.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top_short), layoutParams.rightMargin,layoutParams.bottomMargin);
                    }
                }
            } else if (position > 2) {
                if (holder.itemView instanceof BaseItemPager) {
                    View view = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
                    if (view != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.setMargins(layoutParams.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.common_item_header_margin_top), layoutParams.rightMargin,layoutParams.bottomMargin);
                    }
                }
            }
        }
    }

    /**
     * Expects item.contents to be a List of BookDTO; the cast is unchecked, so other element types
     * would fail only when the books are used.
     */
    private void bindVerticalPager(ViewHolder holder, final PeriodicTopHomeRecycleAdapterItem item, final boolean isRanking, final int position) {

        if ( item != null && item.contents instanceof List) {
            List<BookDTO> bookList = (List<BookDTO>)item.contents;

            // The pager receives a new ArrayList of the contents, so it does not hold the item's
            // own list.
            final ArrayList<BookDTO> bookList2 = new ArrayList<BookDTO>( bookList );
            View view = holder.itemView;
            if ( view instanceof  CustomVerticalPager ) {
                ((CustomVerticalPager)view).setTitle(item.title);
                ((CustomVerticalPager)view).setIsRanking(isRanking);
                ((CustomVerticalPager)view).showBooks(bookList2, position);
                ((CustomVerticalPager)view).setAdditionalId(item.additionalId);
                ((CustomVerticalPager)view).setCustomItemContentsType(item.contentsType);

                ((CustomVerticalPager) view).setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
                    @Override
                    public final void onPageSelected(int pageNum) {
                        putPagerPosition(item.title, pageNum);
                    }
                });

                if (pagerPositions != null && pagerPositions.containsKey(item.title)) {
                    ((CustomVerticalPager)view).setPagerPosition(pagerPositions.get(item.title));
                }

                // Click listeners are bound only when there is at least one book, because the
                // show-all itemType comes from the first book. For example, a section whose first
                // book has type X reports X for the whole section.
                if ( !CollectionUtils.isEmpty(bookList2) ) {
                    bindPagerListeners( ((CustomVerticalPager)view) , item.clickListener, item.contentsType, item.additionalId, item.title, bookList2.get(0).getType());
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the enum's value so it matches the comparisons in onCreateViewHolder; positions
        // beyond the list give -1.
        if (items != null && items.size() > position) {
            return items.get(position).viewType.value;
        }
        return -1;
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Kept separate from FooterViewHolder so instanceof tells pager rows from spacer rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Thumbnail taps go straight to the given listener. Show-all taps call onContentsClick with
     * this section's contents type, additionalId, title and itemType. With a null listener,
     * show-all taps do nothing.
     */
    private void bindPagerListeners( BaseItemPager view, final CustomItemViewClickListener clickListener, final CustomItemContentsType contentsType, final String additionalId, final String title, final ItemType itemType) {

        // サムネイルクリックリスナー
        view.setCustomItemViewClickListener(clickListener);
        // すべてを見るのクリックリスナー
        view.setOnShowAllClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( clickListener != null ) {
                    clickListener.onContentsClick(contentsType, additionalId, title, itemType);
                }
            }
        });
    }
}
