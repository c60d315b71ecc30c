package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.SearchManager;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.ComicContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetFactory;
import com.talbeza.android.nfbookreader.rendering.SheetList;
import com.talbeza.android.nfbookreader.scalescroll.ComicManager;
import com.talbeza.util.epub.cfi.CFIParser;
import com.talbeza.util.epub.cfi.CFISyntaxException;
import com.talbeza.util.epub.cfi.Step;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Book content whose chapters are paginated one by one and appended to a sheet list; page-number
 * requests that cannot be answered yet are queued and retried as chapters arrive or the list
 * completes.
 */
final class PaginatedEPUBContent extends PaginatedContent implements EPUBSearchManager.ChapterManager, PaginatedChapter.Callback {
    boolean ended;

    /* shared resources */
    private final RenderingController renderingController;

    /* document structure */
    private PaginatedChapter currentChapter;
    private final List<Chapter> chapters;
    final List<PaginatedChapter> paginatedChapters;
    final SheetList<EPUBPage> sheets;
    private final int pageLimit;

    /* pending tasks */
    final List<TaskBroker<Serializable, Integer>> pendingTasks = new ArrayList<>();

    /* scroll mode */
    PageView.ScrollDirection scrollDirection = null;

    /* search */
    final EPUBSearchManager searchManager;

    private ComicManager comicManager;

    final PageProgressionDirection progressionDirection;

    /**
     * Construct an instance representing a book whose chapters are paginated incrementally.
     * @param dir directionality of the content
     * @param chapters chapters
     * @param limitPages if value > 0, both ends of the sheet list are finalized once the page
     * count reaches the limit; otherwise there is no limit.
     * @param renderingController rendering controller
     * @param forTwoPageSpread passed to the sheet factory
     * @param nullInit if {@code true}, an empty chapter list does not finalize the sheets.
     */
    public PaginatedEPUBContent(PageProgressionDirection dir, List<Chapter> chapters, int limitPages,
                         RenderingController renderingController, boolean forTwoPageSpread,
                         boolean nullInit) {
        // A non-positive limit becomes Integer.MAX_VALUE, so the check in addPages never trips.
        if (limitPages <= 0) limitPages = Integer.MAX_VALUE;
        progressionDirection = dir;
        final boolean twoPageLayout;
        // Right-to-left turns two-page layout off, left-to-right and top-to-bottom turn it on, and
        // any other direction fails.
        switch (progressionDirection) {
            case RIGHT_TO_LEFT:
                twoPageLayout = false;
                break;
            case LEFT_TO_RIGHT:
            case TOP_TO_BOTTOM:
                twoPageLayout = true;
                break;
            default:
                throw new AssertionError();
        }
        SheetFactory.StandardSheetFactory factory =
                new SheetFactory.StandardSheetFactory(twoPageLayout, forTwoPageSpread);
        sheets = new SheetList<>(new EPUBSheetFactory(factory));
        this.chapters = chapters;
        paginatedChapters = new ArrayList<>(chapters.size());
        pageLimit = limitPages;
        this.renderingController = renderingController;
        searchManager = new EPUBSearchManager(this);

        comicManager = ComicManager.getInstance();
        sheets.sheetListener = new SheetList.NewSheetListener<EPUBPage>() {
            @Override
            public void onSheetAdded(Sheet sheet) {
                if (listener != null) listener.onSheetLoaded(PaginatedEPUBContent.this, sheet);
            }
        };
        // Only an empty chapter list without nullInit finalizes both ends at once; otherwise the
        // sheets stay open until chapters are added.
        if (!chapters.isEmpty() || nullInit) return;
        updateSheets(true, true, 0);
    }

    public PaginatedEPUBContent(PageProgressionDirection dir, List<Chapter> chapters, int limitPages,
                         RenderingController renderingController, boolean forTwoPageSpread) {
        this(dir, chapters, limitPages, renderingController, forTwoPageSpread, false);
    }

