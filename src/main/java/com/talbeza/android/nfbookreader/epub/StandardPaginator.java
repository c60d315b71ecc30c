package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An implementation of {@link Paginator} for reflowable contents, including preformatted HTML.
 */
final class StandardPaginator extends Paginator {

    /**
     * Chapters are visited outward from the start chapter, alternating forward and backward; see
     * ScatteringListIterator#advance.
     */
    private final ScatteringListIterator<Chapter> chapterIterator;

    /** The layout of the chapter being paginated. */
    private ChapterLayout chapterLayout;

    /** The content the paginated chapters are added to. */
    private PaginatedEPUBContent content;

    /** The first page of the paginated chapters. */
    private EPUBPage firstPage;

    /** The last page of the paginated chapters. */
    private EPUBPage lastPage;

    /** Runs the layout of {@link #chapterLayout} on the rendering looper. */
    private final Handler handler = new Handler(RenderingController.getRenderingLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Reflowable chapters need an asynchronous rendering summary and continue in
            // renderCallback. Preformatted chapters are added here as a single page.
            if (chapterLayout.reflowableText) {
                RenderingParameter param = chapterLayout.renderingParameter;
                PaginationType type =  (!chapterLayout.reflowableText) ? PaginationType.NONE : // preformatted
                                       (paginationType != null) ? paginationType : PaginationType.RIGHT_TO_LEFT; // reflowable

                // The rendering summary arrives in renderCallback, which adds the chapter and
                // continues with the next one.
                renderingController.requestRenderingSummary(param, type, renderCallback, null);
                return;
            }

            // preformatted
            initDirection(true);

            // Must follow initDirection, because the content is built with effectiveDirection.
            ensureContent();
            PaginatedChapter.Builder chapterBuilder = new PaginatedChapter.Builder();
            chapterBuilder.content = content;
            chapterBuilder.renderingController = renderingController;
            chapterBuilder.chapterLayout = chapterLayout;
            chapterBuilder.renderingSummary = null;
            chapterBuilder.startPageIndex = computePageNumber(1);
            // A preformatted chapter is one page with no page rectangle and no rendering summary.
            chapterBuilder.pageRects = new Rect[]{null};
            chapterBuilder.pageSides = computeSides(1);
            chapterBuilder.progressionDirection = effectiveDirection;
            // A window size of zero is passed on as -1 for preformatted chapters only.
            chapterBuilder.windowSize = windowSize == 0 ? -1 : windowSize;
            chapterBuilder.loadingImageBuilder = loadingImageBuilder;
            chapterBuilder.dropShadowSet = dropShadowSet;

            addChapter(chapterBuilder.build());
            publishContent(false);
            // Chains to the next chapter. The loop ends when the iterator is exhausted or
            // pagination is cancelled.
            layoutNextChapter();
        }
    };

    /** Continuation of {@link #layoutNextChapter()}, called asynchronously with the rendering summary. */
    private final ResultCallback<Renderer.RenderingSummary> renderCallback = new ResultCallback<Renderer.RenderingSummary>() {
        @Override
        public final void onResult(Renderer.RenderingSummary summary) {
            // A null summary stops the whole pagination, not just this chapter.
            if (summary == null) {
                cancelRendering();
                return;
            }

            // determine the physical side and the pagination direction, if not yet
            initDirection(summary.finished);

            // determine the direction (T2B or R2L) to compute a page rectangle and create a chapter object below
            ensureContent();

            // compute page rectangle
            Rect[] pageRects = chapterLayout.computePageRects(summary);
            int numPages = pageRects.length;

            PaginatedChapter.Builder chapterBuilder = new PaginatedChapter.Builder();
            chapterBuilder.content = content;
            chapterBuilder.renderingController = renderingController;
            chapterBuilder.chapterLayout = chapterLayout;
            chapterBuilder.renderingSummary = summary;
            // The page count must be known first, because a backward chapter's start index is
            // counted back from the current first page.
            chapterBuilder.startPageIndex = computePageNumber(numPages);
            chapterBuilder.pageRects = pageRects;
            chapterBuilder.pageSides = computeSides(numPages);
            chapterBuilder.progressionDirection = effectiveDirection;
            chapterBuilder.windowSize = windowSize;
            chapterBuilder.loadingImageBuilder = loadingImageBuilder;
            chapterBuilder.dropShadowSet = dropShadowSet;

            addChapter(chapterBuilder.build());
            publishContent(false);
            // Continues the loop; each chapter is laid out only after the previous one has been
            // added.
            layoutNextChapter();
        }
    };

    /** The progress direction for the paginated content */
    private PageProgressionDirection effectiveDirection;

    /** The pagination type for the paginated content */
    private PaginationType paginationType;

    protected StandardPaginator(Starter starter) {
        super(starter);

        int index = 0;
        // The start position picks the first chapter only when maxSheets is not positive.
        // Otherwise, or if the URI is not a chapter, layout starts at chapter 0.
        if (starter.maxSheets <= 0) {
            URI startPosition = Utils.toUri(starter.startPosition);
            if (startPosition != null) {
                // Chapters are matched by document URI, so "ch2.xhtml#p5" must become "ch2.xhtml".
                startPosition = Utils.stripFragment(startPosition);
                int indexOfChapter = Utils.indexOfChapter(startPosition, starter.chapters);
                if (indexOfChapter >= 0) {
                    // content file contains the initial position. start layout from the chapter.
                    index = indexOfChapter;
                }
            }
        }
        this.chapterIterator = new ScatteringListIterator<Chapter>(chapters, index);

        // init if progression direction is already known
        if (progressionDirection != null) {
            // A known direction fixes effectiveDirection, so initDirection will not override it
            // later.
            switch (progressionDirection) {
            case LEFT_TO_RIGHT:
                effectiveDirection = PageProgressionDirection.LEFT_TO_RIGHT;
                paginationType = PaginationType.TOP_TO_BOTTOM;
                break;
            case RIGHT_TO_LEFT:
                effectiveDirection = PageProgressionDirection.RIGHT_TO_LEFT;
                paginationType = PaginationType.RIGHT_TO_LEFT;
                break;
            default:
                // The progression direction is still undetermined.
                break;
            }
        }
    }

    /**
     * Only the first call with effectiveDirection still null decides the direction. Later calls
     * return without changes.
     */
    private void initDirection(boolean leftToRight) {
        if (effectiveDirection != null) {
            return;
        }

        // If the content is in LTR, use T2B paging; otherwise R2L.
        if (leftToRight) {
            // assume L2R for LTR
            effectiveDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            paginationType = PaginationType.TOP_TO_BOTTOM;
        } else {
            // assume R2L for RTL
            effectiveDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            paginationType = PaginationType.RIGHT_TO_LEFT;
        }
    }

    @Override
    protected final void paginate() {
        // With no chapters, no sheet ever becomes readable, so the empty content is published with
        // force.
        if (chapters.isEmpty()) {
            initDirection(true);
            ensureContent();
            publishContent(true);
            return;
        }

        // layout first chapter immediately
        // (so that at least first page can be displayed ASAP)
        cache.ensureSides(parameter, chapters.size());
        layoutNextChapter();
    }

    @Override
    public final boolean isCancelled() {
        // Ending the content also counts as cancellation, so the layout loop stops.
        return super.isCancelled() || (content != null && content.ended);
    }

    private void layoutNextChapter() {
        if (isCancelled()) {
            cancelRendering();
            return;
        }

        // Determine which chapter to layout
        if (!chapterIterator.advance()) {
            // All the chapters have been laid out.
            return;
        }

        final Chapter chapter = chapterIterator.current();

        boolean hasSpreadPartner = hasSpreadPartner();
        this.chapterLayout = new ChapterLayout(parameter, chapter, null, hasSpreadPartner);

        // Layout runs on the rendering looper through the handler, not on the caller's thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * @return true if the current chapter can be paired with the previous or next chapter in a spread.
     */
    private boolean hasSpreadPartner() {
        Chapter chapter = chapterIterator.current();
        SpreadLayoutSpec.PageSide pageSide = chapter.layoutSpec.pageSide;
        // A prepaginated fallback layout counts as having a partner regardless of direction or
        // neighbours.
        if (chapter.layoutSpec.fallbackLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
            // a prepaginated fallback layout is always laid out as part of a spread
            return true;
        }
        if (progressionDirection == com.talbeza.util.epub.PageProgressionDirection.RIGHT_TO_LEFT) {
            // The index bound checks here make peekNext and peekPrevious stay within the list.
            if (pageSide == SpreadLayoutSpec.PageSide.RIGHT && chapterIterator.getIndex() + 1 < chapterIterator.size()) {
                return isPairedWithNext(chapter, SpreadLayoutSpec.PageSide.LEFT);
            } else if (pageSide == SpreadLayoutSpec.PageSide.LEFT && chapterIterator.getIndex() - 1 >= 0) {
                return isPairedWithPrevious(chapter, SpreadLayoutSpec.PageSide.RIGHT);
            } else {
                return false;
            }
        } else if (progressionDirection == com.talbeza.util.epub.PageProgressionDirection.LEFT_TO_RIGHT) {
            if (pageSide == SpreadLayoutSpec.PageSide.LEFT && chapterIterator.getIndex() + 1 < chapterIterator.size()) {
                return isPairedWithNext(chapter, SpreadLayoutSpec.PageSide.RIGHT);
            } else if (pageSide == SpreadLayoutSpec.PageSide.RIGHT && chapterIterator.getIndex() - 1 >= 0) {
                return isPairedWithPrevious(chapter, SpreadLayoutSpec.PageSide.LEFT);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isPairedWithNext(Chapter chapter, SpreadLayoutSpec.PageSide pairedSide) {
        SpreadLayoutSpec.RenditionLayout layout = chapter.layoutSpec.renditionLayout;
        if (chapterIterator.peekNext() instanceof Chapter) {
            Chapter nextChapter = (Chapter) chapterIterator.peekNext();
            SpreadLayoutSpec.RenditionLayout nextLayout = nextChapter.layoutSpec.renditionLayout;
            // A pair needs both chapters to be prepaginated, with the neighbour on the expected
            // side.
            if (layout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED && layout == nextLayout && pairedSide == nextChapter.layoutSpec.pageSide) {
                return true;
            }
        }
        return false;
    }

    private boolean isPairedWithPrevious(Chapter chapter, SpreadLayoutSpec.PageSide pairedSide) {
        SpreadLayoutSpec.RenditionLayout layout = chapter.layoutSpec.renditionLayout;
        if (chapterIterator.peekPrevious() instanceof Chapter) {
            Chapter prevChapter = (Chapter) chapterIterator.peekPrevious();
            SpreadLayoutSpec.RenditionLayout prevLayout = prevChapter.layoutSpec.renditionLayout;
            if (layout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED && layout == prevLayout && pairedSide == prevChapter.layoutSpec.pageSide) {
                return true;
            }
        }
        return false;
    }

    /**
     * Going forward, the chapter starts right after lastPage. Going backward, it ends right before
     * firstPage. For example, firstPage index 0 and 3 pages give start -3, so indices may be
     * negative. The first chapter starts at 0.
     */
    private int computePageNumber(int numChapterPages) {
        if (chapterIterator.forward) {
            if (lastPage != null) {
                return lastPage.pageIndex + 1;
            }
        } else {
            if (firstPage != null) {
                return firstPage.pageIndex - numChapterPages;
            }
        }
        return 0;
    }

    /**
     * Sides alternate page by page. The chosen start side is saved in the cache under this
     * chapter's index, so a later pagination with the same parameter can reuse it.
     */
    private PhysicalPageSide[] computeSides(int numChapterPages) {
        PhysicalPageSide sides[];
        PhysicalPageSide physicalSide = chapterLayout.physicalSide;
        if (physicalSide != null) {
            // side at the start of the current chapter is already known
            sides = fillSides(physicalSide, numChapterPages);

        } else if (chapterIterator.forward) {
            // first page of the current chapter
            if (lastPage != null) {
                // align the side at the beginning of this chapter with the previous page
                physicalSide = toPhysicalSide(lastPage, true);
                sides = fillSides(physicalSide, numChapterPages);
            } else {
                // use the side saved for this chapter, or verso
                LogicalPageSide[] savedSides = cache.pageSides.get(parameter);
                int index = chapterIterator.getIndex();
                LogicalPageSide logicalSide = (savedSides != null && savedSides.length > index) ? savedSides[index] : null;
                logicalSide = (logicalSide != null) ? logicalSide : LogicalPageSide.VERSO;
                physicalSide = PhysicalPageSide.fromLogical(logicalSide, effectiveDirection);
                sides = fillSides(physicalSide, numChapterPages);
            }

        } else {
            if (firstPage != null) {
                // align the side at the end of this chapter with the next page,
                // filling the sides from the last page backward
                physicalSide = toPhysicalSide(firstPage, false);
                sides = new PhysicalPageSide[numChapterPages];
                for (int i = sides.length - 1; i >= 0; i--) {
                    sides[i] = physicalSide;
                    physicalSide = physicalSide.opposite();
                }
            } else {
                // use the side saved for this chapter, or verso
                LogicalPageSide[] savedSides = cache.pageSides.get(parameter);
                int index = chapterIterator.getIndex();
                LogicalPageSide logicalSide = (savedSides != null && savedSides.length > index) ? savedSides[index] : null;
                logicalSide = (logicalSide != null) ? logicalSide : LogicalPageSide.VERSO;
                physicalSide = PhysicalPageSide.fromLogical(logicalSide, effectiveDirection);
                sides = fillSides(physicalSide, numChapterPages);
            }
        }

        assert sides.length == numChapterPages;

        // An empty chapter saves nothing, because there is no first page.
        if (numChapterPages > 0) {
            // save the side of the first page
            LogicalPageSide logicalPageSide = sides[0].toLogical(effectiveDirection);
            cache.setPageSide(parameter, chapterIterator.getIndex(), logicalPageSide);
        }
        return sides;
    }

    /**
     * @param favorVerso
     *            If true, and page is {@link LogicalPageSide#SPREAD}, the result is based on
     *            {@link LogicalPageSide#VERSO}; if false {@link LogicalPageSide#RECTO}.
     *            Otherwise the result is the opposite of the page's side.
     */
    private PhysicalPageSide toPhysicalSide(EPUBPage page, boolean favorVerso) {
        LogicalPageSide logicalSide = page.logicalSide;
        if (logicalSide == LogicalPageSide.SPREAD) {
            logicalSide = favorVerso ? LogicalPageSide.VERSO : LogicalPageSide.RECTO;
        } else {
            logicalSide = logicalSide.opposite();
        }
        return PhysicalPageSide.fromLogical(logicalSide, effectiveDirection);
    }

    private static PhysicalPageSide[] fillSides(PhysicalPageSide physicalSide, int count) {
        PhysicalPageSide[] sides = new PhysicalPageSide[count];
        for (int i = 0; i < sides.length; i++) {
            sides[i] = physicalSide;
            physicalSide = physicalSide.opposite();
        }
        return sides;
    }

    private void addChapter(PaginatedChapter chapter) {
        // The iterator bounds tell updateSheets whether the book's first or last chapter has now
        // been reached.
        boolean first = (!chapterIterator.canAdvanceBackward());
        boolean last = (!chapterIterator.canAdvanceForward());
        if (chapterIterator.forward) {
            content.addChapter(chapter);
            content.updateSheets(first, last, 0);
            lastPage = chapter.getLastPage();
            // Going forward, firstPage is set only once, by the first chapter added. Going
            // backward, the same holds for lastPage.
            if (firstPage == null) {
                firstPage = chapter.getFirstPage();
            }
        } else {
            // A backward chapter is prepended, so the content's cached indices and pending work
            // are refreshed before the sheets are updated.
            content.paginatedChapters.add(0, chapter);
            content.findIndex(Utils.toUri(chapter.href));
            content.updatePrefetchChapters();
            content.processPendingTasks();
            content.updateSheets(first, last, 0);
            firstPage = chapter.getFirstPage();
            if (lastPage == null) {
                lastPage = chapter.getLastPage();
            }
        }
    }

    private void ensureContent() {
        if (content != null) {
            return;
        }

        // Created once, and only after the direction is fixed, since the direction is passed in
        // here.
        content = new PaginatedEPUBContent(
            effectiveDirection, chapters, maxSheets,
            renderingController,
            parameter.omfPageViewType != null);
    }

    private void publishContent(boolean force) {
        // The result is set at most once. Later chapters extend the already published content.
        if (resultBroker.isDone()) {
            return;
        }
        if (!force && content.sheets.getPageCount() == 0) {
            // no readable sheets yet!
            return;
        }
        resultBroker.setResult(new PaginatedEPUBContentProxy(content, publication, looper, RenderingController.getRenderingLooper()));
    }

    private void cancelRendering() {
        resultBroker.cancel(false);
        if (content != null) {
            // Marking both ends reached lets the sheets finish with only the chapters laid out so
            // far.
            content.updateSheets(true, true, 0);
        }
    }

    /**
     * Similar to ListIterator, but starts at a given index and extends forward and backward from it,
     * which fits the access pattern of {@link StandardPaginator}.
     */
    static final class ScatteringListIterator<T> {

        private final List<T> list;

        /** The index after the last element reached going forward, exclusive */
        private int frontIndex;

        /** The index of the last element reached going backward, inclusive */
        private int backIndex;

        /**
         * True if the last successful step went forward. This decides both getIndex and the next
         * step direction.
         */
        boolean forward;

        public ScatteringListIterator(List<T> list, int index) {
            if (list == null) {
                throw new NullPointerException();
            }
            // index may equal size. The first advance then steps backward onto the last element.
            if (index < 0 || list.size() < index) {
                throw new NoSuchElementException();
            }
            this.list = list;
            this.backIndex = this.frontIndex = index;
            this.forward = false;

            // Pretend that we've just gone backward (not forward), so that the first advance()
            // moves forward onto the element at index.
        }

        public final int getIndex() {
            // frontIndex is exclusive and backIndex inclusive, so each refers to the element just
            // reached.
            return forward ? frontIndex - 1 : backIndex;
        }

        public final T current() {
            return list.get(getIndex());
        }

        /** @return true if {@link #stepForward()} returns true */
        public final boolean canAdvanceForward() {
            return frontIndex < list.size();
        }

        /** @return true if {@link #stepBackward()} returns true */
        public final boolean canAdvanceBackward() {
            return backIndex > 0;
        }

        /**
         * Steps alternate between directions, and once one end is exhausted only the other is
         * used. For example, size 5 and index 2 visit 2, 1, 3, 0, 4, then return false.
         */
        public final boolean advance() {
            if (forward) {
                return stepBackward() || stepForward();
            } else {
                return stepForward() || stepBackward();
            }
        }

        private boolean stepForward() {
            if (!canAdvanceForward()) {
                return false;
            }
            frontIndex++;
            forward = true;
            return true;
        }

        private boolean stepBackward() {
            if (!canAdvanceBackward()) {
                return false;
            }
            backIndex--;
            forward = false;
            return true;
        }

        public final Object peekNext() {
            return list.get(getIndex() + 1);
        }

        public final Object peekPrevious() {
            return list.get(getIndex() - 1);
        }

        public final int size() {
            return list.size();
        }
    }
}
