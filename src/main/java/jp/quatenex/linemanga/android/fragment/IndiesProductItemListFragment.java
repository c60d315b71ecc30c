/*
 * Lists all volumes of one indies product, loaded through IndiesApi by the product id from its
 * arguments. IndiesProductItemListFragment$1 stores the books and calls showBooks, which fills and
 * sorts the adapter and scrolls to the book named in the arguments. A tapped volume goes to the
 * host activity when it implements the listener interface, and otherwise to IndiesViewActivity.
 * Returning from that viewer reloads the list.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.IndiesViewActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class IndiesProductItemListFragment extends PeriodicItemListFragment {

    private String productId;
    private String title, bookId;
    private IndiesProductItemListFragment$IndiesProductItemListListener listener;
    /**
     * Non-null only while a request is pending; loadBooks uses it as a guard against duplicate
     * requests.
     */
    IndiesApi api;
    /**
     * Last loaded books, kept so that onActivityCreated can redraw without a request.
     */
    List<IndiesBook> books;

    public static IndiesProductItemListFragment newInstance(String id, String title) {
        return newInstance(id, title, null);
    }

    /**
     * bookId may be null, which means no volume is preselected.
     */
    public static IndiesProductItemListFragment newInstance(String id, String title, String bookId) {
        IndiesProductItemListFragment f = new IndiesProductItemListFragment();
        Bundle args = new Bundle();
        args.putString("productId", id);
        args.putString("title", title);
        args.putString("bookId", bookId);
        f.setArguments(args);
        return f;
    }

    void showBooks(List<IndiesBook> books) {
        if (!isAdded()) {
            return;
        }
        // The given title shows first and is replaced by the first book's product name when the
        // list is not empty. An empty list leaves the adapter untouched.
        setHeaderTitle(title);
        try {
            if (books.size() > 0) {
                setHeaderTitle(books.get(0).getProductName());
                adapter.clear();

                // When a bookId was given, it is marked as selected in the adapter and its row is
                // kept for scrolling. With no matching row, selectedItem stays null.
                if (!TextUtils.isEmpty(bookId)) {
                    adapter.selectedId = bookId;
                }
                ItemListAdapter.AdapterItem selectedItem = null;
                for (IndiesBook book : books) {
                    ItemListAdapter.AdapterItem item = ItemListAdapter.AdapterItem.fromIndiesBook(book);
                    adapter.add(item);

                    if (!TextUtils.isEmpty(bookId) && item.id.equals(bookId)) {
                        selectedItem = item;
                    }
                }

                // Sorting happens after all rows are added, with the order set by oldestFirst, so
                // scrollToItem finds the selected row at its final position.
                adapter.sort(new ItemListAdapter.VolumeComparator(oldestFirst));
                scrollToItem(selectedItem);
            }
        } catch (Exception e) {
            Utils.showDefaultError(getActivity());
        }
    }

    private void loadBooks(String productId) {
        if (api == null) {
            api = LineManga.createApi(IndiesApi.class);
            showProgress();
            api.getProductBookList(productId, new IndiesProductItemListFragment$1(this));
        }
    }

    @Override
    protected final void onItemClicked(ItemListAdapter.AdapterItem item) {
        // Taps that arrive while checkInterval reports blocked are dropped.
        if (checkInterval.isBlocked()) {
            return;
        }
        if (listener == null) {
            String bookId = item.id;
            Intent intent = IndiesViewActivity.createIntent(getActivity(), bookId);
            // 10003: viewer request code
            startActivityForResult(intent, 10003);
        } else {
            listener.onVolumeSelected(item.id);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (books == null) {
            loadBooks(productId);
        } else {
            showBooks(books);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10003) {
            loadBooks(productId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host activity implements the interface; otherwise it
        // stays null and taps open the viewer directly.
        if (getActivity() instanceof IndiesProductItemListFragment$IndiesProductItemListListener) {
            listener = (IndiesProductItemListFragment$IndiesProductItemListListener) getActivity();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments, productId, title and bookId stay null.
        if (args != null) {
            productId = args.getString("productId");
            title = args.getString("title");
            bookId = args.getString("bookId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host that the list has gone; this pairs with the listener set in onAttach.
        if (listener != null) {
            listener.onListClosed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_indies_item_list);
    }
}
