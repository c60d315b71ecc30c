/*
 * Keeps the search field and SearchFragment in step. Each edit asks the fragment for suggestions,
 * the keyboard's search action submits the typed word, and a word picked in the fragment is
 * written back into the field. The fragment is added once under its class name as a tag and found
 * again by that tag, which also works after recreation. Every request to show a fragment replaces
 * the container and pushes the back stack. A back-stack listener hides the search box whenever
 * anything is stacked.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.fragment.BaseInTabFragment;
import jp.quatenex.linemanga.android.fragment.SearchFragment;

/**
 * Search on its own screen: a search field over SearchFragment (pickup keywords, suggestions while
 * typing, results on submit). Screens opened from the results stack on it, with the field hidden;
 * books open in the main activity.
 */
public class SearchActivity extends BaseFragmentActivity implements BaseInTabFragment.InTabFragmentListener,
        SearchFragment.SearchFragmentListener {

    private EditText searchEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.search_activity);
        // After recreation the fragment manager restores the tagged fragment itself; adding it
        // again would replace it and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, new SearchFragment(),
                    SearchFragment.class.getSimpleName()).commitAllowingStateLoss();
        }
        searchEditText = (EditText) findViewById(R.id.edittext);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null while the fragment is not in the manager; the edit then asks for nothing.
                SearchFragment fragment = findSearchFragment();
                if (fragment != null) {
                    fragment.requestSuggest(s.toString());
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SearchFragment fragment = findSearchFragment();
                // Only the search action with non-empty text submits. Returning false leaves every
                // other key or action to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || fragment == null || v.length() == 0) {
                    return false;
                }
                fragment.onSearchWordSelected(new SearchWord(v.getText().toString()));
                return true;
            }
        });
        findViewById(R.id.search_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole screen, not just the typed text or a stacked result.
                finish();
            }
        });
        // The field belongs to the search; screens opened from the results cover it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The box shows only with an empty back stack, that is, while SearchFragment
                // itself is the content. One stacked screen (count 1) hides it, and popping back
                // to 0 shows it again.
                findViewById(R.id.search_box_base).setVisibility(
                        getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private SearchFragment findSearchFragment() {
        // Looks the fragment up by the same class-name tag it was added under; a fragment with
        // another tag gives null.
        return (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
    }

    @Override
    public void onBackPressed() {
        SearchFragment fragment = findSearchFragment();
        // The fragment gets the first chance at Back only while it is visible. Once stacked
        // screens cover it, Back pops the stack as usual.
        if (fragment != null && fragment.isVisible() && fragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onSearchWordSelected(SearchWord searchWord) {
        // setText fires the text watcher, so the fragment also gets a suggestion request for the
        // picked word.
        searchEditText.setText(searchWord.word);
        // Picking a word closes the keyboard the same way as touching the list does.
        onListTouched();
    }

    /**
     * Hides the soft keyboard through the field's window token, which works whichever view has
     * focus in that window.
     */
    @Override
    public void onListTouched() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Same as the coin-history screen: replace and push, so Back returns to the previous
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void showFragmentWithView(Fragment fragment, View sharedView) {
        // The shared view is ignored; no transition is set up.
        showFragment(fragment);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        showFragment(fragment);
    }

    @Override
    public void markTabAccessed() {
    }

    @Override
    public void openBook(Book book) {
        // Books open in the main activity, with this screen left under it.
        startActivity(LineMangaMainActivity.createOpenBookIntent(this, book));
    }

    @Override
    public void onBookOpened(Book book) {
    }

    @Override
    public void showBookInfo(Book book) {
        startActivity(LineMangaMainActivity.createBookDetailIntent(this, book.id));
    }

    @Override
    public void setTabFragment(LineMangaBaseTabActivity.TabType tab, Fragment fragment) {
        showFragment(fragment);
    }

    @Override
    public void replaceTabFragment(LineMangaBaseTabActivity.TabType tab, Fragment fragment) {
        showFragment(fragment);
    }

    @Override
    public void selectTab(LineMangaBaseTabActivity.TabType tab) {
        // This screen has no tabs, so a tab request closes it.
        finish();
    }

    @Override
    public void showProgressDialog() {
        showDefaultProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        // Both hide calls close the one dialog that showProgressDialog opens.
        dismissProgressDialog();
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public boolean handleLink(String path) {
        // false reports the link as not handled here.
        return false;
    }

    @Override
    public void openLink(String path) {
    }

    @Override
    public void reloadContent() {
    }

    @Override
    public int getTabIndex() {
        // There is a single page, so every caller gets index 0.
        return 0;
    }

    @Override
    public void scrollToTop() {
    }

    @Override
    public void reloadPage() {
    }
}
