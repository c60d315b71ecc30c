/*
 * Turns weekly list entries into rows that show a thumbnail, a title, a like count, an
 * episode/book line and a "new" badge. Callers pass BookDTO values to addItem, which flattens
 * product and indies-product entries into AdapterItem records and adds nothing for any other type.
 * getView inflates a row once, caches its child views in a DefaultViewHolder kept as the view's
 * tag, and rebinds that holder each time the row is reused. Thumbnails load through the shared
 * Picasso instance, and the holder's callback shows a loading state over a background color until
 * the image arrives.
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

import com.squareup.picasso.RequestCreator;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * The ArrayAdapter is built with resource id 0 because getView inflates and binds its own layout,
 * so the default single-TextView binding is never used.
 */
public class PeriodicWeekItemListAdapter extends ArrayAdapter<PeriodicWeekItemListAdapter.AdapterItem> {
    private Context context;
    /**
     * True on tablets, and only then are image requests resized to the thumbnail view's measured
     * size.
     */
    private boolean resizeThumbnails;

    private LayoutInflater inflater;


	/**
	 * Each entry is converted with the factory that matches its type, so every stored item is a
	 * flat AdapterItem whatever its source.
	 */
	public void addItem(BookDTO b) {
		switch( b.getType() ) {
			case PRODUCT:
				add(AdapterItem.fromProduct(b.getProduct()));
				break;
			case INDIES_PRODUCT:
                add(AdapterItem.fromIndiesProduct(b.getIndiesProduct()));
                break;
		}
	}

	/**
	 * Any of these views can be null if the inflated layout lacks that id, which is why getView
	 * checks each one before binding it.
	 */
	static class DefaultViewHolder {
		public ImageView thumbnail;
		public PicassoLoadingViewHoldCallback loadingCallback;
		public TextView title;
		public TextView iineCount;
		public TextView author;
		public ImageView newBadge;
		public TextView ranking;
	}

    public PeriodicWeekItemListAdapter(Context context) {
        super(context, 0);
        this.context = context;
        resizeThumbnails = Utils.isTablet(context);

        inflater = LayoutInflater.from(getContext());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DefaultViewHolder defaultViewHolder = null;
        // A recycled view without a tag is handled like no view at all, so a fresh row is
        // inflated.
        if (convertView != null && convertView.getTag() != null) {
            defaultViewHolder = (DefaultViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.periodic_top_item_list_default_item, parent, false);
            defaultViewHolder = new DefaultViewHolder();
            defaultViewHolder.thumbnail = (ImageView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.thumbnail);
            // The callback starts with no view, and the thumbnail is attached at bind time through
            // setImageView so that one callback serves the row across reuses.
            defaultViewHolder.loadingCallback = new PicassoLoadingViewHoldCallback((View) null);
            defaultViewHolder.title = (TextView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.title);
            defaultViewHolder.iineCount = (TextView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.iine);
            defaultViewHolder.author = (TextView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.author);
            defaultViewHolder.newBadge = (ImageView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.is_new);
            defaultViewHolder.ranking = (TextView) convertView
                    .findViewById(jp.quatenex.linemanga.android.R.id.ranking);
            convertView.setTag(defaultViewHolder);
        }

        AdapterItem item = getItem(position);
        if (item != null) {
            // With no thumbnail URL, no load is started and the thumbnail view is cleared.
            if (defaultViewHolder.thumbnail != null && !TextUtils.isEmpty(item.thumbnail)) {
                defaultViewHolder.loadingCallback.setImageView(defaultViewHolder.thumbnail);
                defaultViewHolder.loadingCallback
                        .setBackgroundColor(item.backgroundColor == null ? "#FFFFFF"
                                : item.backgroundColor);
                defaultViewHolder.loadingCallback.showLoading();

                RequestCreator requestCreator = LineManga.getPicasso().load(item.thumbnail);

                if(resizeThumbnails) {
                    // Width and height are 0 until the view has been laid out, so a row bound
                    // before its first layout is loaded without a resize even on a tablet.
                    if (defaultViewHolder.thumbnail.getWidth() != 0 && defaultViewHolder.thumbnail.getHeight() != 0) {
                        requestCreator.resize(defaultViewHolder.thumbnail.getWidth(), defaultViewHolder.thumbnail.getHeight());
                    }
                }

                // Loading into the same ImageView again makes Picasso drop that view's earlier
                // request, so a reused row does not end up showing the previous item's image.
                requestCreator.into(defaultViewHolder.thumbnail, defaultViewHolder.loadingCallback);
            } else if (defaultViewHolder.thumbnail != null) {
                // Any pending load is cancelled before clearing, so that an image still in flight
                // from the row's previous item cannot land in the now-empty view.
                LineManga.getPicasso().cancelRequest(defaultViewHolder.thumbnail);
                defaultViewHolder.thumbnail.setImageDrawable(null);
            }
            if (defaultViewHolder.title != null) {
                defaultViewHolder.title.setText(item.name);
            }

            if (defaultViewHolder.iineCount != null) {
                defaultViewHolder.iineCount.setText(Utils.formatNumber(item.iineCount));
            }

            if (defaultViewHolder.author != null) {
                // With lastEpisodeVolume "12" and bookName "X", this shows the episode_no string
                // formatted with "12", then a space, then "X". With a null bookName it shows the
                // episode text alone, and with a null lastEpisodeVolume it shows bookName alone.
                String authorText = item.lastEpisodeVolume == null ? item.bookName :
                        context.getString(R.string.episode_no, String.valueOf(item.lastEpisodeVolume))
                                + (item.bookName == null ? "" : " " + item.bookName);
                defaultViewHolder.author.setText(authorText);
            }
            if (defaultViewHolder.newBadge != null) {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift between new and old items.
                if (item.isNew) {
                    defaultViewHolder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    defaultViewHolder.newBadge.setVisibility(View.INVISIBLE);
                }
            }

        }


        return convertView;
    }

