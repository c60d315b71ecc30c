/*
 * Hosts CoinHistoryFragment in one container and acts as the listener that in-tab fragments expect
 * from a tabbed screen. Every request to show, replace or set a fragment, tab or not, goes through
 * showFragment. That replaces the container and pushes the back stack, so Back walks the chain
 * back to the coin history. Requests that only mean something with tabs do nothing here, and
 * selecting any tab finishes the screen instead.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.fragment.BaseInTabFragment;
import jp.quatenex.linemanga.android.fragment.CoinHistoryFragment;

/**
 * Coin history (purchase and bonus tabs) on its own screen. The "tab" extra "bonus" opens the
 * bonus tab, anything else the purchase tab. Screens opened from it stack on it; books open in
 * the main activity.
 */
public class ChargeHistoryActivity extends BaseFragmentActivity implements BaseInTabFragment.InTabFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.base_frame_layout_activity);
        // On recreation the fragment manager restores the fragment and its back stack itself;
        // replacing again would throw away the restored fragment and its state.
        if (savedInstanceState == null) {
            CoinHistoryFragment.CoinHistoryTabType type = "bonus".equals(getIntent().getStringExtra("tab"))
                    ? CoinHistoryFragment.CoinHistoryTabType.TAB_BONUS : CoinHistoryFragment.CoinHistoryTabType.TAB_PURCHASE;
            // commitAllowingStateLoss lets the commit go ahead even after the state is saved, at
            // the cost of losing this change if the activity is then killed.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, CoinHistoryFragment.newInstance(type)).commitAllowingStateLoss();
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // addToBackStack(null) keeps the previous fragment, so Back returns to it instead of
        // closing the screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void showFragmentWithView(Fragment fragment, View sharedView) {
        // The shared view is ignored; the fragment is shown with a plain replace.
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
        // Books are not read here; the main activity gets an intent built to open the book.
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
        // There are no tabs on this screen, so asking for a tab just closes it.
        finish();
    }

    @Override
    public void showProgressDialog() {
        showDefaultProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        dismissProgressDialog();
    }

    @Override
    public void hideLoading() {
        // hideLoading and hideProgressDialog both close the one dialog that showProgressDialog
        // opens.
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
        // There is a single page here, so every caller gets index 0.
        return 0;
    }

    @Override
    public void scrollToTop() {
    }

    @Override
    public void reloadPage() {
    }
}
