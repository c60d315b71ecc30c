/*
 * Lists wish-list entries, drawing a thumbnail, title and author for product items and a blank row
 * for every other item type. An edit mode, switched through setEditMode, shows a delete button on
 * each row and disables normal row clicks. A delete tap is turned into performItemClick on the
 * parent AdapterView, so the list's own item-click listener receives it with the position adjusted
 * for header views.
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

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

public class WishListLoadAdapter extends ArrayAdapter<Item> {

    /**
     * Writing this public field directly skips notifyDataSetChanged, so visible rows keep their
     * old buttons until the next redraw; setEditMode refreshes them.
     */
    public boolean editMode;
    private LayoutInflater inflater = null;

    public WishListLoadAdapter(Context context) {
        // Starts with an empty list; rows appear only after items are added through the
        // ArrayAdapter methods.
        super(context, 0, new ArrayList<Item>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // In edit mode every row is disabled, so only the delete button's forwarded
        // performItemClick reaches the click listener.
        return editMode ? false : super.isEnabled(position);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            view = inflater.inflate(R.layout.wish_list_itm, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.book_img);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.authorView = (TextView) view.findViewById(R.id.author);
            holder.deleteButton = view.findViewById(R.id.delete_button);
            holder.imageProgress = view.findViewById(R.id.image_progress);
            holder.loadingCallback = new PicassoLoadingViewHoldCallback(holder.imageProgress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Item item = getItem(position);
        // Only item type 1 is drawn, and it is cast to Product; any other type clears all three
        // fields so a recycled row shows nothing stale.
        switch (item.getItemType()) {
            case 1:
                Product product = (Product) getItem(position).getItem();
                holder.titleView.setText(product.name);
                holder.authorView.setText(product.author_name);
                // An empty or null thumbnail hides the image instead of starting a load.
                if (TextUtils.isEmpty(product.thumbnail)) {
                    holder.thumbnail.setVisibility(View.GONE);
                } else {
                    holder.thumbnail.setVisibility(View.VISIBLE);
                    holder.loadingCallback.showLoading();
                    LineManga.getPicasso().load(product.thumbnail).into(holder.thumbnail, holder.loadingCallback);
                }
                break;
            default:
                holder.thumbnail.setVisibility(View.GONE);
                holder.titleView.setText("");
                holder.authorView.setText("");
        }

        if (editMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            final int position2 = position;
            final ViewGroup parent2 = parent;
            final WishListLoadAdapter adapter = WishListLoadAdapter.this;
            // Forwards the delete tap as an item click, shifting the position past any list headers.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position3 = position2;
                    AdapterView adapterView = (AdapterView) parent2;
                    Adapter adapter2 = adapterView.getAdapter();
                    if (adapterView instanceof ListView
                        && adapter2 instanceof WrapperListAdapter) {
                        // Header views are counted only when the list wraps this adapter, which is
                        // how ListView adds headers, so position 0 with one header is sent as
                        // position 1.
                        position3 += ((ListView) adapterView).getHeaderViewsCount();
                    }
                    adapterView.performItemClick(v, position3, adapter.getItemId(position3));
                }
            });
        } else {
            // The listener from an earlier edit-mode bind stays attached, but a hidden button
            // cannot be tapped.
            holder.deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Kept as the row view's tag, so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView authorView;

        public View deleteButton;

        public View imageProgress;
        public PicassoLoadingViewHoldCallback loadingCallback;
    }

}
