/*
 * Backs a list of friend rows, each with a send button and a time label, plus an optional leading
 * CM row, and lets the user search them. add, addAll and clear write to both allFriends and
 * visibleFriends under dataLock. search() sets searching and runs ItemFilter, which copies
 * allFriends under the same lock, keeps the friends whose lower-cased name contains the query, and
 * swaps the result into visibleFriends. getCount, getItem and getView read only visibleFriends.
 * getView picks the row form from each item's LineFriendType and sends clicks to the
 * FriendListListener.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BaseLineFriendData;
import jp.quatenex.linemanga.android.data.FriendData;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

/**
 * Constructed with no backing objects; add, addAll and clear are overridden without calling super,
 * so the ArrayAdapter's own storage stays empty and every count and row comes from visibleFriends.
 */
public class ShortenChargeFriendListAdapter extends ArrayAdapter implements Filterable {

    /**
     * 全友達
     * 全友だちvisibleを切り替えることで友達を検索する
     */
    @SuppressWarnings("unchecked")
    public ArrayList<FriendData> allFriends = new ArrayList<FriendData>();
    /**
     * 表示対象の友達
     */
    public ArrayList<FriendData> visibleFriends = new ArrayList<FriendData>();

    private LayoutInflater inflater;
    private Resources resources;
    /**
     * HTML string shown on the row of a friend not yet sent to; it is built by
     * setShortenTimeLabel.
     */
    private String shortenTimeLabel;
    /**
     * HTML string shown on the CM row while its watch button is active; it is built by
     * setLongShortenTimeLabel.
     */
    private String longShortenTimeLabel;
    private boolean hasVideo;
    /**
     * When false, getView draws the CM row with an active watch button; when true, it draws the
     * disabled "watched" state.
     */
    private boolean cmWatched;
    /**
     * Read only when a row is bound, so rows drawn while it is null get no click handlers until
     * they are bound again.
     */
    public FriendListListener listener;
    private boolean videoDividerHidden;

    /*
     * ArrayList操作とItemFilterにおけるArrayListのコピーが同期されるように
     */
    private final Object dataLock = new Object();
    /**
     * Created lazily by getFilter and then reused, so every search runs through one ItemFilter.
     */
    private ItemFilter itemFilter;
    /**
     * Hides the search box row and drops the CM row from filter results; search() sets it.
     */
    public boolean searching;

    /**
     * The default labels are 36000 s (10 h) and 82800000/1000 = 82800 s (23 h); both pass the hour
     * check in the setters.
     */
    public ShortenChargeFriendListAdapter(Context context) {
        super(context, 0);
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setShortenTimeLabel(36000);
        setLongShortenTimeLabel(82800000/1000);
    }

    /**
     * Durations under one hour are ignored: 1800/3600 is 0, so the previous label stays and no
     * refresh happens.
     */
    public final void setShortenTimeLabel(int sec) {
        if(sec/3600 > 0) {
            String durationString = DateFormatUtils.formatDuration(getContext(), sec);
            shortenTimeLabel = getContext().getString(R.string.shorten_charge_friend_shorten_time, durationString);
            notifyDataSetChanged();
        }
    }
    /**
     * Uses the same string resource as the short label; only the formatted duration differs.
     */
    public final void setLongShortenTimeLabel(int sec) {
        if(sec/3600 > 0) {
            String durationString = DateFormatUtils.formatDuration(getContext(), sec);
            longShortenTimeLabel = getContext().getString(R.string.shorten_charge_friend_shorten_time, durationString);
            notifyDataSetChanged();
        }
    }

    /**
     * The CM row is inserted at index 0 of both lists only when hasVideo turns from false to true,
     * so repeated calls with true add one row. Turning it false leaves an existing row in place.
     */
    public final void setCmState(boolean hasVideo, boolean watched) {
        // 増える前だけ行う
        if (!this.hasVideo && hasVideo) {
            allFriends.add(0, new VideoData());
            visibleFriends.add(0, new VideoData());
        }
        this.hasVideo = hasVideo;
        this.cmWatched = !watched;

    }

    /**
     * No method in this class clears the flag again, so once the CM row's divider is hidden it
     * stays hidden.
     */
    public final void hideVideoDivider() {
        videoDividerHidden = true;
        notifyDataSetChanged();
    }

    /**
     * Anything other than a FriendData fails the cast with ClassCastException before either list
     * changes.
     */
    @Override
    public void add(Object item) {
        FriendData friendData = (FriendData) item;
        synchronized (dataLock) {
            allFriends.add(friendData);
            visibleFriends.add(friendData);
            notifyDataSetChanged();
        }
    }

    /**
     * The raw collection is appended unchecked to both lists; non-FriendData elements only fail
     * later, when a row is read.
     */
    @Override
    public void addAll(Collection collection) {
        synchronized (dataLock) {
            allFriends.addAll(collection);
            visibleFriends.addAll(collection);
            notifyDataSetChanged();
        }
    }

