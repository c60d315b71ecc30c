/*
 * Shows coin purchase options in a list, one row per `CoinTableData`, with the coin amount, an
 * optional bonus line and a price or "free" button. The row button raises the list's item click
 * for its row, shifted past any ListView header views, so item-click handling also covers button
 * taps. The list starts empty and is filled through the inherited ArrayAdapter methods.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.Html;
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
import jp.quatenex.linemanga.android.data.CoinTableData;
import jp.quatenex.linemanga.android.utils.Utils;

public class CoinTableAdapter extends ArrayAdapter<CoinTableData> {

    public static class ViewHolder {
        public TextView coinNameView;
        public TextView bonusCoinView;
        public Button coinButton;
        public View divider;
    }

    private LayoutInflater inflater = null;
    private Context context;

    public CoinTableAdapter(Context context) {
        super(context, R.layout.coin_purchase_item, new ArrayList<CoinTableData>());
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.coin_purchase_item, null);
            holder = new ViewHolder();
            holder.coinNameView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.coinname);
            holder.bonusCoinView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.bonus_coin);
            holder.coinButton = (Button) view.findViewById(jp.quatenex.linemanga.android.R.id.coin_button);
            holder.divider = view.findViewById(jp.quatenex.linemanga.android.R.id.divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final CoinTableData item = getItem(position);
        // Bonus-coin entries show fixed labels instead of an amount and a price.
        if (item.isBonusCoin) {
            holder.coinNameView.setText(R.string.get_free_coin);
            holder.coinButton.setText(R.string.free);
        } else {
            // The displayed amount includes the free coins; for example, coin 100 with freeCoin 20
            // shows the formatted total 120, and the price is formatted with the item's own
            // currency.
            String coin = Utils.formatNumber(item.coin + item.freeCoin);
            holder.coinNameView.setText(coin);
            holder.coinButton.setText(Utils.getCurrencyFormat(item.currency).format(item.price.doubleValue()));
        }
        if (item.freeCoin > 0) {
            String bonusFormat = getContext().getString(R.string.coin_bonus_deals,
                    Utils.formatNumber(item.freeCoin));
            // The bonus string resource is parsed as HTML, so markup in it is rendered rather than
            // shown as text.
            holder.bonusCoinView.setText(Html.fromHtml(bonusFormat));
            holder.bonusCoinView.setVisibility(View.VISIBLE);
        } else {
            holder.bonusCoinView.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind because it captures this row's position, which
        // changes when views are recycled.
        holder.coinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newPosition = position;
                AdapterView<?> adapter = (AdapterView<?>) parent;
                Adapter innerAdapter = adapter.getAdapter();
                if (adapter instanceof ListView && innerAdapter instanceof WrapperListAdapter) {
                    // 그런데, ListView는 Header가 달려 있을 경우 Header를 0번이라 하고 첫번째 데이터 position를 1부터 시작하고있습니다.
                    ListView listView = (ListView) adapter;
                    // 따라서, Header를 가지고 있을 경우 itemclick 발생 시 position +1을 해야 합니다(Header가 하나일 경우)
                    newPosition += listView.getHeaderViewsCount();
                }
                adapter.performItemClick(v, newPosition, getItemId(newPosition));
            }
        });

        // The last row's divider is INVISIBLE rather than GONE, so it keeps its space and all rows
        // stay the same height.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
