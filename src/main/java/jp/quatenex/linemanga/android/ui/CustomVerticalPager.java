/*
 * Shows a list of books as a horizontally paged grid one row high, with three columns on phones
 * and five on tablets. showBooks keeps the list, fixes the pager height from the screen width, and
 * installs an adapter. That adapter's pages read the list through the outer instance and cut it
 * into slices of columnCount books. The ranking flag is read as each page is built, so
 * setIsRanking has to be called before showBooks for the first pages to show ranks.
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
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class CustomVerticalPager extends BaseItemPager<BookDTO> {
    /**
     * Read by each page when it is instantiated, to turn on rank display and set a highlight
     * threshold of 3.
     */
    boolean ranking;
    private ArrayList<? extends BookDTO> books;


    /**
     * The height is set before the adapter, so pages are laid out at one row's height. A new
     * adapter replaces any previous one and is sized from this list.
     */
    public final void showBooks(ArrayList<? extends BookDTO> books, int sortType) {
        this.books = books;

        pager.getLayoutParams().height = getViewHeight();

        pager.setAdapter(new CustomHorizonPagerAdapter(context, books, sortType));
    }

    public void setIsRanking(boolean ranking) {
        this.ranking = ranking;
    }

    public CustomVerticalPager(Context context) {
        super(context);
    }

    @Override
    public void setTitle(String title) {
        header.setVisibility(VISIBLE);
        this.title.setText(title);
    }

    @Override
    protected int getViewHeight() {
        if (pager == null) {
            return 0;
        }
        // Row height is the usable width divided across the columns, scaled by 1.57746, plus a
        // fixed text band. For example, a phone with a 1080 px screen, no padding and no page
        // margin gives 1080 * 1.57746 / 3, about 567.9, truncated to 567, plus the text height
        // dimension.
        if (Utils.isTablet(context)) {
            final double gridWidth = (Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight()) - pager.getPageMargin() * 4;
            return (int) (gridWidth * 1.57746 / 5.0)
                    + context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_text_height);
        } else {
            final double gridWidth = (Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight()) - pager.getPageMargin() * 2;
            return (int) (gridWidth * 1.57746 / 3.0)
                    + context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_text_height);
        }
    }

    class CustomHorizonPagerAdapter extends BaseItemPagerAdapter<BookDTO> {
        private int columnCount;
        private int sortType = -1;

        public CustomHorizonPagerAdapter(Context context, ArrayList<? extends BookDTO> books, int sortType) {
            super(context, books);
            columnCount = (Utils.isTablet(context)) ? 5 : 3;
            this.sortType = sortType;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = inflater.inflate(R.layout.custom_horizon_pager_item_base, container, false);
            GridView bookGridView = (GridView) pageView.findViewById(jp.quatenex.linemanga.android.R.id.book_list_gridview);
            bookGridView.setNumColumns(columnCount);

            // Page position p covers list indexes p*columnCount up to p*columnCount+columnCount-1.
            // For page 2 with three columns that is 6 to 8, and rankOffset 6 lets ranks continue
            // from the earlier pages.
            SimplePagerItemAdapter pagerItemAdapter = new SimplePagerItemAdapter(context, contentsType, sortType, position * columnCount);
            pagerItemAdapter.showRanking = ranking;
            pagerItemAdapter.imageSize = ThumbnailsUtil.ImageSizeType.MIDDLE;
            pagerItemAdapter.rankOffset = position * columnCount;

            if (ranking) {
                pagerItemAdapter.rankHighlightThreshold = 3;
            }

            for (int i = 0; i < columnCount; i++) {
                final int booksIndex = position * columnCount + i;
                // The last page may be only partly filled, so indexes past the end of the list are
                // skipped.
                if (CustomVerticalPager.this.books.size() > booksIndex) {
                    pagerItemAdapter.addBookIfSupported(CustomVerticalPager.this.books.get(booksIndex));
                }
            }

            bookGridView.setAdapter(pagerItemAdapter);
            bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (itemViewClickListener != null) {
                        // pos is the index within this page's grid, not within the whole book
                        // list.
                        BookDTO book = (BookDTO) adapterView.getItemAtPosition(pos);
                        ItemType bookType = book.getType();
                        itemViewClickListener.onItemViewClick(pos, contentsType, bookType, book, additionalId, view);
                    }
                }
            });

            container.addView(pageView);
            return pageView;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(CustomVerticalPager.this.books)) {
                return 0;
            }
            // Ceiling division: seven books in three columns give 7/3 = 2 full pages plus one
            // partial page, so 3.
            if (CustomVerticalPager.this.books.size() % columnCount == 0) {
                return CustomVerticalPager.this.books.size() / columnCount;
            }
            return CustomVerticalPager.this.books.size() / columnCount + 1;
        }
    }

}
