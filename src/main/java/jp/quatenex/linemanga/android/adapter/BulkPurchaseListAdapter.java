/*
 * Shows books for bulk purchase in a list, with a cover, a title and an author for each.
 * Already-purchased books (`finOfPurchase`) use a separate uncheckable layout and are reported as
 * disabled, so the list won't select them. Items are added through the inherited ArrayAdapter
 * methods, and the list starts empty.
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

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

public class BulkPurchaseListAdapter extends ArrayAdapter<Book> {

    public static class ViewHolder {

        public ViewHolder() {

        }

        public ImageView bookImage;

        public TextView titleView;
        public TextView authorView;

        public PicassoLoadingViewHoldCallback imageCallback;
    }

    private LayoutInflater inflater = null;
    /**
     * Two row layouts; the checkable and uncheckable type ids must stay within 0 to
     * `maxViewTypeCount` - 1, as ListView requires.
     */
    private int maxViewTypeCount = 2;
    private int checkableViewType = 0;
    private int uncheckableViewType = 1;

    public BulkPurchaseListAdapter(Context context) {
        super(context, R.layout.list_bulk_purchase_book_item_checkable, new ArrayList<Book>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getItemViewType(int position) {
        Book book = getItem(position);
        // Keeping purchased and unpurchased rows as separate view types means a recycled view
        // always has the right layout, so `getView` only inflates when convertView is null.
        return book.finOfPurchase ? uncheckableViewType : checkableViewType;
    }


    @Override
    public int getViewTypeCount() {
        return maxViewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = convertView;
        int viewType = getItemViewType(position);

        if (view == null) {
            if (viewType == checkableViewType) {
                view = inflater.inflate(R.layout.list_bulk_purchase_book_item_checkable, null);
            } else {
                view = inflater.inflate(R.layout.list_bulk_purchase_book_item_uncheckable, null);
            }

            holder = new ViewHolder();
            holder.bookImage = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_img);

            holder.titleView = ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title));
            holder.authorView = ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.author));

            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.bookImage);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Book item = getItem(position);

        holder.titleView.setText(item.getDisplayName());
        holder.authorView.setText(item.authorName);
        // Prefers the SMALL image from `thumbnails`, then falls back to the single `thumbnail`
        // field.
        String thumbnailUrl = ThumbnailsUtil.getImageUrl(item.thumbnails, ThumbnailsUtil.ImageSizeType.SMALL);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailUrl = item.thumbnail;
        }
        if (TextUtils.isEmpty(thumbnailUrl)) {
            // Cancelling any pending Picasso load matters on recycled views: otherwise a late
            // image for the previous item could replace the placeholder.
            LineManga.getPicasso().cancelRequest(holder.bookImage);
            holder.bookImage.setVisibility(View.VISIBLE);
            holder.bookImage.setImageResource(R.drawable.home_store_default_thumbnail1);
        } else {
            holder.bookImage.setVisibility(View.VISIBLE);
            holder.imageCallback.showLoading();
            if(item.isNoImage){
                LineManga.getPicasso().cancelRequest(holder.bookImage);
                // Items flagged `isNoImage` get the placeholder even when a URL exists, and any
                // pending load is cancelled for the same reason as above.
                holder.bookImage.setImageResource(R.drawable.home_store_default_thumbnail1);
            }else{
                String backgroundColor = item.thumbnails != null ? item.thumbnails.getBackgroundColor() : null;
                // Uses the thumbnail's own background color when one is provided, otherwise a
                // fixed white value.
                holder.imageCallback.setBackgroundColor(TextUtils.isEmpty(backgroundColor) ? "#FFFFFF" : backgroundColor);
                holder.imageCallback.useDefaultThumbnail = true;
                if(!TextUtils.isEmpty(thumbnailUrl)){
                    LineManga.getPicasso()
                            .load(thumbnailUrl)
                            .fit()
                            .into(holder.bookImage, holder.imageCallback);
                }
            }

        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // 選択不可能な場合は false
        Book obj = getItem(position);
        return !obj.finOfPurchase;
    }


}
