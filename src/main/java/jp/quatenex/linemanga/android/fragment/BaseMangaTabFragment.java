/*
 * Hosts a FragmentTabHost of per-tab root fragments under a shared header that holds a search bar
 * and a menu button. The menu and search screens are pushed onto the current tab root's child back
 * stack under their class simple names. Back handling and the search callbacks find them again by
 * those names, and popChildBackStack clears that stack in one step. One tabCheckInterval throttles
 * the menu and search buttons, and markTabAccessed stamps it both here and from nested tab
 * fragments. A bitmap of the view is drawn on pause and shown as the background while the view is
 * destroyed.
 */
package jp.quatenex.linemanga.android.fragment;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.NavBarDelegator;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.PrefUtils;

/**
 * サービストップ画の複数タブ付きフラグメントの基底クラス
 */
public abstract class BaseMangaTabFragment extends BaseTopHeaderAnimationFragment implements
        MangaTabRootFragment.HomeTabRootFragmentListener {

    /**
     * Assigned in onCreateView. getCurrentTabFragment, showTabs and hideTabs dereference it
     * without a check, so they throw before the view exists.
     */
    protected FragmentTabHost tabHost;
    protected NavBarDelegator navBarDelegator;
    /**
     * Read only in onCreateView, so a subclass must set it before the view is created. Changing it
     * later has no effect on an existing view.
     */
    protected boolean hideHeader;
    protected ImageView menuBadge;
    LineMangaBaseTabActivity.TabType currentTab;
    private EditText searchEditText;
    /**
     * Lives from onPause until onResume, onDestroy or the next pause. The ARGB_8888 format costs
     * four bytes per pixel, so a 1080×1920 view takes about 8.3 MB.
     */
    private Bitmap snapshot;
    /**
     * Last text passed to onSearchTextChanged. A repeat of the same value requests no new
     * suggestions.
     */
    private String lastSearchText;
    /**
     * One-shot flag: set by onSearchWordSelected and cleared at the end of the next
     * onSearchTextChanged.
     */
    private boolean suppressSearch;
    /**
     * Package-private so that BaseInTabFragment.markTabAccessed in nested fragments can stamp
     * lastCheckTime directly.
     */
    CheckIntervalBoolean tabCheckInterval = new CheckIntervalBoolean();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // Child tabs live in this fragment's child manager, inside the content container.
        // getCurrentTabFragment looks them up there by tab tag.
        tabHost.setup(getActivity(), getChildFragmentManager(), jp.quatenex.linemanga.android.R.id.content);

        // Called after tabHost is set up and before the search bar and header are wired, so a
        // subclass can add its tabs here.
        inflateHeaderView(inflater);

        menuBadge = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.menu_badge);

        // set up search bar
        searchEditText = (EditText) view.findViewById(jp.quatenex.linemanga.android.R.id.edittext);
        setupSearchEditText(searchEditText);
        setupChangeBar(view.findViewById(jp.quatenex.linemanga.android.R.id.changebar));
        searchBoxBase = view.findViewById(jp.quatenex.linemanga.android.R.id.search_box_base);
        setupSearchButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_btn));
        setupSearchClearButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_clear_button));
        setupSearchCancelButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_cancel_button));
        searchPosition = BaseSearchBarAnimationFragment.Position.Left;

        // set up menu header
        menuHeaderView = view.findViewById(jp.quatenex.linemanga.android.R.id.genre_header);
        // The header, its title and the menu button all follow hideHeader. INVISIBLE keeps their
        // space in the layout.
        menuHeaderView.setVisibility(hideHeader ? View.INVISIBLE : View.VISIBLE);
        ((TextView)menuHeaderView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title)).setText(getResources().getText(R.string.mymenu));
        menuHeaderView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title).setVisibility(hideHeader ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(jp.quatenex.linemanga.android.R.id.genre_btn).setVisibility(!hideHeader ? View.VISIBLE : View.INVISIBLE);
        menuView = view.findViewById(jp.quatenex.linemanga.android.R.id.genre_btn);
        menuView.setOnClickListener(new MenuButtonClickListener());
        slidePosition = BaseSearchBarAnimationFragment.Position.Right;

        navBarDelegator = new NavBarDelegator(getActivity(), view.findViewById(jp.quatenex.linemanga.android.R.id.header));

        // On each touch-down, re-runs the current text in an open SearchFragment. Returning false
        // lets the EditText still handle the touch for focus and the cursor.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SearchFragment fragment = findSearchFragment();
                    if (searchEditText != null && fragment != null) {
                        fragment.search(searchEditText.getText().toString());
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tab switching is enabled only while resumed. onPause turns it off.
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(true);
        }
        // A snapshot left over from a pause that did not lead to destruction is freed here.
        if (snapshot != null && !snapshot.isRecycled()) {
            snapshot.recycle();
            snapshot = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(false);
        }
        try {
            View view = getView();
            // Skipped when the view is unlaid-out, since a zero height would make createBitmap
            // throw. Any failure just leaves snapshot unchanged.
            if (view != null && view.getHeight() > 0) {
                snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(snapshot);
                // Lays the view out at its current size before drawing it into the bitmap canvas.
                view.layout(0, 0, view.getWidth(), view.getHeight());
                view.draw(canvas);
            }
        } catch (Exception e) {
            // go on without a snapshot
        }
    }

    @Override
    public void onDestroyView() {
        // スクリーンショットに置き換え
        if (getView() != null) {
            // Shows the last frame behind the view while it is torn down. It runs before
            // super.onDestroyView, because getView() may no longer return the view after that.
            getView().setBackground(new BitmapDrawable(snapshot));
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The background is detached before the bitmap is recycled, so the drawable never refers
        // to a recycled bitmap. snapshot is nulled even when it was already recycled.
        if (snapshot != null && !snapshot.isRecycled()) {
            if (getView() != null) {
                getView().setBackground(null);
            }
            snapshot.recycle();
        }
        snapshot = null;
        super.onDestroy();
    }

    /**
     * Subclass hook run during onCreateView to inflate its header and, with it, set up its tabs.
     */
    abstract void inflateHeaderView(LayoutInflater inflater);

    protected static View createTabView(LayoutInflater inflater, String title) {
        // Inflated without a parent. The tab host attaches it when the tab is added.
        View view = inflater.inflate(R.layout.home_tab_global, null, false);
        ((TextView)view.findViewById(jp.quatenex.linemanga.android.R.id.tab_text)).setText(title);
        return view;
    }

    @Override
    public final boolean handleBackPressed() {
        // Back presses are consumed while a header or search animation is running, so a second
        // back cannot interrupt it.
        if (isAnimating()) {
            return true;
        }

        // SearchFragmentがback stackに存在する場合は、クローズ
        SearchFragment searchFragment = findSearchFragment();
        if ((searchFragment != null) && searchFragment.isVisible()) {
            // The SearchFragment handles back itself first. If it declines, clicking the search
            // button closes search. Either way the press is consumed.
            if (searchFragment.handleBackPressed()) {
            } else {
                searchBtn.performClick(); // close
            }
            return true;
        }

        // MenuFragmentがback stackに存在する場合は、クローズ
        MenuFragment menuFragment = findMenuFragment();
        if ((menuFragment != null) && menuFragment.isVisible()) {
            // Empties the whole child back stack of the current tab, then animates the header
            // back.
            popChildBackStack();
            hideMenuHeader(); // with animation
            return true;
        }

        // Reached only when neither overlay is visible. In the shown chain super returns false.
        return super.handleBackPressed();
    }

    @Override
    final void onSearchTextChanged(String value) {
        // An empty value also clears shown results. If not suppressed, it then goes on to request
        // suggestions for the empty string, because "" differs from the previous text.
        if (TextUtils.isEmpty(value)) {
            SearchFragment fragment = findSearchFragment();
            if (fragment != null) {
                fragment.removeSearchResult();
            }
        }

        // For example, with lastSearchText "ab", typing "abc" requests suggestions for "abc".
        // After onSearchWordSelected sets the flag, the next change request is skipped once.
        if (suppressSearch) {
            // suppress single shot
            // nothing to do
        }
        else if (value == null || value.equals(lastSearchText)) {
            // no text change
            // nothing to do
        }
        else {
            SearchFragment fragment = findSearchFragment();
            if (fragment != null) {
                fragment.requestSuggest(value);
            }
        }
        suppressSearch = false;
        // Updated even when suppressed, so the next comparison is made against the text just set.
        lastSearchText = value;
    }

    @Override
    final void searchKeyword(String value) {
        // The overlay is hidden before the results are opened.
        hideSearchOverlay();
        SearchFragment fragment = findSearchFragment();
        if (fragment != null) {
            fragment.openSearchResult(new SearchWord(value));
        }
    }

    /**
     * Looks the tab root up by the current tab's tag. Returns null if no fragment carries that
     * tag, and throws if the fragment is not a MangaTabRootFragment.
     */
    public final MangaTabRootFragment getCurrentTabFragment() {
        return (MangaTabRootFragment) getChildFragmentManager().findFragmentByTag(
                tabHost.getCurrentTabTag());
    }

    private SearchFragment findSearchFragment() {
        SearchFragment searchFragment = null;
        try {
            // Any failure along the chain, such as a null current tab or a fragment of another
            // type under the tag, is treated as "no search fragment".
            searchFragment = (SearchFragment) getCurrentTabFragment().getChildFragmentManager()
                    .findFragmentByTag(SearchFragment.class.getSimpleName());
        } catch (Exception e) {
            // ignore
        }
        return searchFragment;
    }

    public final void popChildBackStack() {
        try {
            FragmentManager fm = getCurrentTabFragment().getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // Pops up to and including the first entry, so the stack is emptied in one
                // immediate step. For example, a stack of [Search, Result] becomes empty.
                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    private MenuFragment findMenuFragment() {
        MenuFragment menuFragment = null;
        try {
            // Same lookup as findSearchFragment, by the tag used when onMenuButtonClicked adds the
            // menu.
            menuFragment = (MenuFragment) getCurrentTabFragment().getChildFragmentManager()
                    .findFragmentByTag(MenuFragment.class.getSimpleName());
        } catch (Exception e) {
        }
        return menuFragment;
    }


    public final void selectTab(MangaTabRootFragment.Tab tab) {
        try {
            // Works only if the tabs were added with the enum constant names as tags. Any
            // exception is swallowed and printed only in debug builds.
            tabHost.setCurrentTabByTag(tab.name());
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onSearchWordSelected(SearchWord word) {
        if (word != null && searchAvailable) {
            // Only when search is available and a word is given. The flag makes the text change
            // that follows skip its suggestion request.
            suppressSearch = true;
            String searchText = word.word;
            if (searchTextView != null) {
                searchTextView.setText(searchText);
            }
            hideSearchOverlay();
        }
    }

    @Override
    public final void onSearchClosed() {
        // Collapses the bar before clearing its state.
        collapseSearchBar();
        clearSearchState();
    }

    @Override
    public final void onGenreClosed() {
        hideMenuHeader();
    }

    @Override
    public final void markTabAccessed() {
        // Stamps the current time into the shared throttle, the same field nested fragments write.
        tabCheckInterval.lastCheckTime = System.currentTimeMillis();
    }

    @Override
    public final void onMenuButtonClicked() {
        // 連続タッチ抑制
        if (tabCheckInterval.checkInterval()) {
            return;
        }

        // Proceeds only when showMenuHeader returns true. After 200 ms, the nav bar animations
        // started by the header change are cancelled and reset.
        if (showMenuHeader()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetNavBarAnimations();
                }
            }, 200L);

            MangaTabRootFragment currentTabFragment = getCurrentTabFragment();
            if (currentTabFragment != null) {
                FragmentManager fm = currentTabFragment.getChildFragmentManager();
                // Any entry on the child back stack, whether the menu or search, blocks a second
                // overlay. Only the header is shown in that case.
                if (fm.getBackStackEntryCount() > 0) {
                    // 多重表示を抑制
                    return;
                }

                MenuFragment menuFragment = new MenuFragment();
                FragmentTransaction ft = currentTabFragment.getChildFragmentManager()
                        .beginTransaction();
                ft.addToBackStack(null);
                // Replaces the tab root's content under MenuFragment's simple name, which
                // findMenuFragment relies on. It goes on the back stack so back or
                // popChildBackStack removes it. State loss is allowed so a late click still
                // commits.
                ft.replace(jp.quatenex.linemanga.android.R.id.fragment, menuFragment, MenuFragment.class.getSimpleName());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public final void openSearch() {
        // 連続タッチ抑制
        if (tabCheckInterval.checkInterval()) {
            return;
        }

        // handle click after animation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked after the 200 ms delay, when the click animation has finished, not at
                // click time.
                if (!canShowSearch()) {
                    return;
                }

                final int fadeDuration = 200;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetNavBarAnimations();
                    }
                }, fadeDuration);

                MangaTabRootFragment currentTabFragment = getCurrentTabFragment();
                if (currentTabFragment != null) {
                    FragmentManager fm = currentTabFragment.getChildFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        // 多重表示を抑制
                        return;
                    }
                    FragmentTransaction ft = currentTabFragment.getChildFragmentManager()
                            .beginTransaction();
                    ft.addToBackStack(null);
                    SearchFragment searchFragment = new SearchFragment();
                    Bundle bundle = new Bundle();
                    // Tells the SearchFragment to use the STORE keyword type.
                    bundle.putInt("KEY_SEARCH_KEYWORD_TYPE",
                            SearchKeyWordListFragment.SearchKeyWordType.STORE.code);
                    searchFragment.setArguments(bundle);
                    // Tagged with SearchFragment's simple name, which findSearchFragment and the
                    // back handling depend on.
                    ft.replace(jp.quatenex.linemanga.android.R.id.fragment, searchFragment, SearchFragment.class.getSimpleName());
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commitAllowingStateLoss();
                }
            }
        }, 200);
    }

    @Override
    final void resetSearch() {
        // Clears the state first, then removes any search or menu overlay from the child stack.
        clearSearchState();
        popChildBackStack();
    }

    @Override
    public final void onListTouched() {
        hideSearchOverlay();
    }

    @Override
    public final void resetNavBarAnimations() {
        NavBarDelegator delegator = navBarDelegator;
        // A null or empty list returns early, but the two flags are still reset so the nav bar is
        // never left marked as scrolling or hiding.
        if (CollectionUtils.isEmpty(delegator.animators)) {
            // prevent NPE below
            delegator.scrolling = false;
            delegator.hiding = false;
            return;
        }
        // Running animators are cancelled before the list is cleared, so none keeps moving the bar
        // after the reset.
        for (ValueAnimator animator : delegator.animators) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }
        delegator.scrolling = false;
        delegator.hiding = false;
        delegator.animators.clear();
    }

    public final void refreshContent() {
        updateBadgeVisibility();
    }

    public final void resetContent() {
        // Resets search and then hides the menu header, so both overlays are closed.
        resetSearch();
        hideMenuHeader();
    }

    public final void resetScrollPosition() {
        navBarDelegator.show();
    }

    public final void showNavigationBar() { navBarDelegator.show(); }

    public final void showTabBar() { navBarDelegator.show(); }

    public final void showTabs() {
        tabHost.getTabWidget().setVisibility(View.VISIBLE);
    }

    public final void hideTabs() {
        // GONE also frees the tab bar's layout space, unlike the INVISIBLE used for the header.
        tabHost.getTabWidget().setVisibility(View.GONE);
    }

    public final void updateBadgeVisibility() {
        DebugLog.trace();
        if (menuBadge == null) {
            return;
        }
        boolean newSticker = false, newBBSNotice = false;
        newSticker = PrefUtils.getInstance(getContext()).hasStickerIds();
        newBBSNotice = PrefUtils.getInstance(getContext()).hasBbsNotice();
        // Counts only on the main activity. On any other host this part is false.
        boolean pendingBadge =
                (getActivity() instanceof LineMangaMainActivity)
                        && ((LineMangaMainActivity)getActivity()).hasPendingBadge;

        boolean newBonusCoin = false;
        String extraInfo = LineManga.getInstance().extraInfo;
        String prefExtraInfo = PrefUtils.getInstance(getContext()).getAdLeadInfoNewLabelHash();
        // A null extraInfo never counts as new. Otherwise any difference from the stored value
        // does: for example, "x" against a stored "y" shows the badge.
        if (extraInfo != null && !extraInfo.equals(prefExtraInfo)) {
            newBonusCoin = true;
        }

        boolean tutorialBadge = LineManga.getInstance().tutorialShown;

        DebugLog.log("newSticker = %b newBBSNotice = %b newBonusCoin = %b", newSticker,
                newBBSNotice, newBonusCoin);

        // Any one of the five conditions shows the badge.
        if (newSticker || newBBSNotice || newBonusCoin || pendingBadge || tutorialBadge) {
            menuBadge.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the badge's space, so the header layout does not shift when it
            // toggles.
            menuBadge.setVisibility(View.INVISIBLE);
        }
    }
}