    /**
     * When a video exists, a fresh CM row is put back at index 0, so clearing the friends keeps
     * the CM row first.
     */
    @Override
    public void clear() {
        synchronized (dataLock) {
            allFriends.clear();
            visibleFriends.clear();
            if (hasVideo) {
                allFriends.add(0, new VideoData());
                visibleFriends.add(0, new VideoData());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if(null != visibleFriends) {
            return visibleFriends.size();
        }
        return 0;
    }

    /**
     * Positions outside visibleFriends throw from ArrayList.get; null comes back only when the
     * list reference itself is null.
     */
    private FriendData getFriend(int position) {
        if(null != visibleFriends) {
            return visibleFriends.get(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getFriend(position);
    }

    /**
     * ItemType has two values, so this reports two view types.
     */
    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    /**
     * Only position 0 is VIDEO, and only while hasVideo is set; every other position reports
     * FRIEND.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasVideo && position == 0) {
            return ItemType.VIDEO.ordinal();
        } else {
            return ItemType.FRIEND.ordinal();
        }
    }

    @Override
    public Filter getFilter() {
        if (itemFilter == null) {
            itemFilter = new ItemFilter();
        }
        return itemFilter;
    }

    /**
     * Once set, searching removes the CM row and the search box from the filtered rows.
     */
    public final void search(String query) {
        searching = true;
        getFilter().filter(query);
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        final ViewHolder holder;

        final FriendData data = getFriend(position);
        // With no item, the recycled view is returned unchanged, and it may be null.
        if(null == data) {
            return convertView;
        }

        View view;
        // Both branches inflate the same layout, so a recycled view can come from either row kind;
        // each branch therefore sets the visibility of every shared widget itself.
        if (BaseLineFriendData.LineFriendType.Extra.equals(data.getLineFriendType())) {
            //　CM
            if (convertView == null) {
                view = inflater.inflate(R.layout.shorten_charge_friend_list_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.header.setVisibility(View.VISIBLE);
            holder.headerText.setText(R.string.shorten_charge_cm_header);
            holder.userName.setText(R.string.shorten_charge_cm_title_watch);
            holder.imageProgress.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.cm_icon);
            holder.searchBox.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.videoDivider.setVisibility(videoDividerHidden ? View.GONE : View.VISIBLE);
            // The old handler is cleared first, so a recycled row never keeps the click target of
            // the row it showed before.
            holder.sendButton.setOnClickListener(null);
            if (!cmWatched) {
                holder.sendButton.setText(R.string.shorten_charge_cm_btn_watch);
                holder.sendButton.setTextColor(resources.getColor(R.color.black_pure));
                holder.sendButton.setBackgroundResource(R.drawable.item_border);
                holder.chargeStatus.setText(Html.fromHtml(longShortenTimeLabel));
                if (listener != null) {
                    holder.sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onCmWatchClicked();
                        }
                    });
                }
            } else {
                holder.sendButton.setText(R.string.shorten_charge_cm_btn_watched);
                holder.sendButton.setTextColor(resources.getColor(R.color.pinkish_grey_seven));
                holder.sendButton.setBackgroundResource(R.drawable.item_border_disable);
                holder.chargeStatus.setText(R.string.shorten_charge_cm_title_watched);
            }
        } else {

            if (convertView == null) {
                view = inflater.inflate(R.layout.shorten_charge_friend_list_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The search box sits on the first friend row: position 0 with no video (the CM row
            // takes 0 otherwise), position 1 with one. It stays hidden while searching.
            boolean showSearchBox = (position == 0 || (position == 1 && hasVideo)) && !searching;

            holder.header.setVisibility(View.GONE);
            holder.searchBox.setVisibility(showSearchBox ? View.VISIBLE : View.GONE);
            holder.userName.setText(data.getName());
            holder.divider.setVisibility(View.VISIBLE);
            holder.videoDivider.setVisibility(View.GONE);
            // Cancelling any pending load stops an image requested for the view's previous friend
            // from replacing the default picture.
            if(TextUtils.isEmpty(data.getImageUrl())) {
                LineManga.getPicasso().cancelRequest(holder.thumbnail);
                holder.imageProgress.setVisibility(View.GONE);
                holder.thumbnail.setImageResource(R.drawable.share_profile_one);
            } else {
                // "/large" is appended to the stored image URL before loading.
                String imageUrlString = data.getImageUrl() + "/large";
                // The callback gets the loading state before the load starts, and the same
                // callback is passed to the load.
                holder.imageCallback.showLoading();
                LineManga.getPicasso().load(imageUrlString).into(holder.thumbnail, holder.imageCallback);
            }
            holder.sendButton.setOnClickListener(null);
            if (!data.isShared()) {
                holder.sendButton.setText(R.string.shorten_charge_friend_send);
                holder.sendButton.setTextColor(resources.getColor(R.color.black_pure));
                holder.sendButton.setBackgroundResource(R.drawable.item_border);
                holder.chargeStatus.setText(Html.fromHtml(shortenTimeLabel));

                if (listener != null) {
                    holder.sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onSendClicked(data);
                        }
                    });
                }
            } else {
                holder.sendButton.setText(R.string.shorten_charge_friend_already_send);
                holder.sendButton.setTextColor(resources.getColor(R.color.pinkish_grey_seven));
                holder.sendButton.setBackgroundResource(R.drawable.item_border_disable);
                holder.chargeStatus.setText(R.string.shorten_charge_friend_already_send_list);
            }

            // The search box handler is attached only on the box row, and cleared otherwise, so a
            // recycled row does not keep it.
            if (showSearchBox && listener != null) {
                holder.searchBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSearchBoxClicked();
                    }
                });
            } else {
                holder.searchBox.setOnClickListener(null);
            }
        }
        return view;
    }

    /**
     * performFiltering works on a copy of allFriends taken under dataLock; publishResults then
     * installs the filtered list and tells the listener whether anything matched.
     */
    class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<FriendData> list;
            synchronized (dataLock) {
                // The copy is taken under the lock so a concurrent add or clear cannot change the
                // list while it is iterated.
                list = new ArrayList<FriendData>(allFriends);
            }

            // A null or empty query becomes "", which every name contains, so all friends with a
            // non-empty name pass.
            String filterString = constraint == null || TextUtils.isEmpty(constraint) ? ""
                    : constraint.toString().toLowerCase(Locale.US);
            ArrayList<FriendData> out = new ArrayList<FriendData>();

            for(FriendData data : list) {
                if(data == null) {
                    continue;
                }
                // CMは残す
                if (BaseLineFriendData.LineFriendType.Extra.equals(data.getLineFriendType())) {
                    // The CM row is kept when not searching and dropped while searching, whatever
                    // the query.
                    if (!searching) {
                        out.add(data);
                    }
                    continue;
                }
                // Matching is a case-insensitive substring test using US lower-casing; for example
                // "ken" matches "Kenta", and friends with empty names never match.
                if (!TextUtils.isEmpty(data.getName()) && data.getName().toLowerCase(Locale.US).contains(filterString)) {
                    out.add(data);
                }
            }

            results.values = out;
            results.count = out.size();
            return results;
        }

		@SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results.values != null) {
				// visibleFriends becomes the filter's own list, separate from allFriends, so later
				// add or addAll calls append to both it and allFriends.
				visibleFriends = (ArrayList<FriendData>) results.values;
			}
            // With zero matches the list is invalidated rather than refreshed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            if (listener != null) {
                listener.onSearchResult(results.count > 0);
            }
        }
    }

    /**
     * Callbacks for the send button, the search box, the search outcome (true when at least one
     * row matched) and the CM watch button.
     */
    public interface FriendListListener {
        void onSendClicked(FriendData data);

        void onSearchBoxClicked();

        void onSearchResult(boolean result);

        void onCmWatchClicked();
    }

    /**
     * A placeholder for the CM row; getView and ItemFilter recognise it only by its Extra friend
     * type.
     */
    class VideoData extends FriendData {
        @Override
        public BaseLineFriendData.LineFriendType getLineFriendType() {
            return BaseLineFriendData.LineFriendType.Extra;
        }
    }

    /**
     * Looks up every widget once per inflated view; both row kinds share it because they share one
     * layout.
     */
    static class ViewHolder {
        public final View header;
        public final TextView headerText;
        public final TextView userName;
        public final TextView chargeStatus;
        public final TextView sendButton;
        public final View imageProgress;
        public final ImageView thumbnail;
        public final PicassoLoadingViewHoldCallback imageCallback;
        public final View divider;
        public final View searchBox;
        public final View videoDivider;

        public ViewHolder(View view) {
            header = view.findViewById(jp.quatenex.linemanga.android.R.id.header);
            headerText = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.header_text);
            userName = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.user_name);
            chargeStatus = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.charge_status);
            sendButton = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.send);
            thumbnail = ((ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.thumbnail));
            imageProgress = view.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
            // The image callback is bound to the progress view, so showLoading and load completion
            // drive that spinner.
            imageCallback = new PicassoLoadingViewHoldCallback(imageProgress);
            divider = view.findViewById(jp.quatenex.linemanga.android.R.id.divider);
            searchBox = view.findViewById(jp.quatenex.linemanga.android.R.id.search_box);
            videoDivider = view.findViewById(jp.quatenex.linemanga.android.R.id.video_divider);
        }
    }

    /**
     * Ordinals serve as view type ids: FRIEND is 0 and VIDEO is 1.
     */
    enum ItemType {
        FRIEND,
        VIDEO
    }
}