    /**
     * Obtain a sheet for given page No. Returns {@code null} if there's no such sheet in loaded
     * quantity.
     * @param pageNo page No. to obtain a sheet.
     * @return sheet containing the request page, or {@code null} if not there.
     */
    @Override
    public Sheet getSheet(int pageNo) {
        // Integer.MIN_VALUE is the "no page" value that failed tasks deliver, so it never maps to
        // a sheet.
        if (pageNo == Integer.MIN_VALUE) return null;

        // Search from whichever end of the sheet list is closer to the page No.
        ListIterator<Sheet> iterator;
        // Scans from whichever end is nearer to the midpoint of the first and last page numbers;
        // with pages 0 to 100, page 50 is searched from the head and page 51 from the tail.
        if (pageNo <= (sheets.getFirstPageNo() + sheets.getLastPageNo()) / 2) {
            iterator = sheets.sheets.listIterator();
            while (iterator.hasNext()) {
                Sheet sheet = iterator.next();
                if (pageNo > sheet.getLastPage()) continue;
                // A page that falls between two sheets yields null rather than a neighbouring
                // sheet.
                return pageNo < sheet.getFirstPage()? null : sheet;
            }
        } else {
            iterator = sheets.sheets.listIterator(sheets.sheets.size());
            while (iterator.hasPrevious()) {
                Sheet sheet = iterator.previous();
                if (pageNo < sheet.getFirstPage()) continue;
                return pageNo > sheet.getLastPage()? null : sheet;
            }
        }
        return null;
    }

    @Override
    public Sheet[] getScrollSheets(ComicContentOperatorProxy.ScrollParam param) {
        if (param.isVertical()) {
            final int origin = param.origin;
            final Size2D pageSize = param.pageSize;
            // Clamps the origin to the last sheet's top so scrolling past the end still finds
            // sheets. With page height 1000 and first sheet 800, the range is 2000; origin 3000
            // gives scrollOffset 2500, anchor 3500 and end 4500.
            final int offset = Math.min(sheets.sheets.getLast().positionY, origin);
            final Sheet first = sheets.sheets.getFirst();
            final int range = Math.max(pageSize.height, first.getSize().height) * 2;
            int scrollOffset = offset - pageSize.height / 2;
            if (scrollOffset < 0) scrollOffset = 0;
            final int anchor = pageSize.height + scrollOffset;
            final int end = scrollOffset + range;
            final int gap = sheets.getVerticalGap();
            final List<Sheet> list = new ArrayList<>();
            // Collect the sheets whose vertical extent lies near the anchor position
            for (Sheet sheet : sheets.sheets) {
                final int halfHeight = (sheet.getSize().height + gap) / 2;
                // Keeps a sheet when the distance from its centre (half the gap included) to the
                // anchor is less than half the range plus half its height, meaning the two extents
                // overlap.
                if (Math.abs(anchor - (sheet.positionY + halfHeight)) < range / 2 + halfHeight) {
                    list.add(sheet);
                }
                // Stops at the first sheet that starts beyond the window, which relies on
                // positionY rising along the list as arrangeSheets assigns it.
                if (end < sheet.positionY) break;
            }
            if (list.isEmpty()) {
                "getSheetsForScrollOffset() invalid  scrollOffset ".concat(String.valueOf(scrollOffset));
                Log.warn();
                return null;
            }
            final int firstPage = list.get(0).getFirstPage();
            final int lastPage = list.get(list.size() - 1).getLastPage();
            new StringBuilder("getSheetsForScrollOffset() page ").append(firstPage).append("-").append(lastPage);
            Log.debug();
            return list.toArray(new Sheet[0]);
        }
        return sheets.getSheetsForOffset(param.offset, param.pageSize);
    }

    @Override
    public Sheet getScrollSheet(ComicContentOperatorProxy.ScrollParam param) {
        Log.debug();
        if (param.isVertical()) {
            return sheets.getSheetAt(0, param.origin);
        }
        return sheets.getSheetAt(param.offset, 0);
    }

