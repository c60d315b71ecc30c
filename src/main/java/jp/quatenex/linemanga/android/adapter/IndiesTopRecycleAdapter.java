/*
 * Builds an indies top screen as a vertical RecyclerView of sections, each shown by a pager
 * widget. onCreateViewHolder picks the widget from the section's view type, with tablet variants
 * for banners and recommendations. onBindViewHolder first applies the title, header and click
 * handlers common to every BaseItemPager. It then loads the section's data into the specific
 * pager. Each pager reports its current page into a map keyed by section title, and that page is
 * restored when the section is bound again after scrolling away.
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
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BaseItemPager;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomHorizonPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.GenreRoundPager;
import jp.quatenex.linemanga.android.ui.IndiesGridViewPager;
import jp.quatenex.linemanga.android.ui.MultiLinePager;
import jp.quatenex.linemanga.android.ui.PeriodicLargeProductPager;
import jp.quatenex.linemanga.android.utils.Utils;

public class IndiesTopRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Only items that are non-null and have a view type are kept. The constructor copies them into
	 * a new list, so getItemViewType can read viewType without a null check.
	 */
	public List<IndiesTopItem> items;

	/**
	 * Maps a section title to the last page its pager showed. Sections with the same title share
	 * one entry, and banners with no title use the key "banner".
	 */
	public Map<String, Integer> pagerPositions = new HashMap<String, Integer>();

	public IndiesTopRecycleAdapter(Context context, List<IndiesTopItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = new ArrayList<IndiesTopItem>();
		for(IndiesTopItem item : items){
			if(item != null && item.hasViewType()){
				this.items.add(item);
			}
		}
	}

	public final void putPagerPosition(String title, int pos) {
		pagerPositions.put(title, pos);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Unlike the other types, the header and footer types get plain spacer layouts and are not
		// bound to any data.
		CustomItemViewType type = CustomItemViewType.fromValue(viewType);
		switch(type){
		case HEADER:
			return new IndiesTopViewHolder(inflater.inflate(R.layout.recycle_view_header_space, parent, false));
		case FOOTER:
			return new IndiesTopViewHolder(inflater.inflate(R.layout.footer_extra_space, parent, false));
		case FOOTER_SPACE:
			return new IndiesTopViewHolder(inflater.inflate(R.layout.footer_extra_space_for_recycle, parent, false));

		case BANNER_INDIES_TOP:

			// Tablets get the tablet banner layout; phones get the regular indies top banner.
			BaseItemPager bannerItem = new CommonBannerPager(context, (Utils.isTablet(context) ? CommonBannerPager.BannerItemType.INDIES_TOP_TABLET : CommonBannerPager.BannerItemType.INDIES_TOP));
			return new IndiesTopViewHolder(bannerItem);

		case GENRE:
			return new IndiesTopViewHolder(new GenreRoundPager(context));

		case RECOMMEND_INDIES_TOP:
			BaseItemPager recommendItemPager;
			// Recommendations use a horizontal pager on tablets and a grid pager on phones; the
			// bind step checks for both classes for this reason.
			if(Utils.isTablet(context)){
				recommendItemPager = new CustomHorizonPager(context);
			}else{// Phone
				recommendItemPager = new IndiesGridViewPager(context);
			}
			return new IndiesTopViewHolder(recommendItemPager);
		case PERIODIC_RANKING:
			return new IndiesTopViewHolder(new MultiLinePager(context, ((Utils.isTablet(context) ? 3 : 5))));

		case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
				PeriodicLargeProductPager customView= new PeriodicLargeProductPager(context);
				return new IndiesTopViewHolder(customView);
		case CUSTOM_ITEM_HORIZON:
			return new IndiesTopViewHolder(new CustomHorizonPager(context));
		}

		// A type with no case throws when debugging is enabled; otherwise this returns null.
		if(AppConfig.debugEnabled) throw new RuntimeException("Invalid Item Type!");

		return null;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof IndiesTopViewHolder){
			final IndiesTopViewHolder indiesHolder = (IndiesTopViewHolder)holder;
			final IndiesTopItem item = items.get(position);
			if(item == null) return;
			// A null item or an item without a view type is left unbound.
			if(item != null && !item.hasViewType()){
				return;
			}
			// Shared setup for every pager: contents type, then title or hidden header, then click
			// listeners. The show-all button is wired only when there is a click listener and
			// showAllEnabled is set.
			if(indiesHolder.itemView instanceof BaseItemPager){
				BaseItemPager customPager = ((BaseItemPager)indiesHolder.itemView);
				customPager.setCustomItemContentsType(item.contentsType);

				if(!TextUtils.isEmpty(item.title)){
					customPager.setTitle(item.title);
				}else{
					customPager.hideHeader();
				}

				if(item.clickListener != null){
					customPager.setCustomItemViewClickListener(item.clickListener);
					if(item.showAllEnabled){
						customPager.setOnShowAllClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Show-all goes through the same click listener as the section's
								// items, passing the section's contents type and both ids with no
								// item.
								item.clickListener.onContentsClick(item.contentsType, item.additionalId, item.extraId, null);
							}
						});
					}
				}
			}

			switch(item.viewType){
			case RECOMMEND_INDIES_TOP:
				if(indiesHolder.itemView instanceof IndiesGridViewPager){
					IndiesGridViewPager pager = (IndiesGridViewPager)indiesHolder.itemView;
					pager.setAdditionalId(item.additionalId);
					pager.setCustomItemContentsType(item.contentsType);
					pager.setItems((ArrayList)item.data);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							// Each page change is stored under the section title. The check right
							// below then restores it when this section is bound again.
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						pager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				if(indiesHolder.itemView instanceof CustomHorizonPager){
					CustomHorizonPager pager = (CustomHorizonPager)indiesHolder.itemView;
					pager.setAdditionalId(item.additionalId);
					pager.setCustomItemContentsType(item.contentsType);
					pager.setBooks((ArrayList)item.data);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						pager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				break;
			case CUSTOM_ITEM_HORIZON:
				if(indiesHolder.itemView instanceof CustomHorizonPager){
					CustomHorizonPager pager = (CustomHorizonPager)indiesHolder.itemView;
					pager.setCustomItemContentsType(item.contentsType);
					pager.setAdditionalId(item.additionalId);
					pager.setBooks((ArrayList)item.data);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						pager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				break;
			case BANNER_INDIES_TOP:
				if(indiesHolder.itemView instanceof CommonBannerPager){
					CommonBannerPager pager = (CommonBannerPager)indiesHolder.itemView;
					pager.hideHeader();
					pager.setBanners((ArrayList) item.data);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							// Banners without a title store their page under "banner", so one
							// untitled banner keeps its position.
							putPagerPosition(TextUtils.isEmpty(item.title) ? "banner" : item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(TextUtils.isEmpty(item.title) ? "banner" : item.title)){
						pager.setPagerPosition(pagerPositions.get(TextUtils.isEmpty(item.title) ? "banner" : item.title));
					}
				}
				break;
			case PERIODIC_RANKING:
				if(indiesHolder.itemView instanceof MultiLinePager){
					MultiLinePager pager = (MultiLinePager)indiesHolder.itemView;
					pager.setItems((ArrayList) item.data);
					pager.setItemViewFlag(5);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						pager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				break;
			case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
				if(indiesHolder.itemView instanceof PeriodicLargeProductPager){
					PeriodicLargeProductPager pager = (PeriodicLargeProductPager)indiesHolder.itemView;
					// Dividers are hidden between neighbouring items of the same type
					boolean showTopDivider = true;
					if(position > 0){
						IndiesTopItem prevItem = items.get(position - 1);
						if(prevItem != null && prevItem.viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING){
							showTopDivider = false;
						}
					}
					boolean showBottomDivider = true;
					// The next item is checked whenever one exists.
					if((position + 1) < items.size()){
						IndiesTopItem nextItem = items.get(position + 1);
						if(nextItem != null && nextItem.viewType == CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING){
							showBottomDivider = false;
						}
					}

					pager.setShowTopDivider(showTopDivider);
					pager.setShowBottomDivider(showBottomDivider);
					pager.setAdditionalId(item.additionalId);
					pager.setItems((ArrayList)item.data);
					pager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						pager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				break;
			case GENRE:
				if(indiesHolder.itemView instanceof GenreRoundPager){
					// Unlike the other cases, the genre pager has its title, contents type and
					// click listener set directly. The type is always INDIES_GENRE, whatever the
					// item's contentsType is.
					GenreRoundPager genrePager = (GenreRoundPager)holder.itemView;
					genrePager.setTitle(item.title);
					genrePager.setContentsType(CustomItemContentsType.INDIES_GENRE);
					genrePager.showGenres((ArrayList) item.data);
					genrePager.setCustomItemViewClickListener(item.clickListener);
					genrePager.setOnPageSelectedListener(new BaseItemPager.OnPageSelectedListener() {
						@Override
						public final void onPageSelected(int position) {
							putPagerPosition(item.title, position);
						}
					});
					if(pagerPositions != null && pagerPositions.containsKey(item.title)){
						genrePager.setPagerPosition(pagerPositions.get(item.title));
					}
				}
				break;

			}

			// The header top margin is set again on every bind, because the holder may have been
			// recycled from another position. The second section gets the short margin when the
			// first section is a banner. Sections from index 2 on get the normal margin. Index 0
			// is left as it is.
			if(position == 1 && items.get(0).viewType == CustomItemViewType.BANNER_INDIES_TOP){
				if(holder.itemView instanceof BaseItemPager){
					View headerView = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
					if(headerView != null){
						LinearLayout.LayoutParams headerParams = (android.widget.LinearLayout.LayoutParams) headerView.getLayoutParams();
						headerParams.setMargins(headerParams.leftMargin, context.getResources()
								.getDimensionPixelSize(R.dimen.common_item_header_margin_top_short), headerParams.rightMargin, headerParams.bottomMargin);
					}
				}
			}else if(position > 1){
				if(holder.itemView instanceof BaseItemPager){
					View headerView = holder.itemView.findViewById(jp.quatenex.linemanga.android.R.id.header);
					if(headerView != null){
						LinearLayout.LayoutParams headerParams = (android.widget.LinearLayout.LayoutParams) headerView.getLayoutParams();
						headerParams.setMargins(headerParams.leftMargin, context.getResources()
								.getDimensionPixelSize(R.dimen.common_item_header_margin_top), headerParams.rightMargin, headerParams.bottomMargin);
					}
				}
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		if(items == null){
			return super.getItemViewType(position);
		}else{
			// The enum's value is the int passed back to onCreateViewHolder, and
			// CustomItemViewType.fromValue turns it back into the enum there.
			return items.get(position).viewType.value;
		}
	}

	@Override
	public int getItemCount() {
		if(items == null){
			return 0;
		}else{
			return items.size();
		}
	}

	class IndiesTopViewHolder extends RecyclerView.ViewHolder{
		IndiesTopViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * One screen section. viewType chooses the pager, data is cast to an ArrayList when bound, and
	 * title is both the header text and the key for the saved page. The two ids are passed to the
	 * pager and to the show-all click.
	 */
	public static class IndiesTopItem {
		public CustomItemViewType viewType;
		public CustomItemContentsType contentsType;
		public String title;
		public Object data;
		public boolean showAllEnabled;
		public CustomItemViewClickListener clickListener;
		public String additionalId;
		public String extraId;

		public final boolean hasViewType() {
			return viewType != null;
		}
	}
}
