/*
 * Adapter that shows report reasons as a list of label rows, where each item pairs its own id with
 * a string resource for the label. getView inflates the row layout only when no view is recycled
 * and caches the label view in a tag holder. getItemId reports the item's id instead of its
 * position.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.linebd.lbdmanga.R;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

public class UserReportReasonListAdapter extends ArrayAdapter<UserReportReasonListAdapter.AdapterItem> {

    public UserReportReasonListAdapter(Context context) {
        // Resource 0 is passed because getView inflates its own layout rather than relying on
        // ArrayAdapter's default text view.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.user_report_reason_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Recycled rows always carry the holder set when they were inflated, so the cast is
            // sound.
            holder = (ViewHolder) convertView.getTag();
        }

        final AdapterItem item = getItem(position);
        holder.labelView.setText(item.labelResId);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        AdapterItem item = getItem(position);
        // Click listeners therefore receive the reason id, e.g. 3 for an item built as (3,
        // labelRes), whatever its row.
        return item.id;
    }

    static class ViewHolder {
        @InjectView(jp.quatenex.linemanga.android.R.id.label)
        TextView labelView;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static final class AdapterItem {
        final int id;
        final int labelResId;
    }
}
