/*
 * Lays out a horizontally paged row of books where each page is a grid of consecutive books, two
 * columns on phones and three on tablets. setBooks stores the list, sets the pager height from the
 * screen width and attaches a new adapter. The adapter reads the outer books field to count pages
 * and fill each grid, so it always reflects whatever list was last set.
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
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class CustomHorizonPager extends BaseItemPager<BookDTO> {

    private ArrayList<? extends BookDTO> books;

    public CustomHorizonPager(Context context) {
        super(context);
    }

    public final void setBooks(ArrayList<? extends BookDTO> books) {
        this.books = books;
        pager.getLayoutParams().height = getViewHeight();
        pager.setAdapter(new CustomHorizonPagerAdapter(context, books));
    }

    @Override
    public void setTitle(String title) {
        header.setVisibility(View.VISIBLE);
        this.title.setText(title);
    }

    @Override
    protected int getViewHeight() {
        if (pager == null) {
            return 0;
        }
        // Grid width is the screen width minus pager padding and the gaps between columns, times
        // 0.63, divided by the column count, plus one text row. Phone example: a 1080 px screen,
        // no padding and a 20 px margin give (1080 - 20) * 0.63 / 2 = 333.9, truncated to 333
        // before the text height is added.
        if (Utils.isTablet(context)) {
            return (int) ((Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin() * 2) * 0.63 / 3) + context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_text_height);
        } else {
            return (int) ((Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin()) * 0.63 / 2) + context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_text_height);
        }
    }

    class CustomHorizonPagerAdapter extends BaseItemPagerAdapter<BookDTO> {

        /**
         * Has to match the column counts in getViewHeight, which also uses three on tablets and
         * two on phones.
         */
        private int columnCount = Utils.isTablet(context) ? 3 : 2;
        private boolean compact = false;

        public CustomHorizonPagerAdapter(Context context, ArrayList<? extends BookDTO> items) {
            super(context, items);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View v = inflater.inflate(R.layout.custom_horizon_pager_item_base, container, false);

            GridView gridView = (GridView) v.findViewById(jp.quatenex.linemanga.android.R.id.book_list_gridview);
            gridView.setNumColumns(columnCount);

            SimplePagerItemAdapter adapter = new SimplePagerItemAdapter(context, contentsType);
            adapter.showRanking = compact;
            adapter.imageSize = ThumbnailsUtil.ImageSizeType.MIDDLE;
            adapter.noFade = true;
            if (compact) {
                adapter.rankHighlightThreshold = 3;
            }

            // Page p takes books p*columnCount through p*columnCount+columnCount-1. With 5 books
            // and 2 columns, page 2 covers indices 4 and 5; the size check drops 5, so the last
            // grid has one cell.
            for (int i = 0; i < columnCount; i++) {
                int index = columnCount * position + i;
                if (books.size() > index) {
                    adapter.addBookIfSupported(books.get(index));
                }
            }

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (itemViewClickListener != null) {
                        // The book comes from this page's grid adapter, so pos is the cell index
                        // within the page, not the index in books.
                        BookDTO dto = (BookDTO) parent.getItemAtPosition(pos);
                        itemViewClickListener.onItemClick(pos, contentsType, dto.getType(), dto, additionalId);
                    }
                }
            });

            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(books)) {
                return 0;
            }
            // The page count is books.size() / columnCount rounded up: 5 books in 2 columns give 2
            // full pages plus 1 for the remainder, 3 in all.
            if (books.size() % columnCount == 0) {
                return books.size() / columnCount;
            } else {
                return books.size() / columnCount + 1;
            }
        }
    }
}
