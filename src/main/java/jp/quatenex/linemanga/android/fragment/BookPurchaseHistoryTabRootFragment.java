/*
 * Hosts a single child list fragment for one history tab, chosen from the "key_tab_type" argument.
 * The DATE, PERIODIC and ALPHABETICAL types get BookPurchaseHistoryListFragment, and the NEW_
 * types get BookShelfPurchaseHistoryListFragment with the stored series id. On first creation the
 * child is committed into R.id.fragment; after recreation the restored child is looked up again.
 * List touches are relayed upward, and position requests go only to a shelf child.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.utils.Consts;

public class BookPurchaseHistoryTabRootFragment extends BaseSearchListTouchDetectFragment implements BaseSearchListTouchDetectFragment.OnListTouchListener {
    private Fragment currentFragment;

    /**
     * seriesId may be null; the one-argument newInstance passes null.
     */
    private static Bundle createArguments(Consts.BookPurchaseHistoryType historyType, String seriesId) {
        Bundle args = new Bundle();
        args.putSerializable("key_tab_type", historyType);
        args.putString("key_series_id", seriesId);
        return args;
    }

    public static BookPurchaseHistoryTabRootFragment newInstance(Consts.BookPurchaseHistoryType historyType) {
        return newInstance(historyType, null);
    }

    public static BookPurchaseHistoryTabRootFragment newInstance(Consts.BookPurchaseHistoryType historyType, String seriesId) {
        BookPurchaseHistoryTabRootFragment fragment = new BookPurchaseHistoryTabRootFragment();
        Bundle args = createArguments(historyType, seriesId);
        fragment.setArguments(args);

        return fragment;
    }

    public final Consts.BookPurchaseHistoryType getHistoryType() {
        return (Consts.BookPurchaseHistoryType) getArguments()
                .getSerializable("key_tab_type");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the child FragmentManager restores the child itself, so a new one is only
        // committed when there is no saved state. Committing again would add a second child.
        if (savedInstanceState == null) {
            Consts.BookPurchaseHistoryType type = getHistoryType();

            switch (type) {
                case DATE:
                case PERIODIC:
                case ALPHABETICAL:
                    // These list types take no search word, so null is stored.
                    currentFragment = BookPurchaseHistoryListFragment.newInstance(type, null);
                    break;
                case NEW_SERIES:
                case NEW_DATE:
                case NEW_ALPHABETICAL:
                case NEW_SEARCH:
                    currentFragment = BookShelfPurchaseHistoryListFragment
                            .newInstance(type, getArguments().getString("key_series_id"));
                    break;
                default:
                    // Any other type, including SEARCH, is rejected. A null type makes the switch
                    // throw a NullPointerException.
                    throw new IllegalArgumentException("Invalid tab type");
            }

            if (currentFragment != null) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Tagged with the child's simple class name and placed in R.id.fragment inside the
                // layout from onCreateView.
                transaction.replace(R.id.fragment, currentFragment, currentFragment.getClass().getSimpleName());
                transaction.commit();
            }
        } else {
            // May be null if nothing was restored into the container.
            currentFragment = getChildFragmentManager().findFragmentById(R.id.fragment);
        }
    }

    /**
     * Ignored unless the current child is a BookShelfPurchaseHistoryListFragment.
     */
    public final void setChildPosition(int position) {
        if (currentFragment instanceof BookShelfPurchaseHistoryListFragment) {
            ((BookShelfPurchaseHistoryListFragment) currentFragment).setListState(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(jp.linebd.lbdmanga.R.layout.fragment_tab_root, container, false);
    }

    /**
     * Relays a child list's touch to this fragment's own listeners.
     */
    @Override
    public final void onListTouched() {
        notifyListTouched();
    }
}
