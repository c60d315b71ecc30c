/*
 * Shows the bookmarked pages of one book, read from an EpubReadingManager created for the book id
 * in the fragment arguments, and removes them through the same manager. Each load rebuilds the
 * adapter's contents from scratch, so every removal is followed by a full reload.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quatenex.linemanga.android.epub.EpubReadingManager;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;

public class BookMarkListFragment extends BaseBookMarkListFragment {
    private EpubReadingManager readingManager;

    @Override
    protected final void loadBookmarks() {
        // The first load creates the adapter that onActivityCreated then attaches; later loads
        // clear it and refill it.
        if (this.adapter == null) {
            this.adapter = new BookMarkListAdapter(getActivity());
        } else {
            this.adapter.clear();
        }
        if (this.readingManager == null) {
            this.readingManager = EpubReadingManager.create(getBookId());
        }
        ArrayList<Integer> bookmarks = this.readingManager.getPages(getActivity());
        // A null list returns before the empty text, edit mode and refresh steps below run.
        if (bookmarks == null) {
            return;
        }
        Iterator<Integer> it = bookmarks.iterator();
        while (it.hasNext()) {
            Integer page = it.next();
            if (page != null) {
                // Only the page index is filled in, and null entries are skipped.
                this.adapter.add(new EpubTocInfo(page.intValue(), null, null, 0));
            }
        }
        int i = this.adapter.getCount() != 0 ? 8 : 0;
        this.mEmptyTextView.setVisibility(i);
        // Runs after the refill, so emptying the list also leaves edit mode and hides the header
        // button.
        updateEditMode();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected final void removeBookmark(EpubTocInfo toc) {
        if (this.readingManager != null && toc != null) {
            this.readingManager.removePage(getActivity(), toc.pageIndex);
            // Reloading shows the removal; a null manager or entry does nothing.
            loadBookmarks();
        }
    }

    /**
     * The key matches the one getBookId reads in BaseBookMarkListFragment.
     */
    public static Bundle newArguments(String bookId) {
        Bundle args = new Bundle();
        args.putString("book_id", bookId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
