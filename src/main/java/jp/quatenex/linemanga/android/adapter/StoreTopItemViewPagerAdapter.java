/*
 * Splits a book list into ViewPager pages, each holding a GridView with up to columnCount books.
 * Page p gets the books at indices columnCount*p through columnCount*p+columnCount-1. The page
 * count is the number of such pages, capped at rowCount. On phones with more than one page, each
 * page is narrower than the pager, so the next page shows at the edge.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.CustomTag;
import jp.quatenex.linemanga.android.utils.Utils;

public class StoreTopItemViewPagerAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<BookDTO> bookList;
	private CustomTag customTag;
	/**
	 * When true, every page's SimpleItemAdapter gets hasRanking set and receives the whole book
	 * list as rankedItems, not only that page's slice.
	 */
	private boolean sharedListEnabled;

	private int columnCount;
	private int rowCount;
	private StoreTopItemViewPagerAdapterListener listener;

	interface StoreTopItemViewPagerAdapterListener {
	}

	public StoreTopItemViewPagerAdapter(Context context, ArrayList<BookDTO> bookList, CustomTag customTag, int columnCount, int rowCount, boolean sharedListEnabled, StoreTopItemViewPagerAdapterListener listener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.bookList = bookList;
		this.customTag = customTag;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.sharedListEnabled = sharedListEnabled;
		this.listener = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fresh view is inflated for each page and returned as the page key; destroyItem removes
		// it again and isViewFromObject matches by identity.
		View contentView = inflater.inflate(R.layout.store_top_item_viewpager_base, null);
		GridView gridview = (GridView) contentView.findViewById(jp.quatenex.linemanga.android.R.id.book_list_gridview);
		gridview.setNumColumns(columnCount);
		SimpleItemAdapter adapter = new SimpleItemAdapter(context);
		adapter.hasRanking = sharedListEnabled;
		if (sharedListEnabled) {
			adapter.rankedItems = bookList;
		}
		// Indices past the end of the list are skipped, so the last page can hold fewer items. For
		// example, with 10 books and 3 columns, page 3 holds only index 9.
		for (int i = 0; i < columnCount; i++) {
			int numberOfCell = columnCount * position + i;
			if (bookList.size() > numberOfCell) {
				adapter.addItem(bookList.get(numberOfCell));
			}
		}
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new StoreTopItemClickListener());
		container.addView(contentView);
		return contentView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// This is the ceiling of size/columnCount, so columnCount must be non-zero. For example,
		// 10 books with 3 columns gives 4 pages; with rowCount 2 the method returns 2.
		int totalPage = bookList.size() % columnCount == 0 ? bookList.size() / columnCount : bookList.size() / columnCount + 1;
		if (rowCount < totalPage) {
			return rowCount;
		} else {
			return totalPage;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public float getPageWidth(int position) {
		// With zero or one page, the default full width is used, so a lone page fills the pager.
		if (this.getCount() <= 1) {
			return super.getPageWidth(position);
		}

		// タブレットはマージン設けない
		if (Utils.isTablet(context)) {
			return super.getPageWidth(position);
		} else {
			// A page 0.93 times the pager's width leaves about 7% for the next page to show.
			return 0.93f;
		}
	}

	class StoreTopItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			if (listener != null) {
				StoreTopItemViewPagerAdapterListener currentListener = listener;
				CustomTag tag = customTag;
			}
		}

	}
}
