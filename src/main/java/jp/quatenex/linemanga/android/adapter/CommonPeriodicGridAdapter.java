/*
 * Fills grid cells from BookDTO entries, each showing a thumbnail, a title, up to two caption
 * lines and an optional rank badge. Only PRODUCT and INDIES_PRODUCT entries get through add and
 * addAll. getView reads the product or indie fields that match the entry's type. Every cell is
 * sized from a width computed once in the constructor. The public showRank, rankOffset and
 * rankThreshold fields are read on each bind, so changing them takes effect on the next redraw.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.ui.AspectRatioLayout;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class CommonPeriodicGridAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    /** ランキング順位を表示する */
    public boolean showRank;

    /** ランキング表示のカラーを切り替える際のボーダーライン */
    public int rankThreshold;

    /** ランキング表示する際のインデックスのオフセット */
    public int rankOffset;

    private boolean preferLandscape;

    /**
     * Cell width in pixels, fixed at construction; getView uses it for the cell width and 0.63 of
     * it for the cell and image height.
     */
    private float itemWidth;
    private boolean isTablet;

    public CommonPeriodicGridAdapter(Context context, List<BookDTO> books) {
        // The initial books list goes straight to ArrayAdapter, so its entries are not passed
        // through the type filter in add.
        super(context, 0, books);
        inflater = LayoutInflater.from(context);
        isTablet = Utils.isTablet(context);
        itemWidth = Utils.getScreenWidth(context) - context.getResources().getDimension(R.dimen.common_side_margin) * 2;
        int itemCount = Utils.isTablet(context) ? 5 : 3;
        // itemWidth = (screenWidth - 2 * sideMargin - pagerMargin * (count - 1)) / count, with
        // count 5 on tablets and 3 otherwise; e.g. a 1080 px phone screen with 16 px side margin
        // and 8 px pager margin gives (1048 - 16) / 3 = 344 px, and a later height of (int)(344 *
        // 0.63) = 216 px.
        itemWidth = (itemWidth - context.getResources().getDimension(R.dimen.banner_view_pager_margin) * (itemCount - 1)) / itemCount;
    }

    @Override
    public void addAll(Collection collection) {
        // Empty input goes to ArrayAdapter unchanged; otherwise every item is cast to BookDTO and
        // sent through add, so each one is filtered.
        if (CollectionUtils.isEmpty(collection)) {
            super.addAll(collection);
        } else {
            for (Object item : collection) {
                add((BookDTO) item);
            }
        }
    }

    @Override
    public void add(Object object) {
        // Anything that is not a BookDTO throws ClassCastException here; null entries are skipped
        // without error.
        BookDTO book = (BookDTO) object;
        // 商品とインディーズ作品以外は除外する
        if (book != null) {
            ItemType type = book.getType();
            if (ItemType.INDIES_PRODUCT.equals(type) || ItemType.PRODUCT.equals(type)) {
                super.add(book);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.common_periodic_grid_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }

        BookDTO book = (BookDTO) getItem(position);
        if (book == null) {
            return convertView;
        }

        String title = null;
        String catchcopy1 = null;
        String catchcopy2 = null;
        // Types other than the two handled below keep these defaults: no title, both captions
        // hidden and the image cleared.
        String imageUrl = "";
        String backgroundColor = "";

        boolean multiLine = false;

        switch (book.getType()) {
            case PRODUCT:
                Product product = book.getProduct();
                title = product.name;
                catchcopy1 = product.caption;
                // Only products, and only on tablets, let the first caption wrap to two lines.
                multiLine = isTablet;
                // While preferLandscape is false the periodic landscape thumbnail is tried first;
                // an empty URL falls back to the regular thumbnail and its background color.
                if (!preferLandscape) {
                    imageUrl = product.thumbnailPeriodicLandscape1;
                    backgroundColor = product.thumbnailPeriodicLandscape1BackgroundColor;
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = product.thumbnail;
                    backgroundColor = product.backgroundColor;
                }
                break;

            case INDIES_PRODUCT:
                IndiesProduct indiesProduct = book.getIndiesProduct();
                title = indiesProduct.getName();
                // On tablets genre and author go on separate caption lines; otherwise they are
                // joined on the first line with the space_for_spannable string between them.
                if (isTablet) {
                    catchcopy1 = indiesProduct.getGenreName();
                    catchcopy2 = indiesProduct.getAuthorName();
                } else {
                    catchcopy1 = indiesProduct.getGenreName() + getContext().getString(R.string.space_for_spannable) + indiesProduct.getAuthorName();
                }
                imageUrl = indiesProduct.getThumbnail();
                backgroundColor = indiesProduct.getBackgroundColor();
                break;
        }

        int sideMargin = (int) getContext().getResources().getDimension(R.dimen.common_side_margin);

        // On tablets even positions are padded on the left and odd ones on the right, each by the
        // side margin; phones pad both sides.
        if (Utils.isTablet(getContext())) {
            if (position % 2 == 0) {
                convertView.setPadding(sideMargin, 0, 0, 0);
            } else {
                convertView.setPadding(0, 0, sideMargin, 0);
            }
        } else {
            convertView.setPadding(sideMargin, 0, sideMargin, 0);
        }

        // サイズ指定
        holder.sizeLayout.getLayoutParams().width = (int) itemWidth;
        // Height is 0.63 of the width, applied to both the size layout and the image.
        holder.sizeLayout.getLayoutParams().height = (int) (itemWidth * 0.63f);
        holder.imageView.getLayoutParams().height = (int) (itemWidth * 0.63f);

        // リソース設定
        holder.titleView.setText(title);
        if (TextUtils.isEmpty(catchcopy1)) {
            holder.description1View.setVisibility(View.GONE);
        } else {
            holder.description1View.setVisibility(View.VISIBLE);
            holder.description1View.setText(catchcopy1);

            // setSingleLine(false) lets the text wrap before maxLines caps it at two; the other
            // path only sets maxLines to one.
            if (multiLine) {
                holder.description1View.setSingleLine(false);
                holder.description1View.setMaxLines(2);
            } else {
                holder.description1View.setMaxLines(1);
            }
        }
        if (TextUtils.isEmpty(catchcopy2)) {
            holder.description2View.setVisibility(View.GONE);
        } else {
            holder.description2View.setVisibility(View.VISIBLE);
            holder.description2View.setText(catchcopy2);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            // A null background color skips setBackgroundColor on the callback before the load
            // starts.
            if (backgroundColor != null) {
                holder.imageCallback.setBackgroundColor(backgroundColor);
            }
            holder.imageCallback.showLoading();

            LineManga.getPicasso().load(imageUrl).into(holder.imageView, holder.imageCallback);
        } else {
            // Cancelling stops an earlier request for this recycled image view from filling it
            // after the drawable is cleared.
            LineManga.getPicasso().cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        if (showRank) {
            holder.rankView.setVisibility(View.VISIBLE);
            // The rank is 1-based and shifted by rankOffset: position 2 with offset 10 shows 13.
            // It gets the ranking_before_4 color only while rank is at most rankThreshold.
            int rank = 1 + position + rankOffset;
            holder.rankView.setText(String.valueOf(rank));
            holder.rankView.setBackgroundColor(rank <= rankThreshold ?
                    getContext().getResources().getColor(R.color.ranking_before_4) :
                    getContext().getResources().getColor(R.color.ranking_after_4));
        } else {
            holder.rankView.setVisibility(View.GONE);
        }

        // The top divider is hidden on the first cell, and on tablets also on the second.
        if (position == 0 || (position == 1 && Utils.isTablet(getContext()))) {
            holder.topDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public static class Holder {
        final AspectRatioLayout sizeLayout;
        final ImageView imageView;
        final TextView titleView;
        final TextView description1View;
        final TextView description2View;
        final TextView rankView;
        final View topDivider;

        final PicassoLoadingViewHoldCallback imageCallback;

        /**
         * Views are looked up once per inflated cell; the loading callback is tied to imageView
         * and reused for every load.
         */
        Holder(View v) {
            sizeLayout = (AspectRatioLayout) v.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);
            imageView = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.image);
            titleView = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
            description1View = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.description_1);
            description2View = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.description_2);
            rankView = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.rank);
            topDivider = v.findViewById(jp.quatenex.linemanga.android.R.id.top_divider);

            imageCallback = new PicassoLoadingViewHoldCallback(imageView);
        }
    }
}
