/*
 * Lists search suggestions as a mix of group title rows and keyword rows. getItemViewType returns
 * 0 for items flagged isTitle and 1 for all others, and getViewTypeCount declares these two types.
 * Because of that declaration, ListView recycles each kind of row only into rows of the same kind.
 * getView inflates and caches a type-specific holder, then binds title text with
 * position-dependent top padding, or keyword text with a full-width or inset divider. Any
 * exception thrown while binding is caught and printed only when debugging is enabled.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class SuggestListAdapter extends ArrayAdapter<SuggestListAdapterItem> {
    private LayoutInflater inflater = null;
    private final int titleViewType = 0;
    private final int itemViewType = 1;

    private Context context;

    public SuggestListAdapter(Context context){
        // Resource 0 is passed because getView inflates its own layouts for each type.
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Empty base type, so one holder variable can hold either a title or an item holder.
     */
    static class ViewHolder {
        private ViewHolder() {
        }
    }

    static class ItemViewHolder extends ViewHolder {
        public TextView nameView;
        public View dividerView;

        private ItemViewHolder() {
        }
    }

    static class TitleViewHolder extends ViewHolder {
        public TextView titleView;

        private TitleViewHolder() {
        }
    }

    @Override
    public int getItemViewType(int position) {
        SuggestListAdapterItem item = getItem(position);
        // A null item is treated as a keyword row (type 1).
        if (item != null && item.isTitle) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        ViewHolder holder;
        if(v == null ){
            // The type decides the layout only when inflating; a recycled view already matches the
            // type through getViewTypeCount.
            int type = getItemViewType(position);
            if (type == 0) {
                v = inflater.inflate(R.layout.search_itme_title, null);

                holder = new TitleViewHolder();
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.titleView = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
                titleHolder.titleView.getLayoutParams();
                v.setTag(holder);

            } else {

                v = inflater.inflate(R.layout.search_itme, null);

                holder = new ItemViewHolder();
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.nameView = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.name);
                itemHolder.dividerView = v.findViewById(jp.quatenex.linemanga.android.R.id.divider);

                v.setTag(holder);

            }
        }else{
            holder = (ViewHolder)v.getTag();
        }
        // An exception here leaves the row showing whatever it held before, and the view is still
        // returned.
        try {
            SuggestListAdapterItem item = getItem(position);

            if(item!=null){

                int type = getItemViewType(position);

                if (type == 0) {
                    // Both the view type and the holder's class are checked before casting, so a
                    // mismatched holder is left unbound.
                    if ( holder instanceof TitleViewHolder && item.isTitle) {
                        ((TitleViewHolder) holder).titleView.setText(item.titleText);
                        // Padding is chosen on every bind, because title views are recycled.
                        TitleViewHolder titleHolder = (TitleViewHolder) holder;
                        // Only the first row gets the search_key_word_title_margin_top padding;
                        // title rows further down use the larger value.
                        if (position == 0) {
                            titleHolder.titleView.setPadding(
                                    titleHolder.titleView.getPaddingLeft(),
                                    context.getResources().getDimensionPixelSize(R.dimen.search_key_word_title_margin_top),
                                    titleHolder.titleView.getPaddingRight(),
                                    titleHolder.titleView.getPaddingBottom());
                        } else {
                            titleHolder.titleView.setPadding(
                                    titleHolder.titleView.getPaddingLeft(),
                                    context.getResources().getDimensionPixelSize(R.dimen.search_key_word_title_margin_top_large),
                                    titleHolder.titleView.getPaddingRight(),
                                    titleHolder.titleView.getPaddingBottom());
                        }
                    }
                } else {
                    if ( holder instanceof ItemViewHolder ) {
                        ((ItemViewHolder) holder).nameView.setText(item.spannedText);

                        // Full-width rows draw the divider edge to edge; other rows inset it on
                        // both sides by default_side_margin, truncated from float to int. The
                        // margins are changed in place on the existing layout params.
                        if (item.fullWidth) {
                            ((RelativeLayout.LayoutParams) (((ItemViewHolder) holder).dividerView.getLayoutParams())).setMargins(0, 0, 0, 0);
                        } else {
                            if (context != null) {
                                ((RelativeLayout.LayoutParams) (((ItemViewHolder) holder).dividerView.getLayoutParams())).setMargins((int) context.getResources().getDimension(R.dimen.default_side_margin), 0, (int) context.getResources().getDimension(R.dimen.default_side_margin), 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
