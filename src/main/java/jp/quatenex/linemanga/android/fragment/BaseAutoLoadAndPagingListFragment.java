/*
 * Base for list fragments that load data in pages and refresh their rows when a book changes.
 * Subclasses supply loadData and getAdapter. The base starts the first load once the activity
 * exists, reports a next page while autoLoading is set, and shows a full loading view on page zero
 * or a footer spinner on later pages. From onCreate until onDestroy it listens on the default
 * EventBus and a BookStatusObserver and redraws the adapter on purchase or status changes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.download.BookStatusObserver;
import jp.quatenex.linemanga.android.download.SimpleBookStatusListener;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;

abstract class BaseAutoLoadAndPagingListFragment extends BaseAutoPagingListFragment implements
		SimpleBookStatusListener {
	/**
	 * pageNumber 0 marks the first page and selects the full loading view; autoLoading is what
	 * hasNextPage reports, and loaded blocks the automatic first load.
	 */
	int pageNumber;
	View loadingView;
	boolean autoLoading;
	boolean loaded;

    private BookStatusObserver bookStatusObserver;

	@Override
	protected final boolean hasNextPage() {
		return autoLoading;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only on a fresh fragment: once loaded is set or pageNumber has moved past 0, a new
		// onActivityCreated does not reload.
		if (pageNumber == 0 && !loaded)
			loadData();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both registrations made here are undone in onDestroy, so each instance stays subscribed
		// for its whole lifetime.
		EventBus.getDefault().register(this);
        bookStatusObserver = new BookStatusObserver(this);
        bookStatusObserver.register(getActivity());
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // bookStatusObserver is null only if onCreate never reached its creation.
        if (bookStatusObserver != null) {
            bookStatusObserver.unregister();
        }
    }

	public void onEvent(StoreBookPurchaseSuccessEvent event) {
        // Events can arrive while the fragment is detached or before a subclass has an adapter, so
        // either case is skipped.
        if(isAdded() && getAdapter() != null) {
		    getAdapter().notifyDataSetChanged();
        }
	}

	@Override
	public void onBookStatusChanged(Book book) {
        if(isAdded() && getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
	}

	/** Load Data. **/
	protected abstract void loadData();

	/**
	 * On page 0 only loadingView is shown, if one is set; on any later page, for example
	 * pageNumber 2, only the footer spinner appears.
	 */
	protected final void showLoading() {
		setLoading(Boolean.TRUE);
		if (pageNumber == 0) {
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);
		} else
			showFooterProgress();
	}

	/**
	 * Hides both indicators whatever the page, so it is correct to call it after either branch of
	 * showLoading.
	 */
	protected final void hideLoading() {
		setLoading(Boolean.FALSE);
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		hideFooterProgress();
	}

	protected abstract BaseAdapter getAdapter();

	/**
	 * Returns to page 0 with no next page reported; loaded is left unchanged, so onActivityCreated
	 * will not reload on its own afterwards.
	 */
	protected final void resetPaging() {
		pageNumber = 0;
		autoLoading = false;
	}
}
