/*
 * Shows BOOK and PRODUCT entries as tiles with a cover image, a title and, when hasRanking is set,
 * a rank badge. Every add path goes through addItem, which drops null DTOs and other types before
 * storing in the ArrayAdapter's own list. getView reads each DTO back with getItem and takes the
 * name, thumbnail URL and background color from its Book or Product. It loads the image through
 * the shared Picasso instance and derives the rank from the DTO's position in rankedItems, which
 * is filled separately from the shown items.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.ui.transformation.DefaultBookImageTransformation;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

public class SimpleItemAdapter extends ArrayAdapter {

    private int itemLayout;
    private DefaultBookImageTransformation imageTransformation;
    /**
     * Text size in pixels for one- and two-digit ranks; rankingTextSizeSmall is used for
     * three-digit ranks.
     */
    private float rankingTextSize;
    private float rankingTextSizeSmall;
    /**
     * Top padding paired with the default text size; rankingTextTopPaddingLong goes with the small
     * size.
     */
    private int rankingTextTopPadding;
    private int rankingTextTopPaddingLong;
    /**
     * Rank is taken from each DTO's index in this list, using BookDTO equality, not from the
     * adapter position.
     */
    List<BookDTO> rankedItems = new ArrayList<BookDTO>();
    boolean hasRanking;

    public SimpleItemAdapter(Context context) {
        super(context, 0);
        imageTransformation = new DefaultBookImageTransformation(context);
        itemLayout = R.layout.store_top_viewpager_item;

        Resources resources = context.getResources();
        rankingTextSize = resources.getDimension(R.dimen.item_list_ranking_text_size_default);
        rankingTextSizeSmall = resources.getDimension(R.dimen.item_list_ranking_text_size_small);
        rankingTextTopPadding = resources.getDimensionPixelSize(R.dimen.item_list_ranking_text_top_padding);
        rankingTextTopPaddingLong = resources.getDimensionPixelSize(R.dimen.item_list_ranking_text_top_padding_long);
    }

    @Override
    public void add(final Object item) {
        addItem((BookDTO) item);
    }

    /**
     * The array must really be a BookDTO[]; other array types fail the cast before any item is
     * added.
     */
    @Override
    public void addAll(Object[] items) {
        addAll(Arrays.asList((BookDTO[]) items));
    }

    /**
     * Null DTOs and types other than BOOK or PRODUCT are dropped without notice, so getView only
     * sees these two types through this path.
     */
    public final void addItem(BookDTO item) {
        if (!(item != null
                && (item.getType() == ItemType.BOOK || item.getType() == ItemType.PRODUCT))) {
            return;
        }
        super.add(item);
    }

    /**
     * Each element goes through addItem, so filtering applies per element and the rest of the
     * collection is still added.
     */
    @Override
    public void addAll(Collection collection) {
        for (BookDTO book : (Collection<BookDTO>)collection) {
            addItem(book);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(null == convertView) {
            // The holder is built once per inflated view; the ranking views may be absent from the
            // layout, which is checked further down.
            convertView = LayoutInflater.from(getContext()).inflate(itemLayout, null);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.image);
            holder.title = (TextView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.title);
            holder.rankingLabelImage = (ImageView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.ranking_label_image);
            holder.rankingText = (TextView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.ranking_text);
            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = "";
        String name = null;
        String backgroundColor = null;
        boolean isNoImage = false;
        // Any other type leaves name null and url empty, so the title is cleared and the image is
        // hidden.
        BookDTO dto = (BookDTO)getItem(position);
        switch (dto.getType()) {
        case BOOK:
            Book book = dto.getBook();
            name = book.getDisplayName();
            // The MIDDLE-size thumbnail is preferred; when it is empty, the single thumbnail field
            // is used instead.
            url = ThumbnailsUtil.getImageUrl(book.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
            if (TextUtils.isEmpty(url)) {
                url = book.thumbnail;
            }
            if (book.thumbnails != null) {
                backgroundColor = book.thumbnails.getBackgroundColor();
            }
            // A missing thumbnails object or an empty color both fall back to white, "#FFFFFF".
            if (TextUtils.isEmpty(backgroundColor)) {
                backgroundColor = "#FFFFFF";
            }
            holder.imageCallback.setBackgroundColor(backgroundColor);
            isNoImage = book.isNoImage;
            break;
        case PRODUCT:
            Product product = dto.getProduct();
            name = product.name;
            url = ThumbnailsUtil.getImageUrl(product.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
            if (TextUtils.isEmpty(url)) {
                url = product.thumbnail;
            }
            if (product.thumbnails != null) {
                backgroundColor = product.thumbnails.getBackgroundColor();
            }
            if (TextUtils.isEmpty(backgroundColor)) {
                backgroundColor = "#FFFFFF";
            }
            holder.imageCallback.setBackgroundColor(backgroundColor);
            isNoImage = product.isNoImage;
            break;
        default:
            break;
        }
        holder.title.setText(name);

        // isNoImage takes precedence over any URL, so such items always show the image view.
        if (isNoImage) {
            holder.image.setVisibility(View.VISIBLE);
            LineManga.getPicasso().a().a(imageTransformation).a(holder.image, holder.imageCallback);
        } else if (!TextUtils.isEmpty(url)) {
            holder.image.setVisibility(View.VISIBLE);
            holder.imageCallback.showLoading();
            holder.imageCallback.setBackgroundColor(backgroundColor);
            holder.imageCallback.useDefaultThumbnail = true;
            LineManga.getPicasso().a(url).a().a(imageTransformation).a(holder.image, holder.imageCallback);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // Layouts without both ranking views skip the rank badge entirely.
        if (holder.rankingLabelImage == null || holder.rankingText == null) {
            return convertView;
        }
        if (hasRanking) {
            int rank;
            // An empty rankedItems gives rank 0; a DTO missing from a non-empty list also gives 0,
            // since indexOf returns -1.
            if (CollectionUtils.isNotEmpty(rankedItems)) {
                rank = rankedItems.indexOf(dto) + 1;
            } else {
                rank = 0;
            }
            holder.rankingLabelImage.setVisibility(View.VISIBLE);
            holder.rankingText.setVisibility(View.VISIBLE);
            // Ranks up to 5 (including 0) get the first mark at the default size; 6–99 get the
            // second mark at the default size; 100–999 get the second mark with the smaller text
            // and longer padding.
            if (rank <= 5) {
                holder.rankingLabelImage.setImageResource(R.drawable.ranking_mark1);
                holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rankingTextSize);
                holder.rankingText.setPadding(0, rankingTextTopPadding, 0, 0);
            } else if (rank > 999) {
                // Ranks above 999 hide the badge and return before any style or text is applied.
                holder.rankingLabelImage.setVisibility(View.GONE);
                holder.rankingText.setVisibility(View.GONE);
                return convertView;
            } else {
                holder.rankingLabelImage.setImageResource(R.drawable.ranking_mark2);
                if (rank <= 99){
                    holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rankingTextSize);
                    holder.rankingText.setPadding(0, rankingTextTopPadding, 0, 0);
                } else {
                    holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rankingTextSizeSmall);
                    holder.rankingText.setPadding(0, rankingTextTopPaddingLong, 0, 0);
                }
            }
            // The rank is shown as plain digits, for example 42 becomes "42".
            holder.rankingText.setText(String.valueOf(rank));
        } else {
            holder.rankingLabelImage.setVisibility(View.GONE);
            holder.rankingText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Fields are filled once when a view is inflated and reused for every item that view shows.
     */
    static class ViewHolder {
        public ImageView image;
        public ImageView rankingLabelImage;
        public TextView rankingText;
        public TextView title;
        public PicassoLoadingViewHoldCallback imageCallback;
    }
}
