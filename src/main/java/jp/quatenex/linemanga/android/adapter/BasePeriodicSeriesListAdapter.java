/*
 * Base adapter for a list of BookDTO items that can be ordered by volume number, up or down. It
 * stores display settings such as colors, category, selection mode and the listener for selected
 * items. It also computes the item size for phones in the constructor. setAscending stores the
 * direction and re-sorts at once with volumeComparator, which reads that direction on every
 * comparison.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.Comparator;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * 巻数で並べ替えできる本のリスト用アダプタの基底クラス
 *
 */
public abstract class BasePeriodicSeriesListAdapter extends ArrayAdapter<BookDTO> {
	protected LayoutInflater layoutInflater;

	protected String category;

	protected ItemSelectListener itemSelectListener;

	protected int backgroundColor;
	protected int textColor;
	protected boolean ascending;
	protected boolean selectionMode;
	protected boolean waitingFree;
	protected int currentVolume = -1;
	protected String currentBookId;

	protected float itemWidth;
	protected float itemHeight;
	protected Resources resources;
	
	/**
	 * サムネイル選択イベントを処理リスナのインターフェイス定義。
	 * 
	 */
    public interface ItemSelectListener {
		
		/**
		 * BookDTOのアイテムを選択したことを通知します。 
		* @param BookDTO 選択されたアイテム
		 */
		void onItemSelected(BookDTO BookDTO);

	}
    
    protected BasePeriodicSeriesListAdapter(Context context) {
    	// Resource 0 means no layout is given to ArrayAdapter, and the list starts empty.
    	super(context, 0);
		layoutInflater = LayoutInflater.from(context);
		if (! Utils.isTablet(context)) {
			// On phones, three items fit across the screen after two side margins and two pager
			// margins. For example, a screen 1080 wide with margins 48 and 24 gives (1080 − 96 −
			// 48) / 3 = 312 wide and 312 × 0.63 ≈ 196.6 high. On tablets both values stay 0.
			itemWidth = (Utils.getScreenWidth(context) - context.getResources().getDimension(R.dimen.common_side_margin) * 2 - context.getResources().getDimension(R.dimen.banner_view_pager_margin) * 2) / 3;
			itemHeight = itemWidth * 0.63f;
		}

		this.resources = context.getResources();
		ascending = true;

		textColor = Color.BLACK;
		backgroundColor = Color.WHITE;
	}
	

	/**
	 * 昇順のか、降順の状態を設定し、並べ替えます
	 * @param value 値
	 */
    public final void setAscending(boolean value) {
    	ascending = value;
    	// ArrayAdapter.sort reorders the stored items and, with default settings, notifies the
    	// list, so the view redraws in the new order.
    	sort(volumeComparator);
	}

	/**
	 * アイテムの選択モードを設定します
	 * @param value 値
	 */
    public final void setSelectionMode(boolean value) {
    	selectionMode = value;
    }

	/**
	 * カウントを取得
	 * @return カウント
	 */
    public final int getBookCount() {
    	// Calls ArrayAdapter's count directly, so a subclass override of getCount does not change
    	// this number.
    	return super.getCount();
    }

	/**
	 * カテゴリーを設定します
	 * @param category カテゴリー
	 */
    public final void setCategory(String category) {
		this.category = category;
	}

	/**
	 * リスナーを設定します。
	 * @param itemSelectListener リスナー
	 */
    public final void setItemSelectListener(ItemSelectListener itemSelectListener) {
		this.itemSelectListener = itemSelectListener;
	}

	/**
	 * テキストの色を設定します
	 * @param textColor テキストの色
	 */
    public final void setWaitingFree(boolean waitingFree) { this.waitingFree = waitingFree; }

    /**
     * The theme color only changes the text color; backgroundColor keeps its current value.
     */
    public final void setThemeColor(int color) { setTextColor(color); }

    public final void setTextColor(int textColor) {
		this.textColor = textColor;
	}

    /**
     * 同じ種類の項目を巻数で比較するComparatorを実装
     */
    private Comparator<BookDTO> volumeComparator = new Comparator<BookDTO>() {
		@Override
		public int compare(BookDTO lhs, BookDTO rhs) {
			// Null items and pairs of different types compare as equal, so the stable sort leaves
			// their relative order as it was.
			if (lhs != null && rhs != null) {
				if (lhs.getType() == ItemType.INDIES_BOOK && rhs.getType() == ItemType.INDIES_BOOK) {
					IndiesBook book = lhs.getIndiesBook();
					// For example, with lhs volume 3 and rhs volume 5, the result is −2 when
					// ascending is set (3 before 5) and 2 when it is not.
					int resultVolume = book.getVolume() - rhs.getIndiesBook().getVolume();
					return (ascending == true) ? resultVolume : -resultVolume;

				} else if (lhs.getType() == ItemType.BOOK && rhs.getType() == ItemType.BOOK) {
					Book book = lhs.getBook();
					int resultVolume = book.getVolume() - rhs.getBook().getVolume();
					return (ascending == true) ? resultVolume : -resultVolume;
				}
			}
			return 0;
		}
	};
}
