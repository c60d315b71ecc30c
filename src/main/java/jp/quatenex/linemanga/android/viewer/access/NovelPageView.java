/*
 * Page view that tracks whether a book is loaded and overrides the scale limits. The maximum is
 * always MAX_ZOOM, and in reflow mode the minimum follows the current text size. hasContents is
 * refreshed after each of the three ways of loading a book, and page numbers can be made relative
 * to the page number manager's first page.
 */
package jp.quatenex.linemanga.android.viewer.access;

import android.content.Context;
import android.util.AttributeSet;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.BookPageView;
import com.talbeza.android.nfbookreader.epub.BookEPUB;

import java.io.Serializable;

public class NovelPageView extends BookPageView {
    private static final float DEFAULT_FONT_SIZE = 400.0f;
    private static final float MAX_ZOOM = 4.0f;
    private static final float MIN_ZOOM = 1.0f;
    public boolean hasContents;
    private boolean reflow = true;

    public NovelPageView(Context context) {
        this(context, null);
    }

    public NovelPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScalingFrameColor(int color) {
        // The color argument is ignored, and 0 is always passed up.
        super.setScalingFrameColor(0);
    }

    @Override
    public final void openBook(Book book, String url) {
        super.openBook(book, url);
        // True only when a non-null book was passed; setContents and setContentsWithPage apply the
        // same rule.
        this.hasContents = book != null;
    }

    @Override
    public void setContents(Book book) {
        super.setContents(book);
        this.hasContents = book != null;
    }

    @Override
    public final void setContentsWithPage(Book book, Serializable page) {
        super.setContentsWithPage(book, page);
        this.hasContents = book != null;
    }

    /**
     * True only when a page number manager exists and reports isComplete(). getCurrentFixedPageNo
     * relies on this before it reads getFirstPageNo().
     */
    public final boolean applyAdvertisementToComic() {
        return getPageNoManager() != null && getPageNoManager().isComplete();
    }

    /**
     * For example, current page 7 with first page 2 gives 5.
     */
    public int getCurrentFixedPageNo() {
        if (!applyAdvertisementToComic()) {
            return getCurrentPageNo();
        }
        // The offset from getFirstPageNo() is subtracted only when the manager's isComplete() is true.
        return getCurrentPageNo() - getPageNoManager().getFirstPageNo();
    }

    private float getFontSize() {
        // Falls back to DEFAULT_FONT_SIZE when no book, or a non-EPUB book, is loaded.
        return getBook() instanceof BookEPUB ? ((BookEPUB) getBook()).getTextSize() : DEFAULT_FONT_SIZE;
    }

    public final void applyAdvertisementToNovel() {
        // Both overrides below ignore their argument, so these calls just reapply the fixed
        // maximum and the font-based minimum. Outside reflow mode nothing changes.
        if (this.reflow) {
            setMaxClampedScale(0.0f);
            setMinDynamicScale(0.0f);
        }
    }

    public void setIsReflow(boolean flag) {
        // Only stores the flag; the scales are recomputed on the next setMinDynamicScale or
        // applyAdvertisementToNovel call.
        this.reflow = flag;
    }

    @Override
    public void setMaxClampedScale(float scale) {
        // The argument is ignored, and the maximum is always MAX_ZOOM.
        super.setMaxClampedScale(MAX_ZOOM);
    }

    // In reflow mode the minimum scale keeps the font at no less than 200, never above 1
    @Override
    public void setMinDynamicScale(float minScale) {
        float scale;
        if (this.reflow) {
            // For example, a 400 text size gives 0.5, while 150 gives about 1.33, which the cap
            // below brings down to 1.
            scale = 200.0f / getFontSize();
        } else {
            scale = MIN_ZOOM;
        }
        super.setMinDynamicScale(scale > MIN_ZOOM ? MIN_ZOOM : scale);
    }
}
