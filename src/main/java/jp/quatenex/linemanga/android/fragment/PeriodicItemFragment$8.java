/*
 * Item click listener for the recommended-books grid. The clicked AdapterItem's type picks the
 * detail screen: PRODUCT opens a PeriodicProductFragment and WEBTOONS opens a
 * PeriodicWebtoonsFragment, each built from a new object that holds only the item id.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;

final class PeriodicItemFragment$8 implements AdapterView.OnItemClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$8(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemListAdapter.AdapterItem item = (ItemListAdapter.AdapterItem)parent.getAdapter().getItem(position);
        
        if (ItemType.PRODUCT.equals(item.type)) {
            Product product = new Product();
            product.id = item.id;
            fragment.pushFragment(PeriodicProductFragment.newInstance(product));
        } else if (ItemType.WEBTOONS.equals(item.type)) {
            Webtoon webtoon = new Webtoon();
            webtoon.id = item.id;
            fragment.pushFragment(PeriodicWebtoonsFragment.newInstance(webtoon));
        }
        
        // The screen view is sent on every click, including when the type matched neither branch
        // and no fragment was pushed.
        AnalyticsUtils.sendScreenViewById(fragment.getActivity(), R.string.ga_periodic_detail_recommend);
    }
}
