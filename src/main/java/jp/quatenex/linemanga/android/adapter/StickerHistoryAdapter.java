/*
 * Binds a list of sticker history entries to rows that show the title, publisher name, a formatted
 * creation date and an "open" button. Rows reuse inflated views through a ViewHolder kept in the
 * view tag. Tapping the button does not act directly: it is rate-limited by a CheckIntervalBoolean
 * shared by every row, then forwarded to the parent AdapterView as an item click, so the screen's
 * OnItemClickListener handles it.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.StickerHistoryData;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;

public class StickerHistoryAdapter extends ArrayAdapter<StickerHistoryData> {
	private LayoutInflater inflater = null;
	/**
	 * One instance serves every row, so a tap on any row's button counts toward the same interval
	 * check.
	 */
	private CheckIntervalBoolean clickInterval;

	public static class ViewHolder {
		public TextView title;
		public TextView publisher;
		public TextView date;
		public Button downButton;
	}
	/**
	 * Starts with an empty list; rows appear only after entries are added through the ArrayAdapter
	 * add methods.
	 */
	public StickerHistoryAdapter(Context context){
		super(context, R.layout.stamphistory_item, new ArrayList<StickerHistoryData>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		clickInterval = new CheckIntervalBoolean();
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {
		ViewHolder holder;
		// A null view means nothing can be recycled, so the row is inflated and its child views
		// are looked up once and cached in the tag.
		if( v == null ){
			v = inflater.inflate(R.layout.stamphistory_item, null);
			holder = new ViewHolder();
			holder.title = (TextView)v.findViewById(jp.quatenex.linemanga.android.R.id.title);
			holder.publisher = (TextView)v.findViewById(jp.quatenex.linemanga.android.R.id.publisher);
			holder.date = (TextView)v.findViewById(jp.quatenex.linemanga.android.R.id.date);
			holder.downButton = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.downbtn);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}
		StickerHistoryData item = getItem(position);
		holder.title.setText(item.title);
		holder.publisher.setText(item.publisher_name);

		String dateStr = DateFormatUtils.formatYmd(getContext(), item.getCreatedDate());
		holder.date.setText(dateStr);

		holder.downButton.setText(R.string.open_line);
		holder.downButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When checkInterval() returns true the tap is dropped without forwarding
				// anything.
				if (clickInterval.checkInterval()) {
					return;
				}
				int itemPosition = position;
				AdapterView adapterView = (AdapterView) parent;
				Adapter adapter = adapterView.getAdapter();
				// A ListView with header views wraps this adapter, and its item positions count
				// the headers first, so the position is shifted to match. For example, with 2
				// headers row 0 is reported as position 2. ArrayAdapter.getItemId returns its
				// argument, so the id passed equals the shifted position.
				if (adapterView instanceof ListView && adapter instanceof WrapperListAdapter) {
					itemPosition += ((ListView) adapterView).getHeaderViewsCount();
				}
				adapterView.performItemClick(v, itemPosition, getItemId(itemPosition));
			}
		});
		// Set on every bind because the button may belong to a recycled row, so its enabled state
		// and position tag are reset for the current item.
		holder.downButton.setEnabled(true);
		holder.downButton.setTag(position);

		return v;
	}
}
