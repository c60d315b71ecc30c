package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import jp.quatenex.linemanga.android.data.BookDTO;

/**
 * Base for the lists that load page after page: when the list is scrolled near its end and a next
 * page exists, loadNextPage runs, while the footer progress shows that a page is on its way. A tap on
 * a book or product row opens it and keeps the row for the purchase animation.
 */
public abstract class BaseAutoPagingListFragment extends BaseInTabFragment {
    boolean isLoading;
    View footerProgressView;
    View progressView;
    View secondFooterProgressView;
    View selectedItem;

    abstract void loadNextPage();

    abstract boolean hasNextPage();

    protected final void setLoading(Boolean loading) {
        isLoading = loading;
    }

    protected final void showFooterProgress() {
        if (footerProgressView != null) {
            footerProgressView.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideFooterProgress() {
        if (footerProgressView != null) {
            footerProgressView.setVisibility(View.GONE);
        }
    }

    protected final void hideSecondFooterProgress() {
        if (secondFooterProgressView != null) {
            secondFooterProgressView.setVisibility(View.GONE);
        }
    }

    class AutoPagingListScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading && hasNextPage()) {
                loadNextPage();
            }
        }
    }

    class ListTypeItemAdapterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof BookDTO) {
                selectedItem = view;
                openBookDtoWithView((BookDTO) item, null);
            }
        }
    }
}
