/*
 * Shows a mixed list of SearchItem rows: section titles, search words, genre words, magazines, and
 * disabled rows with no text. Each SearchItem carries an item type and a payload, and getView
 * casts the payload by that type, so the two must agree. Titles use one layout and every other
 * type shares a second, kept apart by getItemViewType so recycled views carry the matching holder.
 * A title of type 3 adds a more button that replays a list item click for its own row.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.Magazine;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.utils.Utils;

public class SearchItemAdapter extends ArrayAdapter<SearchItem> {

    /**
     * Holder shared by every non-title row layout.
     */
    static class ItemViewHolder {
        public View baseView;
        public TextView textView;

        private ItemViewHolder() {
        }

        /**
         * Constructor used by getView; the byte argument is ignored.
         */
        ItemViewHolder(byte b) {
            this();
        }
    }

    static class TitleViewHolder {
        public View moreButton;
        public TextView titleView;

        private TitleViewHolder() {
        }

        TitleViewHolder(byte b) {
            this();
        }
    }

    private int halfSideMargin;
    private LayoutInflater inflater = null;
    private boolean isTablet;
    private int sideMargin;

    public SearchItemAdapter(Context context) {
        super(context, 0);
        // The inflater and layout values are fetched once here and reused for every row.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.isTablet = Utils.isTablet(context);
        this.sideMargin = context.getResources().getDimensionPixelSize(R.dimen.default_side_margin);
        this.halfSideMargin = this.sideMargin / 2;
    }

    public int getItemViewType(int i) {
        // Item type 1 (title) maps to view type 0 and the title layout; every other item type maps
        // to view type 1 and the shared item layout. For example, a GenreWord row of item type 3
        // gets view type 1.
        return getItem(i).getItemType() == 1 ? 0 : 1;
    }

    public View getView(final int position, View view, final ViewGroup viewGroup) {
        if (this.isTablet) {
            if (position != getCount() - 1) {
                getCount();
            }
        } else {
            getCount();
        }
        // Only a null view is inflated; a recycled view already matches its kind, so its tag holds
        // the holder that the cases below cast to.
        if (view == null) {
            switch (getItemViewType(position)) {
                case 0:
                    view = this.inflater.inflate(R.layout.search_itme_title, null);
                    TitleViewHolder titleViewHolder = new TitleViewHolder((byte) 0);
                    titleViewHolder.titleView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title);
                    titleViewHolder.moreButton = view.findViewById(jp.quatenex.linemanga.android.R.id.more);
                    view.setTag(titleViewHolder);
                    break;
                case 1:
                    view = this.inflater.inflate(R.layout.search_itme, null);
                    ItemViewHolder itemViewHolder = new ItemViewHolder((byte) 0);
                    itemViewHolder.textView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.name);
                    itemViewHolder.baseView = view.findViewById(jp.quatenex.linemanga.android.R.id.search_item_base);
                    view.setTag(itemViewHolder);
                    break;
            }
        }
        switch (getItem(position).getItemType()) {
            // Item type 0 rows have no payload to show, so the text is hidden, and isEnabled makes
            // these rows unclickable.
            case 0:
                ((ItemViewHolder) view.getTag()).textView.setVisibility(View.GONE);
                break;
            case 1:
                final SearchItem.Title title = (SearchItem.Title) getItem(position).getItem();
                TitleViewHolder titleViewHolder = (TitleViewHolder) view.getTag();
                titleViewHolder.titleView.setText(title.getTitle());
                // Only titles of type 3 get a visible more button; for other titles it is set GONE
                // so a recycled title row does not keep it.
                if (title.getType() == 3) {
                    titleViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View clickedView) {
                            // ListView wraps its adapter in a WrapperListAdapter when it has
                            // header views, and its item positions then count those headers.
                            // Adding getHeaderViewsCount turns this adapter position into the list
                            // position. For example, position 4 with two headers clicks list
                            // position 6.
                            int clickPosition = position;
                            AdapterView adapterView = (AdapterView) viewGroup;
                            Adapter adapter = adapterView.getAdapter();
                            if ((adapterView instanceof ListView) && (adapter instanceof WrapperListAdapter)) {
                                clickPosition += ((ListView) adapterView).getHeaderViewsCount();
                            }
                            // The click reaches the list's OnItemClickListener as if the title row
                            // itself had been tapped.
                            adapterView.performItemClick(clickedView, clickPosition, SearchItemAdapter.this.getItemId(clickPosition));
                        }
                    });
                    titleViewHolder.moreButton.setVisibility(View.VISIBLE);
                    break;
                } else {
                    titleViewHolder.moreButton.setVisibility(View.GONE);
                    break;
                }
            // These three item types all carry a SearchWord payload and show its word.
            case 2:
            case 5:
            case 6:
                SearchWord searchWord = (SearchWord) getItem(position).getItem();
                ItemViewHolder searchWordHolder = (ItemViewHolder) view.getTag();
                searchWordHolder.textView.setText(searchWord.word);
                searchWordHolder.textView.setVisibility(View.VISIBLE);
                break;
            case 3:
                GenreWord genreWord = (GenreWord) getItem(position).getItem();
                ItemViewHolder genreWordHolder = (ItemViewHolder) view.getTag();
                genreWordHolder.textView.setText(genreWord.name);
                genreWordHolder.textView.setVisibility(View.VISIBLE);
                break;
            case 4:
                Magazine magazine = (Magazine) getItem(position).getItem();
                ItemViewHolder magazineHolder = (ItemViewHolder) view.getTag();
                magazineHolder.textView.setText(magazine.name);
                magazineHolder.textView.setVisibility(View.VISIBLE);
                break;
        }
        return view;
    }

    /**
     * Two view types: title rows, and all other rows.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int i) {
        // Item type 0 rows are disabled, so the list does not treat them as clickable or
        // selectable.
        if (getItem(i).getItemType() == 0) {
            return false;
        }
        return super.isEnabled(i);
    }
}
