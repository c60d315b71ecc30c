/*
 * Connects loader 1 to PeriodicProductItemListFragment. It creates an ItemListLoader from the
 * bundle given to initLoader. When a load finishes, it either reports the error and destroys the
 * loader, or refills the fragment's adapter with every Book in the result. The rebuilt list is
 * then sorted by volume in the fragment's oldestFirst order and scrolled to the entry whose id
 * matches the fragment's bookId. The progress indicator is hidden at the end of every finished
 * load, whether it succeeded or failed.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.util.Iterator;

import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookListResult;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicProductItemListFragment$ItemListLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final PeriodicProductItemListFragment fragment;

    public PeriodicProductItemListFragment$ItemListLoaderCallbacks(PeriodicProductItemListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<AsyncResult<BookListResult>> onCreateLoader(int i, Bundle bundle) {
        return new PeriodicProductItemListFragment$ItemListLoader(this.fragment.getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        ItemListAdapter.AdapterItem adapterItem = null;
        AsyncResult asyncResult = (AsyncResult) obj;
        if (asyncResult.hasError()) {
            Utils.handleException(this.fragment.getActivity(), asyncResult.error);
            // Destroying loader 1 discards the failed loader, so the fragment's next loadBookList
            // finds no existing loader and initLoader creates a fresh one.
            this.fragment.getLoaderManager().destroyLoader(1);
        } else {
            BookListResult bookListResult = (BookListResult) asyncResult.data;
            // The fragment's own title is applied first. It is replaced by productName only when
            // the first entry wraps a Book, so an empty result keeps the title and leaves the
            // adapter's old contents in place.
            this.fragment.setHeaderTitle(this.fragment.title);
            try {
                if (bookListResult.size() > 0) {
                    if (bookListResult.get(0).getItem() instanceof Book) {
                        this.fragment.setHeaderTitle(((Book) bookListResult.get(0).getItem()).productName);
                    }
                    this.fragment.adapter.clear();
                    if (!TextUtils.isEmpty(this.fragment.bookId)) {
                        this.fragment.adapter.id = this.fragment.bookId;
                    }
                    Iterator it = bookListResult.iterator();
                    while (it.hasNext()) {
                        ItemListAdapter.AdapterItem adapterItem2 = adapterItem;
                        Item item = (Item) it.next();
                        if (item.getItem() instanceof Book) {
                            ItemListAdapter.AdapterItem fromBook = ItemListAdapter.AdapterItem.fromBook((Book) item.getItem(), true);
                            this.fragment.adapter.add(fromBook);
                            // Keeps the last added Book whose id equals bookId. For example, books
                            // 3, 5 and 7 with bookId 5 leave the item for 5; with an empty bookId
                            // the value stays null.
                            adapterItem2 = (TextUtils.isEmpty(this.fragment.bookId) || !fromBook.id.equals(this.fragment.bookId)) ? adapterItem : fromBook;
                        }
                        adapterItem = adapterItem2;
                    }
                    // Sorting after all adds makes the shown order follow VolumeComparator in the
                    // oldestFirst direction rather than the order the API returned.
                    this.fragment.adapter.sort(new ItemListAdapter.VolumeComparator(this.fragment.oldestFirst));
                    // adapterItem is still null when no book matched, and it is passed to
                    // scrollToItem as it is.
                    this.fragment.scrollToItem(adapterItem);
                }
            } catch (Exception e) {
            }
        }
        this.fragment.hideProgress();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
