/*
 * Shows a list of manga titles, empty placeholder rows and weekday header rows, each row built
 * from an AdapterItem whose viewType selects the layout. The AdapterItem factories turn a Product,
 * Webtoon or IndiesProduct into one flat set of display fields, and addItem routes a BookDTO to
 * the matching factory. getView inflates or reuses a row, keeping its looked-up child views in a
 * holder stored as the view's tag. The Type given to the constructor adds extras to title rows:
 * PERIODIC toggles the new badge, and RANKING draws a rank badge from the row position.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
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
import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicTopItemListAdapter extends ArrayAdapter<PeriodicTopItemListAdapter.AdapterItem> {

    public enum Type {
        DEFAULT,
        PERIODIC,
        RANKING
    }

    /**
     * Always replaced by the constructor argument, so this initial value is never seen by getView.
     */
    private Type type = Type.DEFAULT;
    /**
     * Both sizes come from Resources.getDimension, which returns pixels, so getView applies them
     * with COMPLEX_UNIT_PX rather than sp.
     */
    private float rankingTextSizeDefault;
    private float rankingTextSizeSmall;
    private LayoutInflater inflater;
    /**
     * Fixed at construction: thumbnails are only resized on tablets.
     */
    private boolean resizeThumbnails;
    private Context context;

    public PeriodicTopItemListAdapter(Context context, Type type) {
        super(context, 0);
        this.type = type;
        this.context = context;
        Resources resources = context.getResources();
        rankingTextSizeDefault =
            resources.getDimension(R.dimen.periodic_top_item_list_ranking_text_size_default);
        rankingTextSizeSmall =
            resources.getDimension(R.dimen.periodic_top_item_list_ranking_text_size_small);
        resizeThumbnails = Utils.isTablet(this.context);
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with the viewType values 0, 1 and 2 used in getView, since ListView
        // expects every getItemViewType result to be below this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is stored on each item, so getView's branch depends only on which factory or
        // code built the AdapterItem.
        return getItem(position).viewType;
    }

    /**
     * Book types other than the two handled here add nothing (a BookDTO carries no webtoon), so
     * the list can end up shorter than the input.
     */
    public final void addItem(BookDTO bookDTO) {
        switch (bookDTO.getType()) {
            case PRODUCT:
                add(AdapterItem.ofProduct(bookDTO.getProduct()));
                break;
            case INDIES_PRODUCT:
                add(AdapterItem.ofIndiesProduct(bookDTO.getIndiesProduct()));
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final int itemViewType = getItemViewType(position);
        if (itemViewType == 0) {
            DefaultViewHolder holder;
            // A recycled view without a holder tag is discarded and inflated again, so the cast in
            // the else branch only ever sees a tagged view.
            if (convertView == null || convertView.getTag() == null) {
                view = inflater.inflate(R.layout.periodic_top_item_list_default_item,
                    parent, false);
                holder = new DefaultViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                holder.thumbnailProgress = view.findViewById(R.id.thumbnail_progress);
                // Only layouts that contain a progress view get a loading callback.
                if (holder.thumbnailProgress != null) {
                    holder.loadingCallback =
                        new PicassoLoadingViewHoldCallback(holder.thumbnailProgress);
                }
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.iineView = (TextView) view.findViewById(R.id.iine);
                holder.authorView = (TextView) view.findViewById(R.id.author);
                holder.newBadge = (ImageView) view.findViewById(R.id.is_new);
                holder.rankingView = (TextView) view.findViewById(R.id.ranking);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DefaultViewHolder) view.getTag();
            }

            AdapterItem adapterItem = getItem(position);
            if (holder.thumbnail != null) {
                holder.loadingCallback.showLoading();
                RequestCreator thumb = LineManga.getPicasso().load(adapterItem.thumbnailUrl);
                // Width and height read 0 until the view has been laid out, so the first bind of a
                // fresh row loads at full size and only later binds of a laid-out row get resized.
                if (resizeThumbnails
                    && holder.thumbnail.getWidth() != 0
                    && holder.thumbnail.getHeight() != 0) {
                    thumb.resize(holder.thumbnail.getWidth(), holder.thumbnail.getHeight());
                }
                thumb.into(holder.thumbnail, holder.loadingCallback);
            }
            if (holder.titleView != null) {
                holder.titleView.setText(adapterItem.title);
            }
            if (holder.iineView != null) {
                holder.iineView.setText(Utils.formatNumber(adapterItem.iineCount));
            }
            if (holder.authorView != null) {
                holder.authorView.setText(adapterItem.authorName);
            }
            // Outside PERIODIC mode the badge is never touched and keeps whatever visibility the
            // layout or an earlier bind gave it.
            if (Type.PERIODIC.equals(type)) {
                if (holder.newBadge != null) {
                    if (adapterItem.isNew) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (Type.RANKING.equals(type)) {
                if (holder.rankingView != null) {
                    // Ranks are 1-based positions: position 0 gives rank 1 with the first badge,
                    // position 120 gives 121 with the second badge and small text, and position
                    // 999 gives 1000, which hides the badge.
                    int ranking = position + 1;
                    // Set visible on every bind because a recycled row may have been hidden by an
                    // earlier bind of a rank above 999.
                    holder.rankingView.setVisibility(View.VISIBLE);
                    if (ranking <= 5) {
                        holder.rankingView.setBackgroundResource(R.drawable.home_free_ranking1);
                        holder.rankingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            rankingTextSizeDefault);
                        holder.rankingView.setText(String.valueOf(ranking));
                    } else if (ranking <= 999) {
                        holder.rankingView.setBackgroundResource(R.drawable.home_free_ranking2);
                        if (ranking <= 99) {
                            holder.rankingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                rankingTextSizeDefault);
                        } else {
                            holder.rankingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                rankingTextSizeSmall);
                        }
                        holder.rankingView.setText(String.valueOf(ranking));
                    } else {
                        holder.rankingView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (itemViewType == 1) {
            // The placeholder row has no holder or data to bind, so a recycled view is returned
            // unchanged.
            if (convertView == null) {
                view = inflater.inflate(R.layout.periodic_top_item_list_empty_item, parent, false);
            } else {
                view = convertView;
            }
        } else if (itemViewType == 2) {
            WeekDayViewHolder holder;
            // No tag check is needed here because ListView only hands back a convertView of the
            // same view type.
            if (convertView == null) {
                view = inflater.inflate(R.layout.periodic_top_item_list_week_day_item,
                    parent, false);
                holder = new WeekDayViewHolder();
                holder.layout = view.findViewById(R.id.layout);
                holder.weekDayText = (TextView) view.findViewById(R.id.week_day);
                holder.weekDateText = (TextView) view.findViewById(R.id.week_date);
                holder.descriptionText = (TextView) view.findViewById(R.id.description);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (WeekDayViewHolder) view.getTag();
            }
            AdapterItem adapterItem = getItem(position);
            PeriodicTopWeekDay periodicTopWeekDay = adapterItem.weekDay;
            // Background colour and weekday label both come from resource ids on the weekday type;
            // only the date and description are plain text.
            holder.layout.setBackgroundResource(periodicTopWeekDay.getWeekDayType().getColorResId());
            holder.weekDayText.setText(periodicTopWeekDay.getWeekDayType().getLabelResId());
            holder.weekDateText.setText(periodicTopWeekDay.getWeekDateString());
            holder.descriptionText.setText(periodicTopWeekDay.getDescription());
        } else {
            // Any viewType outside 0 to 2 fails immediately instead of returning no view.
            throw new IllegalStateException("Unknown ViewType.");
        }
        return view;
    }

    /**
     * Flat display model; item keeps the source object and itemType records which factory produced
     * it.
     */
    public static class AdapterItem {
        public int viewType;
        public Object item;
        public ItemType itemType;
        public String itemId;
        public String thumbnailUrl;
        public String title;
        public String subtitle;
        private int lastVolume;
        public String lastVolumeText;
        public String authorName;
        public boolean isNew;
        public int iineCount;
        public PeriodicTopWeekDay weekDay;

        private AdapterItem() {
        }

        public static AdapterItem ofProduct(Product product) {
            AdapterItem item = new AdapterItem();
            item.viewType = 0;
            item.item = product;
            item.itemType = ItemType.PRODUCT;
            item.itemId = product.id;
            item.thumbnailUrl = product.thumbnail;
            item.title = product.name;
            // Stored as one more than the product's last_volume, so a product with last_volume 4
            // gets 5; the other factories store their source number unchanged.
            item.lastVolume = product.last_volume + 1;
            // When lastEpisodeVolume is null the text stays null rather than falling back to the
            // volume number.
            if (product.lastEpisodeVolume != null) {
                item.lastVolumeText = String.valueOf(product.lastEpisodeVolume);
            }
            item.authorName = product.author_name;
            item.subtitle = product.bookName;
            item.isNew = product.is_new;
            item.iineCount = product.iineCount;
            return item;
        }

        public static AdapterItem ofWebtoon(Webtoon webtoon) {
            AdapterItem item = new AdapterItem();
            item.viewType = 0;
            item.item = webtoon;
            item.itemType = ItemType.WEBTOONS;
            item.itemId = webtoon.id;
            item.thumbnailUrl = webtoon.thumbnail;
            item.title = webtoon.title;
            item.lastVolume = webtoon.last_no;
            item.lastVolumeText = String.valueOf(webtoon.last_no);
            item.authorName = webtoon.author;
            item.subtitle = webtoon.subtitle;
            item.isNew = webtoon.is_new;
            item.iineCount = webtoon.iineCount;
            return item;
        }

        /**
         * Leaves subtitle null and isNew false, so in PERIODIC mode an indies row always hides the
         * new badge.
         */
        public static AdapterItem ofIndiesProduct(IndiesProduct indiesProduct) {
            AdapterItem item = new AdapterItem();
            item.viewType = 0;
            item.item = indiesProduct;
            item.itemType = ItemType.INDIES_PRODUCT;
            item.itemId = indiesProduct.getId();
            item.thumbnailUrl = indiesProduct.getThumbnail();
            item.title = indiesProduct.getName();
            item.lastVolume = indiesProduct.getLastVolume();
            item.lastVolumeText = String.valueOf(indiesProduct.getLastVolume());
            item.authorName = indiesProduct.getAuthorName();
            item.iineCount = indiesProduct.getIineCount();
            return item;
        }

        /**
         * Every data field stays at its default; getView reads none of them for view type 1.
         */
        public static AdapterItem createEmpty() {
            AdapterItem item = new AdapterItem();
            item.viewType = 1;
            return item;
        }
    }

    /**
     * Any of these fields can be null when the inflated layout lacks that id, which is why getView
     * checks each one before use.
     */
    static class DefaultViewHolder {
        public ImageView thumbnail;
        public View thumbnailProgress;
        public PicassoLoadingViewHoldCallback loadingCallback;
        public TextView titleView;
        public TextView iineView;
        public TextView authorView;
        public ImageView newBadge;
        public TextView rankingView;
    }

    /**
     * Unlike the default holder, getView dereferences these fields without null checks, so the
     * weekday layout must contain all four ids.
     */
    static class WeekDayViewHolder {
        public View layout;
        public TextView weekDayText;
        public TextView weekDateText;
        public TextView descriptionText;
    }

}
