/*
 * Shows genres as a horizontally paged set of single rows of round icons with labels, four per
 * page on phones and six on tablets, inside the common banner pager layout. showGenres keeps the
 * list, fixes the pager height, swaps its page-change listener, and sets an adapter. That adapter
 * slices the list into pages, each backed by a grid adapter for its slice. Taps on a genre go to
 * the CustomItemViewClickListener with the content type set through setContentsType, and page
 * selections go to the OnPageSelectedListener. Both listeners are read when the event happens, so
 * they may be set before or after showGenres.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.utils.Utils;

public class GenreRoundPager extends FrameLayout {

    protected Context context;
    protected ViewPager pager;
    protected TextView titleView;
    protected View showAllView;
    protected View headerView;

    private ArrayList<GenreWord> genres;
    protected CustomItemViewClickListener itemClickListener;
    private BaseItemPager.OnPageSelectedListener pageSelectedListener;
    private CustomItemContentsType contentsType;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public GenreRoundPager(Context context) {
        super(context);
        this.context = context;
        // Inflates the banner layout into this view itself. The show-all link is then hidden and
        // overscroll effects are turned off.
        inflate(this.context, R.layout.common_banner_pager, this);
        pager = (ViewPager) findViewById(jp.quatenex.linemanga.android.R.id.pager);
        pager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
        pager.setOverScrollMode(FrameLayout.OVER_SCROLL_NEVER);
        titleView = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.title);
        showAllView = findViewById(jp.quatenex.linemanga.android.R.id.show_all);
        showAllView.setVisibility(GONE);
        headerView = findViewById(jp.quatenex.linemanga.android.R.id.header);
    }

    public void setOnPageSelectedListener(BaseItemPager.OnPageSelectedListener pageSelectedLister) {
        this.pageSelectedListener = pageSelectedLister;
    }

    /**
     * ViewPagerが指定したページを表示するように設定する
     *
     * @param page 表示したいページの位置
     */
    public void setPagerPosition(int page) {
        if (pager != null) pager.setCurrentItem(page);
    }

    public void setTitle(String title) {
        headerView.setVisibility(VISIBLE);
        this.titleView.setText(title);
    }

    public void setContentsType(CustomItemContentsType contentsType) {
        this.contentsType = contentsType;
    }

    public final void showGenres(ArrayList<GenreWord> genres) {
        this.genres = genres;

        // The height is fixed before the adapter is set, so pages are laid out at one row's
        // height. Selected page indexes are forwarded through onPageSelected.
        pager.getLayoutParams().height = getViewHeight();

        // The earlier listener is removed first, so repeated calls to showGenres leave one
        // listener rather than one per call.
        if (pageChangeListener != null) pager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Only selection is forwarded; scroll and state callbacks are ignored.
                if (null != pageSelectedListener) pageSelectedListener.onPageSelected(i);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);

        pager.setAdapter(new CustomHorizonPagerAdapter(context, this.genres));
    }

    public void setCustomItemViewClickListener(CustomItemViewClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * One row's height: the genre label height plus the round icon size, both taken from dimension
     * resources. Returns 0 before the pager exists.
     */
    protected int getViewHeight() {
        if (pager == null) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(R.dimen.custom_horizon_genre_text_height)
                + context.getResources().getDimensionPixelSize(R.dimen.genre_round_icon_size);
    }

    class CustomHorizonPagerAdapter extends PagerAdapter {
        protected Context context;
        protected LayoutInflater inflater;
        protected ArrayList<GenreWord> genres;
        private int columnCount;

        public CustomHorizonPagerAdapter(Context context, ArrayList<GenreWord> genres) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Holds the list passed in at creation, so a later showGenres call takes effect only
            // through the new adapter it sets.
            this.genres = genres;
            // Each page holds one row of columnCount genres.
            this.columnCount = (Utils.isTablet(context)) ? 6 : 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so the key and the view are
            // compared directly.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = inflater.inflate(R.layout.custom_horizon_pager_item_base, container, false);
            GridView bookGridView = (GridView) pageView.findViewById(jp.quatenex.linemanga.android.R.id.book_list_gridview);
            bookGridView.setNumColumns(columnCount);

            // Page position p takes list indexes from p*columnCount onward. With four columns,
            // page 1 holds indexes 4 to 7, and the last page may hold fewer.
            ArrayList<GenreWord> genreWords = new ArrayList<GenreWord>();
            for (int i = 0; i < columnCount; i++) {
                final int booksIndex = position * columnCount + i;
                if (genres.size() > booksIndex) {
                    genreWords.add(genres.get(booksIndex));
                }
            }

            bookGridView.setAdapter(new CustomAdapter(context, genreWords));
            bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (itemClickListener != null) {
                        GenreWord genre = (GenreWord) adapterView.getItemAtPosition(pos);
                        // pos is relative to this page's slice. The genre is sent with a null item
                        // type and null for the last argument.
                        itemClickListener.onItemClick(pos, contentsType, null, genre, null);
                    }
                }
            });

            container.addView(pageView);
            return pageView;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(genres)) {
                return 0;
            }
            // Ceiling division: ten genres in four columns give 10/4 = 2 full pages plus one
            // partial page, so 3.
            if (genres.size() % columnCount == 0) {
                return genres.size() / columnCount;
            }
            return genres.size() / columnCount + 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key given to destroyItem is the page view returned by instantiateItem, so it can
            // be removed directly.
            container.removeView((View) object);
        }
    }

    class CustomAdapter extends BaseAdapter {
        Context context;
        ArrayList<GenreWord> genres;

        private LayoutInflater inflater = null;

        @Override
        public Object getItem(int position) {
            return getGenre(position);
        }

        public CustomAdapter(Context aContext, ArrayList<GenreWord> genres) {
            context = aContext;
            this.genres = genres;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null or empty list shows no cells.
            if (CollectionUtils.isEmpty(genres)) {
                return 0;
            }
            return genres.size();
        }

        /**
         * 指定した位置のGenreWord取得
         */
        private GenreWord getGenre(int position) {
            return genres.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a cell's two child views so a recycled cell skips findViewById.
         */
        public class Holder {
            TextView textView;
            ImageView iconView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // プレートの再利用
            Holder holder;
            // A new cell is inflated with no parent and its holder is stored as the view tag. A
            // recycled cell gets its holder back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.genre_round_item, null);
                holder = new Holder();
                holder.textView = (TextView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.text);
                holder.iconView = (ImageView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.icon);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            GenreWord type = getGenre(position);
            holder.textView.setText(type.name);

            // -1 marks no match. A genre id equal to one of the listed strings selects its
            // drawable; an empty or unlisted id leaves the icon view's image as it is.
            int iconResId = -1;

            if (!TextUtils.isEmpty(type.id)) {
                if (type.id.equals("0001")) {
                    iconResId = R.drawable.icon_store_genre_action;
                } else if (type.id.equals("0002")) {
                    iconResId = R.drawable.icon_store_genre_fantasy;
                } else if (type.id.equals("0003")) {
                    iconResId = R.drawable.icon_store_genre_love;
                } else if (type.id.equals("0004")) {
                    iconResId = R.drawable.icon_store_genre_sports;
                } else if (type.id.equals("0005")) {
                    iconResId = R.drawable.icon_store_genre_mistery_horror;
                } else if (type.id.equals("0006")) {
                    iconResId = R.drawable.icon_store_genre_under;
                } else if (type.id.equals("0007")) {
                    iconResId = R.drawable.icon_store_genre_humandrama;
                } else if (type.id.equals("0008")) {
                    iconResId = R.drawable.icon_store_genre_history;
                } else if (type.id.equals("0009")) {
                    iconResId = R.drawable.icon_store_genre_gag;
                } else if (type.id.equals("ffff")) {
                    iconResId = R.drawable.icon_store_genre_etc;
                } else if (type.id.equals("all")) {
                    iconResId = R.drawable.icon_store_genre_total;
                } else if (type.id.equals("001b")) {
                    iconResId = R.drawable.icon_store_genre_novel;
                }
            }

            if (iconResId != -1) {
                holder.iconView.setImageResource(iconResId);
            }

            return convertView;
        }

    }
}