    /**
     * Not supported for this content.
     */
    @Override
    public int findIndex(Serializable index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for this content.
     */
    @Override
    public List<Index> getIndices() {
        throw new UnsupportedOperationException();
    }

    /**
     * Tasks that are handled are removed; those that return false stay for the next call.
     */
    void processPendingTasks() {
        if (pendingTasks.isEmpty()) return;
        final Iterator<TaskBroker<Serializable, Integer>> iterator = pendingTasks.iterator();
        while (iterator.hasNext()) {
            if (handleTask(iterator.next())) iterator.remove();
        }
    }

    /**
     * Plumbing for APIs to {@link PaginatedEPUBContent} concerning page No. navigation
     * @param broker request/result broker
     * @return {@code true} if handling was done resulting a certain value delivered in the
     * broker; {@code false} to tell the caller that there's no way to handle it for now, and
     * to <b>defer it to later handle when {@link #processPendingTasks} is invoked.</b>
     */
    public boolean handleTask(TaskBroker<Serializable, Integer> broker) {
        // Values that are neither URI nor Integer fail at once with Integer.MIN_VALUE.
        final Serializable value = broker.value;
        if (value instanceof URI) {
            return handleUriTask(broker);
        } else if (value instanceof Integer) {
            return handlePageNoTask(broker);
        }
        broker.setResult(Integer.MIN_VALUE);
        return true;
    }

    private boolean handleUriTask(TaskBroker<Serializable, Integer> broker) {
        URI uri = Utils.toUri(broker.value);
        URI baseUri = Utils.stripFragment(uri);
        // The raw fragment keeps its percent-encoding for the chapter, while the decoded one is
        // tested as a CFI.
        String fragment = uri.getRawFragment();
        String cfi = uri.getFragment();

        if (cfi != null && cfi.startsWith("epubcfi")) {
            // assume that it's a valid literal of EPUB-CFI if it looks like
            Chapter chapter = findChapterByCfi(cfi);
            // A CFI naming no known chapter leaves the URI without its fragment as the base.
            if (chapter != null) baseUri = chapter.uri;
        }
        // A URI outside the book fails at once instead of being deferred.
        if (Utils.indexOfChapter(baseUri, chapters) < 0) {
            broker.setResult(Integer.MIN_VALUE);
            return true;
        }

        int index = Utils.indexOfPaginatedChapter(baseUri, paginatedChapters);
        // Deferral ends when the sheet list completes; a chapter still unpaginated then, for
        // example one cut off by the page limit, gives Integer.MIN_VALUE.
        if (index < 0) {
            // Chapter not paginated yet: defer unless loading has completed
            if (!sheets.isComplete()) return false;

            broker.setResult(Integer.MIN_VALUE);
            return true;
        }

        PaginatedChapter chapter = paginatedChapters.get(index);
        chapter.requestPage(fragment, cfi, new PageNoForwarder(broker));
        return true;
    }

    private boolean handlePageNoTask(TaskBroker<Serializable, Integer> broker) {
        // Waits for the complete list so the chapter index refers to the final set of paginated
        // chapters.
        if (!sheets.isComplete()) return false;

        int chapterIndex = (Integer) broker.value;
        if (chapterIndex < 0 || chapterIndex >= paginatedChapters.size()) {
            broker.setResult(Integer.MIN_VALUE);
            return true;
        }
        PaginatedChapter chapter = paginatedChapters.get(chapterIndex);
        chapter.requestPage(null, null, new PageNoForwarder(broker));
        return true;
    }

    /**
     * Find a chapter for the CFI specification.
     * @param cfiPart a CFI literal.
     * @return Chapter object or {@code null} if there's no such one
     */
    private Chapter findChapterByCfi(String cfiPart) {
        try {
            final List<Step> steps = CFIParser.parse(cfiPart).steps;

            // The second step denotes the item position
            if (steps.size() <= 1) return null;
            final int index = steps.get(1).index;

            // Find the chapter whose index matches the one provided by the CFI
            for (Chapter chapter : chapters) {
                // Compared with the spine index rather than the list position; the first match
                // wins.
                if (chapter.index == index) return chapter;
            }
        } catch (CFISyntaxException e) {
            // Not a valid CFI after all; give up
        }
        return null;
    }

    @Override
    public PageNoManager getPageNoManager() {
        return sheets;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return progressionDirection;
    }

    /**
     * Get a chapter object for the page No. pageIndex
     * @param pageIndex page No.
     * @return chapter object for the page No specified. {@code null} if not found.
     */
    @Override
    public PaginatedChapter getChapterAt(int pageIndex) {
        for (PaginatedChapter chapter : paginatedChapters) {
            final EPUBPage first = chapter.getFirstPage(), last = chapter.getLastPage();
            // Chapters without a first or last page are skipped.
            if (first == null || last == null) continue;
            if (first.pageIndex > pageIndex || last.pageIndex < pageIndex) continue;
            return chapter;
        }
        return null;
    }

    @Override
    public PaginatedChapter getAdjacentChapter(PaginatedChapter chapter,
                                               LogicalDirection direction, boolean recycle) {
        int index = paginatedChapters.indexOf(chapter);
        if (index < 0) return null;

        // Any other direction returns the same chapter.
        switch (direction) {
            case FORWARD:
                ++index;
                break;
            case BACKWARD:
                --index;
                break;
            default:
                break;
        }
        // With recycle, stepping back from the first chapter gives the last one and stepping past
        // the last gives the first.
        if (index < 0) {
            if (!recycle) return null;
            index = paginatedChapters.size() - 1;
        } else if (index >= paginatedChapters.size()) {
            if (!recycle) return null;
            index = 0;
        }
        return paginatedChapters.get(index);
    }

    /**
     * The chapter is listed before its pages are added and tasks are retried last, so deferred URI
     * requests can now find it.
     */
    public void addChapter(PaginatedChapter chapter) {
        paginatedChapters.add(chapter);
        addPages(chapter.pageIterator());
        updatePrefetchChapters();
        processPendingTasks();
    }

    /**
     * Add pages to the sheet list. Once the page count reaches the limit, both ends of the
     * sheet list are finalized and the remaining pages are not added.
     * @param it page iterator supplying pages
     */
    void addPages(Iterator<EPUBPage> it) {
        while (it.hasNext()) {
            // Checked before taking a page, so at most pageLimit pages are added; with limit 10
            // the eleventh page triggers finalization. If the pages run out exactly at the limit,
            // nothing is finalized here.
            if (sheets.getPageCount() >= pageLimit) {
                updateSheets(true, true, 0);
                return;
            }
            final EPUBPage page = it.next();
            sheets.addPage(page, page.logicalSide);
        }
    }

    public void updateSheets(boolean finalizeHead, boolean finalizeTail, int minSheetSize) {
        // Taken from the requested flags before masking, so sheets are rearranged whenever both
        // ends are asked for, even if both were already finalized.
        final boolean finalizeBoth = finalizeHead && finalizeTail;

        // Masked so each end is finalized only once; from here on the flags mean "finalized by
        // this call".
        finalizeHead &= !sheets.headFinalized;
        if (finalizeHead) sheets.finalizeHead();

        finalizeTail &= !sheets.tailFinalized;
        if (finalizeTail) sheets.finalizeTail();

        if (finalizeBoth) arrangeSheets(minSheetSize);

        // Nothing newly finalized means no processing of pending tasks and no listener
        // notification.
        if (!(finalizeHead || finalizeTail)) return;

        if (sheets.isComplete()) processPendingTasks();

        if (listener == null) return;

        listener.onContentLoaded(this);
        // Every current sheet is reported unloaded only when this call finalized the head.
        if (finalizeHead) for (final Sheet sheet : sheets) listener.onSheetUnloaded(this, sheet);
    }

    @Override
    public int getStartOffset() {
        // Integer.MIN_VALUE until the head has been finalized.
        return sheets.headFinalized? sheets.getFirstPageNo() : Integer.MIN_VALUE;
    }

    @Override
    public void notifyChapterChanged(PaginatedChapter chapter) {
        if (listener == null) return;
        // Expects the chapter to have a first and a last page.
        final int first = chapter.getFirstPage().pageIndex;
        final int last = chapter.getLastPage().pageIndex;
        for (Sheet sheet : sheets) {
            // Unloads only the sheets that overlap the chapter's page range.
            if (sheet.getFirstPage() > last || sheet.getLastPage() < first) continue;
            listener.onSheetUnloaded(this, sheet);
        }
    }

    @Override
    public void notifyCustomView(CustomViewListener.CustomViewContainer container) {
        if (listener == null) return;
        listener.onCustomViewAdded(container);
    }

    @Override
    public void notifyContentChanged() {
        if (listener == null) return;
        listener.onUpdate();
    }

    @Override
    public void setCurrentChapter(PaginatedChapter chapter) {
        currentChapter = chapter;
        updatePrefetchChapters();
    }

    void updatePrefetchChapters() {
        final int index = paginatedChapters.indexOf(currentChapter);
        if (index < 0) return;
        // Hint order is current, next, previous, then the one after next; out-of-range indices go
        // to addIfInRange.
        final List<PaginatedChapter> list = new ArrayList<>(4);
        Utils.addIfInBounds(paginatedChapters, index, list);
        Utils.addIfInBounds(paginatedChapters, index + 1, list);
        Utils.addIfInBounds(paginatedChapters, index - 1, list);
        Utils.addIfInBounds(paginatedChapters, index + 2, list);
        renderingController.setHintedParameters(list);
    }

    @Override
    public void clearChapters() {
        for (PaginatedChapter chapter : paginatedChapters) {
            // Only the page sources are dropped; the chapters stay in the list.
            chapter.pageSource = null;
        }
    }

    @Override
    public void notifyMessage(String message) {
        if (listener != null) listener.onMessage(message);
    }

    @Override
    public void onDispose() {
        ended = true;
    }

    private void arrangeSheets(int minSheetSize) {
        // No positions are assigned until a scroll direction is set.
        if (scrollDirection == null) return;

        final boolean bVerticalScroll;
        switch (scrollDirection) {
            case HORIZONTAL:
                bVerticalScroll = false;
                break;
            // Any direction other than HORIZONTAL lays the sheets out vertically.
            default:
            case VERTICAL:
                bVerticalScroll = true;
                break;
        }

        int scrollOffset = 0;

        for (Sheet sheet : sheets) {
            Size2D size = sheet.getSize();
            if (bVerticalScroll) {
                sheet.positionY = scrollOffset;
                // minSheetSize acts as the spacing between sheets; heights 800 and 900 with
                // spacing 20 put the sheets at 0, 820 and 1740.
                scrollOffset += size.height + minSheetSize;
            } else {
                sheet.positionX = scrollOffset;
                scrollOffset += size.width + minSheetSize;
            }
        }
    }

    @Override
    public SearchManager getSearchManager() { return searchManager; }

    /**
     * Turns the page a chapter resolves into the broker's result.
     */
    static final class PageNoForwarder implements ResultCallback {
        private final TaskBroker<?, Integer> broker;

        PageNoForwarder(TaskBroker<?, Integer> broker) {
            this.broker = broker;
        }

        @Override
        public void onResult(Object result) {
            final EPUBPage page = (EPUBPage) result;
            // A missing page is reported as Integer.MIN_VALUE.
            broker.setResult(page == null? Integer.MIN_VALUE : page.pageIndex);
        }
    }
}
