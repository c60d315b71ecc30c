/*
 * Shows a list of SnsAuthResponse.Result rows, each with the service label, the account name or a
 * not-connected text, and a connect or disconnect button. The button does no work of its own: it
 * passes its click on to the parent AdapterView as an item click, so the list's item-click
 * listener handles both the row and the button. A row view is inflated once and recycled through
 * the ViewHolder stored in its tag.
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

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.api.SnsAuthResponse;

public class SnsAuthListAdapter extends ArrayAdapter<SnsAuthResponse.Result> {
	private int layoutRes;

	/**
	 * The public constructor delegates here; the byte parameter only tells the two signatures
	 * apart.
	 */
	private SnsAuthListAdapter(Context context, byte unused) {
		super(context, 0, 0);
		this.layoutRes = R.layout.sns_auth_list_item;
	}
	
	public SnsAuthListAdapter(Context context) {
		this(context, (byte) 0);
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.snsName = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.sns_name);
			viewHolder.accountName = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.account_name);
			viewHolder.button = (Button) view.findViewById(jp.quatenex.linemanga.android.R.id.button);
			view.setTag(viewHolder);
		}

		SnsAuthResponse.Result item = getItem(position);

		// A null item returns the view unchanged, so a recycled view keeps its last bound content.
		if (item == null) {
			return view;
		}

		ViewHolder viewHolder = (ViewHolder) view.getTag();

		if (viewHolder.snsName != null) {
			if (item.getSnsType() != null) {
				viewHolder.snsName.setText(item.getSnsType().getLabelResId());
			}
		}
		if (viewHolder.accountName != null) {
			if (item.isAuthorised()) {
				viewHolder.accountName.setText(item.getAccountName());
			} else {
				viewHolder.accountName.setText(R.string.sns_not_connected);
			}
		}

		if (viewHolder.button != null) {
			if (item.isAuthorised()) {
				viewHolder.button.setText(R.string.sns_disconnect);
			} else {
				viewHolder.button.setText(R.string.sns_connect);
			}
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The parent must be an AdapterView, or this cast fails on click.
					AdapterView adapterView = (AdapterView) parent;
					Adapter adapter = adapterView.getAdapter();

					// header views shift the position seen by the list
					int p = position;
					if (adapterView instanceof ListView && adapter instanceof WrapperListAdapter) {
						// Example: with one header view, row position 0 is dispatched as 1.
						// ArrayAdapter's getItemId returns its argument, so the id is the shifted
						// value too.
						p += ((ListView) adapterView).getHeaderViewsCount();
					}

					adapterView.performItemClick(view, p, getItemId(p));
				}
			});
		}

		return view;
	}

	static class ViewHolder {
		TextView snsName;
		TextView accountName;
		Button button;
	}
}
