/*
 * Pages a list of books horizontally. Each page inflates a layout holding a GridView and fills a
 * SimplePagerItemAdapter with that page's slice of the list. setItems sets the pager's height from
 * the computed item width and row count before attaching the adapter. Clicks in any grid are
 * passed to the shared item click listener.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.adapter.SimplePagerItemAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Horizontal pager whose pages each hold a grid of up to gridColumnCount * 2 books. There are 3
 * columns on tablets and 2 otherwise.
 */
public class IndiesGridViewPager extends BaseItemPager<BookDTO> {

	private int rowCount;
	private ArrayList<? extends BookDTO> items;
	/**
	 * Field initializers run after the superclass constructor, so context, contentWidth and
	 * pagerMargin hold the values it left. The constructor then divides by the column count, for
	 * example (1080 - 2 * 16) / 2 = 524.
	 */
	private int gridColumnCount = Utils.isTablet(context) ? 3 : 2;
	private float gridItemWidth = contentWidth - pagerMargin * 2;

	public IndiesGridViewPager(Context context) {
		super(context);

		gridItemWidth = gridItemWidth / gridColumnCount;
	}

	public final void setItems(ArrayList<? extends BookDTO> items) {
		this.items = items;
		// Two rows once the list exceeds one row's worth of books, otherwise one.
		rowCount = items.size() > gridColumnCount ? 2 : 1;

		this.pager.getLayoutParams().height = getViewHeight();
		this.pager.setAdapter(new CustomHorizonPagerAdapter(context, items));
	}
	
	@Override
	protected int getViewHeight() {
		if (this.pager == null) {
			return 0;
		}
		Utils.isTablet(context);
		// Each row is 0.63 of the item width plus the text height, truncated. Rows are separated
		// by the vertical spacing, and the margin is added on both sides. For example, width 524
		// and text 60 give (int)(330.12 + 60) = 390 per row.
		return (int)(gridItemWidth * 0.63f + context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_text_height)) * rowCount + (int)this.getResources().getDimension(R.dimen.common_grid_vertical_space) * (rowCount - 1) + (int) this.pagerMargin * 2;
	}

	class CustomHorizonPagerAdapter extends BaseItemPagerAdapter<BookDTO> {
		private boolean compactMode = false;

		public CustomHorizonPagerAdapter(Context context, ArrayList<? extends BookDTO> items) {
			super(context, items);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View itemView = inflater.inflate(R.layout.custom_horizon_pager_item_base, container, false);

			GridView gridView = (GridView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.book_list_gridview);
			gridView.setNumColumns(IndiesGridViewPager.this.gridColumnCount);

			// gridView setting
			SimplePagerItemAdapter adapter = new SimplePagerItemAdapter(context, contentsType);
			adapter.showRanking = compactMode;
			if (compactMode) {
				adapter.rankHighlightThreshold = 3;
			}

			for (int i=0; i < gridColumnCount * 2; i++) {
				// Page p starts at item p * cols * 2 and stops at the list's end; for example,
				// page 1 with 3 columns gets indices 6 to 11.
				int pos = gridColumnCount * 2 * position + i;
				if (items.size() > pos) {
					BookDTO item = items.get(pos);

					adapter.addBookIfSupported(item);
				}
			}

			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (itemViewClickListener != null) {
						// position is an index within this page's grid, not within the whole list.
						BookDTO book = (BookDTO) parent.getItemAtPosition(position);
						itemViewClickListener.onItemViewClick(position, contentsType, book.getType(), book, additionalId, view);
					}
				}
			});

			container.addView(itemView);
			return itemView;
		}

		@Override
		public int getCount() {
			if (CollectionUtils.isEmpty(items)) return super.getCount();

			// Pages are rounded up; for example, 13 items at 6 per page give 3 pages.
			int displayItemCount = gridColumnCount * 2;

			if (items.size() % displayItemCount == 0) {
				return items.size() / displayItemCount;
			} else {
				return items.size() / displayItemCount + 1;
			}
		}

	}
}
