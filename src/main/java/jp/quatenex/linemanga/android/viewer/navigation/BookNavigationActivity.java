/*
 * Hosts the book navigation screen as tabs: a bookmark list unless the caller hides it, and a
 * table of contents that is always added. The opening intent comes from createIntent. When a list
 * item is picked, the activity, acting as the fragments' OnBookNavigationListener, returns the
 * book id and page index as its result and finishes. getBookId and getSinglePageIndex read those
 * values back from that result intent.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.utils.Utils;

public class BookNavigationActivity extends BaseFragmentActivity implements BaseBookNavigationListFragment.OnBookNavigationListener {
    private static final String EXTRA_BOOK_ID = "book_id";
    private static final String EXTRA_HIDE_BOOKMARK = "hide_bookmark";
    private static final String EXTRA_NAVIGATION_INFO = "navigation_info";
    private static final String EXTRA_SINGLE_PAGE_INDEX = "single_page_index";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_navigation);
        FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host is set up before the intent check, so an activity with no intent shows the
        // error and finishes with an empty host.
        host.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        if (getIntent() == null) {
            Utils.showDefaultError(this);
            finish();
            return;
        }
        String bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        // This may be null when the extra is absent, and it is passed to the contents tab as it
        // is.
        ArrayList<EpubTocInfo> tocInfo = (ArrayList) getIntent().getSerializableExtra(EXTRA_NAVIGATION_INFO);
        View view;
        if (getIntent().getBooleanExtra(EXTRA_HIDE_BOOKMARK, false)) {
            // Without the bookmark tab, the tabs are hidden and a title is shown instead
            view = findViewById(android.R.id.tabs);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            TextView headerCenterTextTitle = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
            if (headerCenterTextTitle != null) {
                headerCenterTextTitle.setVisibility(View.VISIBLE);
                headerCenterTextTitle.setText(R.string.page_booknavigation_tableofcontents);
            }
        } else {
            // When shown, the bookmark tab is added first, so it comes before the contents tab.
            view = getLayoutInflater().inflate(R.layout.bookshelf_fragment_tab_left, null, false);
            ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(R.string.page_booknavigation_bookmark);
            view.findViewById(jp.quatenex.linemanga.android.R.id.new_badge).setVisibility(View.GONE);
            host.addTab(host.newTabSpec(BookMarkListFragment.class.getSimpleName()).setIndicator(view), BookMarkListFragment.class, BookMarkListFragment.newArguments(bookId));
        }
        view = getLayoutInflater().inflate(R.layout.bookshelf_fragment_tab_right, null, false);
        ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(R.string.page_booknavigation_tableofcontents);
        // Added in both branches; with bookmarks hidden it is the only tab.
        host.addTab(host.newTabSpec(TableOfContentsListFragment.class.getSimpleName()).setIndicator(view), TableOfContentsListFragment.class, TableOfContentsListFragment.createArguments(bookId, tocInfo));
    }

    /**
     * The list travels as a Serializable extra and is read back with getSerializableExtra in
     * onCreate.
     */
    public static Intent createIntent(Context context, String bookId, ArrayList<EpubTocInfo> tocList, boolean hideBookMark) {
        Intent intent = new Intent(context, BookNavigationActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_NAVIGATION_INFO, tocList);
        intent.putExtra(EXTRA_HIDE_BOOKMARK, hideBookMark);
        return intent;
    }

    /**
     * Also works on the result intent, where onNavigationItemSelected sets the same key.
     */
    public static String getBookId(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra(EXTRA_BOOK_ID);
    }

    /**
     * Returns 0 both for a null intent and for a missing extra, so page index 0 can't be told
     * apart from no result.
     */
    public static int getSinglePageIndex(Intent intent) {
        if (intent == null) {
            return 0;
        }
        return intent.getIntExtra(EXTRA_SINGLE_PAGE_INDEX, 0);
    }

    @Override
    public final void onNavigationItemSelected(String bookId, String pageUrl, int pageIndex) {
        // A fresh intent carries only the selection back, and RESULT_OK marks it as a real pick.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_SINGLE_PAGE_INDEX, pageIndex);
        // pageUrl is dropped, so only the book id and page index are returned.
        setResult(RESULT_OK, intent);
        finish();
    }
}
