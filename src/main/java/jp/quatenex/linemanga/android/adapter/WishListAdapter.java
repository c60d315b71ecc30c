/*
 * Adapter for wish list rows built from BookDTO objects. Every add path funnels through one filter
 * that keeps only non-null items of type PRODUCT. getView binds title, author and a Picasso-loaded
 * thumbnail, falling back to a placeholder image. The editMode flag, changed through setEditMode,
 * shows a delete button on each row, disables ordinary row clicks, and forwards delete taps to the
 * parent list as item clicks.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

public class WishListAdapter extends ArrayAdapter {

    private LayoutInflater inflater = null;

    public WishListAdapter(Context context) {
        // A mutable ArrayList is handed to ArrayAdapter so that the adds below can grow it.
        super(context, 0, new ArrayList());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void add(Object book) {
        // Anything that is not a BookDTO fails the cast with a ClassCastException before
        // filtering.
        addProductItem((BookDTO) book);
    }

    @Override
    public void addAll(Object[] books) {
        // The array's runtime type must be BookDTO[] for this cast; the resulting list then goes
        // through the filtering addAll below.
        addAll(Arrays.asList((BookDTO[]) books));
    }

    private void addProductItem(BookDTO book) {
        // Null books and non-product types are dropped silently rather than rejected.
        boolean ok = (book != null && book.getType() == ItemType.PRODUCT);

        if (!ok) {
            return;
        }

        super.add(book);
    }

    @Override
    public void addAll(Collection collection) {
        // Each element is filtered on its own, so a mixed collection adds only its product
        // entries.
        for (BookDTO book: (Collection<BookDTO>) collection) {
            addProductItem(book);
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.wish_list_item, null);
            holder = new ViewHolder();
            holder.bookImage = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_img);
            holder.titleView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title);
            holder.authorView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.author);
            holder.deleteButton = view.findViewById(jp.quatenex.linemanga.android.R.id.delete_button);
            // One callback is created per holder and reused, reconfigured on every bind.
            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.bookImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BookDTO data = (BookDTO) this.getItem(position);

        switch (data.getType()) {
            case PRODUCT: {
                final Product product = data.getProduct();
                // The MIDDLE-size thumbnail is preferred, and the single thumbnail field is used
                // when that URL is empty.
                String thumbnailUrl = ThumbnailsUtil.getImageUrl(product.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
                if (TextUtils.isEmpty(thumbnailUrl)) {
                    thumbnailUrl = product.thumbnail;
                }
                String bgColor = null;
                if (product.thumbnails != null) {
                    bgColor = product.thumbnails.getBackgroundColor();
                }
                // White is the background when the thumbnails give no color.
                if (TextUtils.isEmpty(bgColor)) {
                    bgColor = "#FFFFFF";
                }

                holder.titleView.setText(product.name);
                holder.authorView.setText(product.author_name);

                // Add the image
                if (product.isNoImage || TextUtils.isEmpty(thumbnailUrl)) {
                    // Cancelling the pending load keeps an earlier request for this recycled view
                    // from replacing the placeholder.
                    LineManga.getPicasso().cancelRequest(holder.bookImage);
                    holder.bookImage.setVisibility(View.VISIBLE);
                    holder.bookImage.setImageResource(R.drawable.home_store_default_thumbnail1);
                } else {
                    holder.bookImage.setVisibility(View.VISIBLE);
                    // The loading state, background and fallback flag are set before load so the
                    // callback acts on this row's values.
                    holder.imageCallback.showLoading();
                    holder.imageCallback.setBackgroundColor(bgColor);
                    holder.imageCallback.useDefaultThumbnail = true;
                    LineManga.getPicasso().load(thumbnailUrl).fit().into(holder.bookImage, holder.imageCallback);
                }
                break;
            }
            // Non-product items hide the image and blank both texts so recycled content does not
            // linger.
            default: {
                holder.bookImage.setVisibility(View.GONE);
                holder.titleView.setText("");
                holder.authorView.setText("");
                break;
            }
        }

        if (editMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int resolvedPosition = position;
                    final AdapterView adapterView = (AdapterView) parent;
                    final Adapter ladapter = adapterView.getAdapter();
                    // A wrapped list adapter means header views shift the list's positions
                    if (ladapter instanceof WrapperListAdapter && adapterView instanceof ListView) {
                        resolvedPosition += ((ListView) adapterView).getHeaderViewsCount();
                    }

                    // The parent's item click listener receives the delete tap as a click on the
                    // header-adjusted row.
                    adapterView.performItemClick(view, resolvedPosition, getItemId(resolvedPosition));
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    public static class ViewHolder {
        public ImageView bookImage;
        public TextView titleView;
        public TextView authorView;
        public View deleteButton;
        public PicassoLoadingViewHoldCallback imageCallback;
    }

    /**
     * Assigning this field directly skips the refresh that setEditMode performs.
     */
    public boolean editMode;

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebinding every visible row is what shows or hides the delete buttons.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // While editing, every row is disabled, so only the delete button produces item clicks.
        if (editMode) {
            return false;
        }
        
        return super.isEnabled(position);
    }

}
