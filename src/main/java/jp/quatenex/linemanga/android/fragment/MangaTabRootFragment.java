/*
 * Hosts one tab: the Tab value in its arguments decides which top-level fragment goes into its
 * child container. It watches its child back stack and tells a listener when the search or genre
 * screen has closed. It also forwards search-word and list-touch events to the same listener.
 * onAttach finds that listener on the target fragment, the parent fragment or the activity, in
 * that order. The back-stack listener is added in onCreate and removed in onDestroy.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class MangaTabRootFragment extends BaseInTabFragment implements BaseSearchKeyWordListFragment.SearchKeyWordListListener, BaseSearchListTouchDetectFragment.OnListTouchListener, SearchFragment.SearchFragmentListener {

    /**
     * Extending SearchFragmentListener lets one object receive the forwarded search-word and
     * list-touch calls as well as the close events.
     */
    protected interface  HomeTabRootFragmentListener extends SearchFragment.SearchFragmentListener {
        public void onSearchClosed();
        public void onGenreClosed();
    }
    private HomeTabRootFragmentListener listener;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    public enum Tab {
        HOME_MALE, HOME_FEMALE, HOME_ALL,
        PERIODIC_ALL, PERIODIC_FEMALE, PERIODIC_MALE,
        STORE_ALL, STORE_MALE, STORE_FEMALE,
        /**
         * RANKING still maps to a fragment in onCreate despite the deprecation.
         */
        @Deprecated RANKING, INDIES
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment wins over the parent and the parent over the activity; if none of them
        // implements the interface, attaching fails with ClassCastException.
        if (getTargetFragment() != null && getTargetFragment() instanceof HomeTabRootFragmentListener) {
            listener = (HomeTabRootFragmentListener)getTargetFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof HomeTabRootFragmentListener) {
            listener = (HomeTabRootFragmentListener)getParentFragment();
        } else if (getActivity() instanceof HomeTabRootFragmentListener) {
            listener = (HomeTabRootFragmentListener) getActivity();
        } else {
            throw new ClassCastException("must implement HomeTabRootFragmentListener");
        }
    }


    /**
     * Builds the arguments bundle holding the given tab type.
     */
    public static Bundle createArguments(Tab tab) { return newInstance(tab); }

    /**
     * Returns only the arguments Bundle; onCreate reads the tab back from getArguments under
     * KEY_TAB_TYPE.
     */
    public static Bundle newInstance(Tab tab) {


        Bundle args = new Bundle();
        args.putSerializable(KEY_TAB_TYPE, tab);

        return args;
    }

    private static final String KEY_TAB_TYPE = "key_tab_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after recreation the child fragment manager restores its
        // child, and replacing it here would throw the restored one away.
        if (savedInstanceState == null) {
            BaseInTabFragment fragment = null;
            Tab tabType = (Tab)getArguments().getSerializable(KEY_TAB_TYPE);
            // Example: STORE_FEMALE maps to StoreTopFragment with BOOK_FEMALE. For the home and
            // periodic tabs the int is 0 for all, 1 for male and 2 for female, an order that
            // differs from the order the enum declares them in.
            switch (tabType) {
                case HOME_ALL:
                    fragment = HomeTopFragment.newInstance(0);
                    break;
                case HOME_MALE:
                    fragment = HomeTopFragment.newInstance(1);
                    break;
                case HOME_FEMALE:
                    fragment = HomeTopFragment.newInstance(2);
                    break;
                case PERIODIC_ALL:
                    fragment = FreeTopFragment.newInstance(0);
                    break;
                case PERIODIC_FEMALE:
                    fragment = FreeTopFragment.newInstance(2);
                    break;
                case PERIODIC_MALE:
                    fragment = FreeTopFragment.newInstance(1);
                    break;
                case STORE_ALL:
                    fragment = StoreTopFragment.newInstance(StoreTopFragment.StoreTopType.BOOK_ALL);
                    break;
                case STORE_FEMALE:
                    fragment = StoreTopFragment.newInstance(StoreTopFragment.StoreTopType.BOOK_FEMALE);
                    break;
                case STORE_MALE:
                    fragment = StoreTopFragment.newInstance(StoreTopFragment.StoreTopType.BOOK_MALE);
                    break;
                case INDIES:
                    fragment = new IndiesTopFragment();
                    break;
                case RANKING:
                    fragment = new RankingFragment();
                    break;
                // Every current Tab value has a case, so this is reached only if a value is added
                // without a mapping.
                default:
                    throw new IllegalArgumentException("Invalid tab type");
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Each child is tagged with its simple class name, the same convention the back-stack
            // listener uses to find SearchFragment and MenuFragment.
            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
            // Commits even if the host's state was already saved, where a plain commit would
            // throw.
            transaction.commitAllowingStateLoss();
        }

        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
                Fragment fragment = getChildFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
                DebugLog.log("isVisible:%s isHidden:%s count:%s searchFragment:%s", isVisible(), isHidden(), backStackEntryCount, fragment);
                // Reported only when the stack is empty and a SearchFragment is still found under
                // its tag; this check and the genre check below can both fire on the same change.
                if (backStackEntryCount == 0 && fragment != null) {
                    listener.onSearchClosed();
                }

                final Fragment menuFragment = getChildFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName());
                DebugLog.log("isVisible:%s isHidden:%s count:%s genreKeyWordFragment:%s", isVisible(), isHidden(), backStackEntryCount, menuFragment);
                if (backStackEntryCount == 0 && menuFragment != null) {
                    listener.onGenreClosed();
                }
            }
        };
        getChildFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(jp.linebd.lbdmanga.R.layout.fragment_tab_root, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the add in onCreate so a destroyed fragment leaves no listener on its child
        // manager.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public final void onSearchWordSelected(SearchWord searchWord) {
        listener.onSearchWordSelected(searchWord);
    }

    @Override
    public final void onListTouched() {
        listener.onListTouched();
    }
}
