/*
 * Binds BOOK and PRODUCT BookDTO items into RecyclerView cells of a vertical item layout, with a
 * title, a thumbnail and a shared-element transition name. Each holder keeps one
 * PicassoLoadingViewHoldCallback, which every bind resets before it starts a Picasso load. Items
 * marked noImage load a bundled default drawable, while others load the MIDDLE-size url with a
 * white background fallback. The caption text is set but always hidden, and the title's visibility
 * follows hideTitle on each bind. Clicks are passed to itemClickListener together with the clicked
 * item view.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

public class SimpleRecyclerAdapter extends RecyclerView.Adapter {

    private List<BookDTO> items = new ArrayList<>();
    private Context context;
    public OnItemClickListener itemClickListener;
    /**
     * Read on every bind; a change shows only on rows bound after it.
     */
    public boolean hideTitle;
    /**
     * Prepended to the transition name; defaults to empty when the two-argument constructor is
     * used.
     */
    private String transitionPrefix = "";

    public SimpleRecyclerAdapter(Context context, List<BookDTO> items) {
        this.context = context;
        this.items = items;
    }

    public SimpleRecyclerAdapter(Context context, List<BookDTO> items, String transitionPrefix) {
        this.context = context;
        this.items = items;
        this.transitionPrefix = transitionPrefix;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (!(holder instanceof MyViewHolder)) {
            return;
        }
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        final BookDTO item = items.get(position);
        String title = null;
        String url = "";
        String bgColor = null;
        boolean noImage = false;
        String caption = null;

        if (viewHolder.itemView != null) {
            // A new listener is set per bind, so position and item are those of this bind; v is
            // the whole item view, not only the image.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, item, v);
                    }
                }
            });
        }

        switch (item.getType()) {
            case BOOK:
                Book book = item.getBook();
                title = book.getDisplayName();
                // The MIDDLE size is fixed here; if it has no url, the single thumbnail field is
                // used instead.
                url = ThumbnailsUtil.getImageUrl(book.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
                if (TextUtils.isEmpty(url)) {
                    url = book.thumbnail;
                }
                String bgc = null;
                if (book.thumbnails != null) {
                    bgc = book.thumbnails.getBackgroundColor();
                }
                // When the thumbnails object or its color is missing, white is shown behind the
                // image while it loads.
                bgColor = TextUtils.isEmpty(bgc) ? "#FFFFFF" : bgc;
                noImage = book.isNoImage;
                break;
            case PRODUCT:
                Product product = item.getProduct();
                title = product.name;
                url = ThumbnailsUtil.getImageUrl(product.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
                if (TextUtils.isEmpty(url)) {
                    url = product.thumbnail;
                }
                String bg = null;
                if (product.thumbnails != null) {
                    bg = product.thumbnails.getBackgroundColor();
                }
                // Same white fallback as for books, read from the product's thumbnails object.
                bgColor = TextUtils.isEmpty(bg) ? "#FFFFFF" : bg;
                noImage = product.isNoImage;
                caption = product.genre_name;
                break;
            default:
                break;
        }

        viewHolder.title.setText(title);
        if (this.hideTitle) {
            viewHolder.title.setVisibility(View.GONE);
        } else {
            viewHolder.title.setVisibility(View.VISIBLE);
        }

        viewHolder.caption.setText(caption);
        // The caption is hidden on every bind, whatever its text, so the genre name set above is
        // not shown.
        viewHolder.caption.setVisibility(View.GONE);
        if (noImage) {
            viewHolder.image.setVisibility(View.VISIBLE);
            // noImage wins over any url and loads the bundled default drawable through the same
            // callback.
            LineManga.getPicasso().load(R.drawable.home_store_default_thumbnail1).into(viewHolder.image, viewHolder.imageCallback);
        } else if (!TextUtils.isEmpty(url)) {
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.imageCallback.showLoading();
            viewHolder.imageCallback.setBackgroundColor(bgColor);
            // Always true here, unlike the pager adapter, which ties this flag to noFade.
            viewHolder.imageCallback.useDefaultThumbnail = true;
            // fit() makes Picasso wait until the image view has been measured and then resize the
            // image to its size.
            LineManga.getPicasso().load(url).fit().into(viewHolder.image, viewHolder.imageCallback);
        } else {
            // GONE collapses the image, so a cell without a thumbnail is shorter than the others.
            viewHolder.image.setVisibility(View.GONE);
        }

        // Example: prefix "home_", title "Foo" and position 2 give "home_Foo_2"; a null title is
        // written as "null".
        ViewCompat.setTransitionName(viewHolder.image, transitionPrefix + title + "_" + position);
    }

    @Override
    public int getItemCount() {
        if (CollectionUtils.isEmpty(items)) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_vertical_item, parent, false);
        return new MyViewHolder(v);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView caption;
        public TextView rankingText;
        /**
         * One callback per holder, created with it and shared by every load made into this image.
         */
        public PicassoLoadingViewHoldCallback imageCallback;

        public MyViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.image);
            title = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
            caption = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.caption);
            rankingText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.ranking_text);
            imageCallback = new PicassoLoadingViewHoldCallback(image);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position, BookDTO book, View imageView);
    }
}
