/*
 * Fills coin-history rows from HistoryData items in one of three display styles. The style is the
 * type number fixed at construction. Each row's views are found once and cached in a ViewHolder
 * kept in the view's tag. The style decides the label shown for a cancelled entry, the sign on the
 * coin value, and whether the date also shows hours and minutes.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.HistoryData;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class HistoryDataAdapter extends ArrayAdapter<HistoryData> {
	private LayoutInflater inflater = null;
	
	/**
	 * Selects the display style in getView: 0, 1 or 2.
	 */
	private int type;
	
	public HistoryDataAdapter(Context context, int type) {
		super(context , R.layout.coinhistory);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.type = type;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.coinhistory,null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.coinDoingText = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.coindoing);
			viewHolder.dateText = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.date);
			viewHolder.coinValueText = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.coinvalue);
			viewHolder.coinImage = convertView.findViewById(jp.quatenex.linemanga.android.R.id.conin_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		HistoryData item = getItem(position);


		// Style 0: a cancelled entry shows the customer-support text instead of its own
		// description, and the value keeps the number returned by getCoinValue.
		if(this.type == 0){
			String coinDoing = (item.coindoing != null ? item.coindoing : "");
			if(item.isCancel){
				viewHolder.coinDoingText.setText(R.string.coin_customer_support);
			}else{
				viewHolder.coinDoingText.setText(coinDoing);
			}
			viewHolder.dateText.setText(item.date != null ? DateFormatUtils.formatYmd(getContext(), item.date) : ""); 
			viewHolder.coinValueText.setText(Utils.formatNumber(item.getCoinValue()));
			viewHolder.coinImage.setVisibility(View.VISIBLE);
		}
		else if(this.type == 1){
			// A null description becomes an empty string, so the cancel-prefix format and setText
			// always receive text.
			String coinDoing = (item.coindoing != null ? item.coindoing : "");
			
			if(item.isCancel){
				viewHolder.coinDoingText.setText(getContext().getString(R.string.coin_cancel_prefix, coinDoing));
				// Style 1 marks a cancelled entry with the cancel-prefix text and puts a leading
				// "-" before the formatted value.
				viewHolder.coinValueText.setText("-" + Utils.formatNumber(item.getCoinValue()));
			}else{
				viewHolder.coinDoingText.setText(coinDoing);
				viewHolder.coinValueText.setText(Utils.formatNumber(item.getCoinValue()));
			}
			
			viewHolder.dateText.setText(item.date != null ? DateFormatUtils.formatYmd(getContext(), item.date) : ""); 
			
			viewHolder.coinImage.setVisibility(View.VISIBLE);
		}
		else if(this.type == 2){
			String coinDoing = (item.coindoing != null ? item.coindoing : "");
			if(item.isCancel){
				viewHolder.coinDoingText.setText(getContext().getString(R.string.coin_cancel_prefix, coinDoing));
				// Style 2 reads coin_value directly and shows its absolute value; a cancelled
				// entry gets a leading "+" instead. For example, "-120" shows as "+120" when
				// cancelled and as "120" otherwise, before number formatting. coin_value must be a
				// decimal integer string, or Integer.parseInt throws.
				viewHolder.coinValueText.setText("+" + Utils.formatNumber(Math.abs(Integer.parseInt(item.coin_value))));
			}else{
				viewHolder.coinDoingText.setText(coinDoing);
				viewHolder.coinValueText.setText(Utils.formatNumber(Math.abs(Integer.parseInt(item.coin_value))));
			}
			// Only style 2 includes hours and minutes in the date.
			viewHolder.dateText.setText(item.date != null ? DateFormatUtils.formatYmdHm(getContext(), item.date) : ""); 
			
			viewHolder.coinImage.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
	 public static class ViewHolder{
		 public TextView coinDoingText;
		 public TextView coinValueText;
		 public TextView dateText; 
		 public View coinImage ;
	 }

}
