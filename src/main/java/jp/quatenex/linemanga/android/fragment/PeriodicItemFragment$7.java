/*
 * Item click listener for the books-on-sale grid. It fetches the clicked AdapterItem from the
 * grid's adapter by position. Only for BOOK items does it build a Book that carries just that id
 * and push a BookDetailFragment for it; every other item type is ignored.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.ItemType;

final class PeriodicItemFragment$7 implements AdapterView.OnItemClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$7(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemListAdapter.AdapterItem item = (ItemListAdapter.AdapterItem)parent.getAdapter().getItem(position);
        
        if (ItemType.BOOK.equals(item.type)) {
            Book book = new Book();
            book.id = item.id;
            fragment.pushFragment(BookDetailFragment.newInstance(book));
        }
    }
}
