/*
 * Handles taps on the product's volume list. The tapped row's item is read from the
 * ItemListAdapter and, when it is not null, its id goes to the owning fragment's openVolume.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import jp.quatenex.linemanga.android.adapter.ItemListAdapter;

class IndiesProductFragment$1 implements AdapterView.OnItemClickListener {
    final IndiesProductFragment fragment;

    IndiesProductFragment$1(IndiesProductFragment indiesProductFragment) {
        this.fragment = indiesProductFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemListAdapter.AdapterItem item = ((ItemListAdapter) parent.getAdapter()).getItem(position);
        if (item != null) {
            this.fragment.openVolume(item.id);
        }
    }
}
