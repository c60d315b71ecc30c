/*
 * Drives a header search box for subclasses, which hand over the views through the setup methods
 * and supply the behaviour through the abstract callbacks. Each setup method stores its view and
 * attaches listeners. Edits go to onSearchTextChanged and the keyboard search action goes to
 * searchKeyword. Focus, or a tap on the search button while closed, goes to expandSearchBar, which
 * calls openSearch. The searchOpen flag is the shared state: expandSearchBar sets it,
 * collapseSearchBar clears it, and the search button reads it to choose between opening and
 * resetSearch. The clear button's click needs setupSearchEditText to have run first.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base for the screens with a search bar in their header: the search button opens the search (and
 * closes it again), typing is passed on as it changes, the keyboard's search key submits the word,
 * the clear button empties the box and the cancel button closes the search.
 */
public abstract class BaseSearchBarAnimationFragment extends BaseInTabFragment {

    /**
     * Side from which a header slides in.
     */
    public enum Position {
        Left, Right
    }

    View searchBarView;
    View searchBoxBase;
    View searchBtn;
    TextView searchTextView;
    private View searchClearButton;
    private View searchCancelButton;
    Position searchPosition = Position.Left;
    /**
     * Read only by canShowSearch; while false, neither focus nor the search button opens the
     * search.
     */
    boolean searchAvailable = true;
    private boolean searchOpen;

    abstract void onSearchTextChanged(String value);

    abstract void searchKeyword(String value);

    abstract void resetSearch();

    public abstract void openSearch();

    public abstract void resetNavBarAnimations();

    protected boolean isAnimating() {
        return false;
    }

    final void setupChangeBar(View bar) {
        searchBarView = bar;
    }

    final void setupSearchEditText(final EditText editText) {
        searchTextView = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchClearButton != null) {
                    // The clear button is visible only while the box has text. Emptying the box
                    // through that button fires this watcher again, which hides the button and
                    // reports an empty string to onSearchTextChanged.
                    searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
                onSearchTextChanged(s.toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action. An empty box, or any other action,
                // returns false and leaves the key to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(v.getText())) {
                    searchKeyword(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gained while the search is already open does nothing. Focus lost,
                // including through clearFocus in hideSearchOverlay, is ignored.
                if (hasFocus && !searchOpen) {
                    expandSearchBar();
                }
            }
        });
    }

    final void setupSearchButton(View button) {
        searchBtn = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchOpen) {
                    resetSearch();
                } else {
                    expandSearchBar();
                }
            }
        });
    }

    final void setupSearchClearButton(View button) {
        searchClearButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTextView.setText("");
            }
        });
    }

    final void setupSearchCancelButton(View button) {
        searchCancelButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearch();
            }
        });
    }

    final boolean canShowSearch() {
        // isAdded keeps the search from opening once the fragment has left its activity;
        // isAnimating returns false here unless a subclass overrides it.
        return searchAvailable && isAdded() && !isAnimating();
    }

    private void expandSearchBar() {
        if (!canShowSearch()) {
            return;
        }
        // Set before openSearch, so focus moving into the box during openSearch finds the search
        // open and does not expand it a second time.
        searchOpen = true;
        if (searchCancelButton != null) {
            searchCancelButton.setVisibility(View.VISIBLE);
        }
        openSearch();
    }

    /**
     * Hides the keyboard and leaves the search open.
     */
    final void hideSearchOverlay() {
        if (searchTextView != null && getActivity() != null) {
            // The keyboard service comes from the activity, hence the null check above; without an
            // activity, keyboard and focus stay as they are.
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
            searchTextView.clearFocus();
        }
    }

    final void collapseSearchBar() {
        searchOpen = false;
        if (searchCancelButton != null) {
            searchCancelButton.setVisibility(View.GONE);
        }
        hideSearchOverlay();
    }

    final void clearSearchState() {
        if (searchTextView != null) {
            searchTextView.setText("");
        }
        // Setting the text first fires onSearchTextChanged with an empty string while searchOpen
        // is still true; only then does the bar close.
        collapseSearchBar();
    }
}