    /**
     * product keeps the source object, and type tells whether it is a Product or an IndiesProduct.
     */
    public static class AdapterItem {
        public String id;
        public String thumbnail;
        public String backgroundColor;
        public String name;
        public String lastEpisodeVolume;
        public String authorName;
        public String bookName;
        public boolean isNew;
        public int iineCount;
        public Object product;
        public ItemType type;

        private int volume;

        private AdapterItem() {
        }

        public static AdapterItem fromProduct(Product product) {
            AdapterItem item = new AdapterItem();
            item.product = product;
            item.type = ItemType.PRODUCT;
            item.id = product.id;
            item.thumbnail = product.thumbnail;
            item.backgroundColor = product.backgroundColor;
            item.name = product.name;
            // For example, a last_volume of 4 gives a volume of 5.
            item.volume = product.last_volume + 1; // next to latest volume
            // When the product has no episode volume this stays null, which makes getView show the
            // book name alone.
            if (product.lastEpisodeVolume != null) {
                item.lastEpisodeVolume = String.valueOf(product.lastEpisodeVolume);
            }
            item.authorName = product.author_name;
            item.bookName = product.bookName;
            item.isNew = product.is_new;
            item.iineCount = product.iineCount;
            return item;
        }

        @Deprecated
        public static AdapterItem fromIndiesProduct(IndiesProduct indiesProduct) {
            AdapterItem item = new AdapterItem();
            item.product = indiesProduct;
            item.type = ItemType.INDIES_PRODUCT;
            item.id = indiesProduct.getId();
            item.thumbnail = indiesProduct.getThumbnail();
            item.backgroundColor = indiesProduct.getBackgroundColor();
            item.name = indiesProduct.getName();
            item.volume = indiesProduct.getLastVolume();
            item.lastEpisodeVolume = String.valueOf(indiesProduct.getLastVolume());
            item.authorName = indiesProduct.getAuthorName();
            item.iineCount = indiesProduct.getIineCount();
            return item;
        }
    }
}
