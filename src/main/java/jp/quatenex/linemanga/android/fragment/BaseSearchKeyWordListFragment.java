/*
 * Base for search keyword lists shown in grids that size themselves to their content.
 * showSearchItems loads items into an adapter, uses two columns on tablets and one on phones, then
 * fixes the grid height to the sum of its rows. Taps go through SearchWordItemClickListener. A
 * search word goes to the listener chosen in onAttach, and two other item types open a
 * SearchResultListFragment.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.adapter.SearchItemAdapter;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseSearchKeyWordListFragment extends BaseFadeAnimationInTabFragment {

    /**
     * Not assigned in this class; hideEmptyView skips it while it is null.
     */
    View emptyView;

    private SearchKeyWordListListener searchWordListener;

    protected final void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looks for the listener in this order: target fragment, parent fragment, activity. The
        // no-op fallback means searchWordListener is never null after onAttach.
        if (getTargetFragment() != null && getTargetFragment() instanceof SearchKeyWordListListener) {
            searchWordListener = (SearchKeyWordListListener) getTargetFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof SearchKeyWordListListener) {
            searchWordListener = (SearchKeyWordListListener) getParentFragment();
        } else if (getActivity() instanceof SearchKeyWordListListener) {
            searchWordListener = (SearchKeyWordListListener) getActivity();
        } else {
            searchWordListener = new SearchKeyWordListListener() {
                @Override
                public final void onSearchWordSelected(SearchWord searchWord) {
                    //do nothing
                }
            };
        }
    }

    public static class SearchKeyWordResult {

        ArrayList<SearchItem> keyWordItems;

        ArrayList<SearchItem> relatedItems;
    }

    public interface SearchKeyWordListListener {

        void onSearchWordSelected(SearchWord searchWord);
    }

    protected class SearchWordItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position,
                long id) {
            DebugLog.trace();
            SearchItem item = (SearchItem) adapter.getItemAtPosition(position);
            // Type 2 items must wrap a SearchWord for the cast below. Types 3 and 4 both open a
            // result list for the item, and type 1 or any other value is ignored.
            switch (item.getItemType()) {
                case 2:
                    SearchWord searchWord = (SearchWord) item.getItem();
                    // Null only if a click arrives before onAttach has run.
                    if (searchWordListener != null) {
                        searchWordListener.onSearchWordSelected(searchWord);
                    }
                    break;

                case 3:
                    showFragment(SearchResultListFragment.newInstance(item));
                    break;
                case 4:
                    showFragment(SearchResultListFragment.newInstance(item));
                    break;
                case 1:
                    break;
                default:
                    break;
            }
        }
    }

    protected final void showSearchItems(GridView gridView, SearchItemAdapter adapter, ArrayList<SearchItem> items) {
        // Null or empty input returns early without clearing the adapter, so whatever the grid
        // showed before stays.
        if (items == null || items.size() <= 0) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        boolean isTablet = Utils.isTablet(getActivity());

        // On tablets the two-column grid is padded to an even item count
        if (isTablet && items.size() % 2 != 0) {
            int odd = items.size() % 2;
            for (int i = 0; i < odd; i++) {
                items.add(new SearchItem(new Object()));
            }
        }

        // Clearing before re-adding keeps repeated calls from stacking duplicates.
        adapter.clear();
        for (SearchItem item : items) {
            adapter.add(item);
        }

        gridView.setAdapter(adapter);
        int numColumn = Utils.isTablet(getActivity()) ? 2 : 1;
        gridView.setNumColumns(numColumn);

        adjustGridHeight(gridView, numColumn);
    }

    // Sets the grid height to the summed height of its rows so it does not scroll on its own
    private static void adjustGridHeight(GridView gridView, int numColumn) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Inner width, which is 0 if the grid has not been measured yet.
        int width = gridView.getMeasuredWidth()
                - gridView.getPaddingLeft()
                - gridView.getPaddingRight();
        totalHeight += gridView.getPaddingTop();
        totalHeight += gridView.getPaddingBottom();
        View view = null;
        // Only the first item of each row is measured, so each row's height comes from its first
        // column. For example, 6 items in 2 columns measure items 0, 2 and 4.
        for (int i = 0; i < adapter.getCount(); i = i + numColumn) {
            view = adapter.getView(i, null, gridView);
            // Item roots that are ViewGroups get match-parent width and wrap-content height before
            // measuring.
            if (view instanceof ViewGroup) {
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }
            // Each item is one column wide. A grid not laid out yet (a view rebuilt on return) has
            // no width to wrap the text in.
            view.measure(View.MeasureSpec.makeMeasureSpec(width / numColumn, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        // Requires the grid to already have LayoutParams, which it gets from its parent layout.
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = totalHeight;
        gridView.setLayoutParams(layoutParams);
    }
}
