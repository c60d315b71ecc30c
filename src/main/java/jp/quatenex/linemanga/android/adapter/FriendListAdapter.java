/*
 * Shows a searchable list of friends and groups, each row with a name and a profile image. Two
 * lists are kept: the full list and the filtered list. Counts, items and rows are all read from
 * the filtered list. addAll and clear change both lists under a shared lock. The filter copies the
 * full list under that lock on Android's background filter thread. It keeps the names that contain
 * the search text, ignoring case. It then hands the result back so that publishResults can replace
 * the filtered list on the UI thread.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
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
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

public class FriendListAdapter extends ArrayAdapter implements Filterable {
    private LayoutInflater inflater = null;
    private ItemFilter filter;
    /**
     * allFriends keeps every item that was added, and the filter always starts from it;
     * filteredFriends is what the list shows, and publishResults replaces it with a new list.
     */
    public ArrayList<BaseLineFriendData> allFriends;
    private ArrayList<BaseLineFriendData> filteredFriends;
    /**
     * Guards both lists during addAll and clear, and during the filter's snapshot copy, so a
     * filter pass never copies a half-updated full list.
     */
    private final Object lock = new Object();
    public FriendListAdapter(Context context) {
        super(context, 0);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        allFriends = new ArrayList<BaseLineFriendData>();
        filteredFriends = new ArrayList<BaseLineFriendData>();
    }

    @Override
    public void addAll(Collection collection) {
        // New items go into both lists, so they show up at once; search text that is already set
        // is not applied to them until the filter runs again.
        synchronized (lock) {
            allFriends.addAll(collection);
            filteredFriends.addAll(collection);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            allFriends.clear();
            filteredFriends.clear();
        }
    }

    @Override
    public int getCount() {
        return filteredFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return getFilteredFriend(position);
    }

    /**
     * The id is the row's index in the filtered list, so the same friend can get a different id
     * after a filter pass.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private BaseLineFriendData getFilteredFriend(int position) {
        return filteredFriends.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row caches its views in a holder, along with one Picasso callback built around
        // that row's progress view; recycled rows reuse both through the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friend_list_item, null);
            viewHolder =  new ViewHolder();
            viewHolder.nameText = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.user_name);
            viewHolder.image = (ImageView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.user_image);
            viewHolder.progress = convertView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
            viewHolder.imageCallback = new PicassoLoadingViewHoldCallback(viewHolder.progress);
            convertView.setTag(viewHolder);

        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        final BaseLineFriendData friendData = getFilteredFriend(position);
        viewHolder.nameText.setText(friendData.getName());

        // With no image URL, any pending Picasso load for this ImageView is cancelled, so a
        // recycled row cannot later receive the image of the friend it showed before. A built-in
        // picture is then used, chosen by friend or group type.
        if (TextUtils.isEmpty(friendData.getImageUrl())) {
            LineManga.getPicasso().cancelRequest(viewHolder.image);
            viewHolder.progress.setVisibility(View.GONE);
            if (friendData.getLineFriendType() == BaseLineFriendData.LineFriendType.Friend) {
                viewHolder.image.setImageResource(R.drawable.share_profile_one);

            } else if (friendData.getLineFriendType() == BaseLineFriendData.LineFriendType.Group){
                viewHolder.image.setImageResource(R.drawable.share_profile_group);
            }
        }else{
            // The row asks for the image at the stored URL plus the "/large" suffix; for example,
            // a stored base of u/abc becomes u/abc/large.
            String imageUrl = friendData.getImageUrl() + "/large";
            // The spinner is shown before each load. The same callback is passed to Picasso so
            // that it can act on the progress view when the load ends.
            viewHolder.imageCallback.showLoading();
            LineManga.getPicasso().load(imageUrl).into(viewHolder.image, viewHolder.imageCallback);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }


    public static class ViewHolder{
        public ImageView image;
        public TextView nameText;
        public View progress;
        public PicassoLoadingViewHoldCallback imageCallback;
    }
    private class ItemFilter extends Filter{
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            ArrayList<BaseLineFriendData> tmp;
            synchronized (lock) {
                tmp = new ArrayList<BaseLineFriendData>(allFriends);
            }
            // Null or empty search text restores the full list, as a copy taken from the snapshot.
            if (TextUtils.isEmpty(prefix)) {
                results.values = tmp;
                results.count = tmp.size();
            } else {
                // The match is a substring match that ignores case (US locale), not a prefix
                // match. For example, "ta" keeps both "Tanaka" and "Kenta". Entries that are null
                // or have empty names never match.
                String prefixString = prefix.toString().toLowerCase(Locale.US);
                ArrayList<BaseLineFriendData> newValues = new ArrayList<BaseLineFriendData>();
                for (BaseLineFriendData data : tmp) {
                    if (data != null && !TextUtils.isEmpty(data.getName())) {
                        String valueText = data.getName().toLowerCase(Locale.US);
                        if (valueText.contains(prefixString)) {
                            newValues.add(data);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                filteredFriends = (ArrayList<BaseLineFriendData>) results.values;
            }

            // An empty result invalidates the list instead of only refreshing it, which tells the
            // view that there is currently no data.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
