/*
 * Grows an ordered list of sheets page by page from either end, pairing verso and recto pages into
 * two-page sheets and turning spread pages into one-page sheets through the factory. A lone recto
 * at the head or lone verso at the tail is held until its partner arrives or that end is flushed
 * into a sheet with one side missing. A new page must match or be one past the current head or
 * tail number, and a finalized end refuses further sheets.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.Size2D;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class SheetList<P extends Page> implements PageNoManager, Iterable<Sheet> {
    private final SheetFactory<? super P> factory;

    public interface NewSheetListener<P extends Page> extends EventListener {
        void onSheetAdded(Sheet newSheet);
    }

    public NewSheetListener<P> sheetListener = null;
    /**
     * Ordered head to tail; getSheetsForOffset stops scanning on positionX, so positions are
     * expected to grow along this order.
     */
    public final LinkedList<Sheet> sheets = new LinkedList<Sheet>();
    /**
     * A recto waiting at the head for its verso; null when nothing is pending.
     */
    private P headPage = null;
    /**
     * A verso waiting at the tail for its recto; null when nothing is pending.
     */
    private P tailPage = null;
    public boolean headFinalized = false;
    public boolean tailFinalized = false;
    /**
     * When false, getTrailingCount and getSuffixCount return 0 rather than the last sheet's far
     * edge.
     */
    public boolean scrollable = false;

    public SheetList(SheetFactory<? super P> factory) {
        this.factory = factory;
    }

    @Override
    public final int getFirstPageNo() {
        return sheets.isEmpty() ? Integer.MIN_VALUE : sheets.getFirst().getFirstPage();
    }

    /**
     * Head bound used by addPage: the pending recto first, then the first sheet, then a pending
     * tail verso, so one pending page bounds both ends while no sheet exists; MIN_VALUE means
     * empty.
     */
    private int getHeadPageNo() {
        if (headPage != null)
            return headPage.getPageCount();
        if (!sheets.isEmpty())
            return sheets.getFirst().getFirstPage();
        if (tailPage != null)
            return tailPage.getPageCount();
        return Integer.MIN_VALUE;
    }

    @Override
    public final int getLastPageNo() {
        return sheets.isEmpty() ? Integer.MIN_VALUE : sheets.getLast().getLastPage();
    }

    private int maxScrollY;
    @Override
    public final int getLeadingCount() {
        if (sheets.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        return 0;
    }

    @Override
    public final int getTrailingCount() {
        if (sheets.isEmpty()) return Integer.MIN_VALUE;
        maxScrollY = 0;
        if (scrollable) {
            final Sheet lastSheet = sheets.getLast();
            // Bottom edge of the last sheet, e.g. positionY 4000 plus height 1200 gives 5200.
            maxScrollY = lastSheet.positionY + lastSheet.getSize().height;
            new StringBuilder("getMaxScrollOffset() = ").append(maxScrollY);
            Log.error();
        }
        return maxScrollY;
    }

    private int maxScrollX;
    @Override
    public final int getPrefixCount() {
        if (sheets.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        return 0;
    }

    @Override
    public final int getSuffixCount() {
        if (sheets.isEmpty()) return Integer.MIN_VALUE;
        maxScrollX = 0;
        if (scrollable) {
            final Sheet lastSheet = sheets.getLast();
            maxScrollX = lastSheet.positionX + lastSheet.getSize().width;
            new StringBuilder("getMaxScrollOffset() = ").append(maxScrollX);
            Log.error();
        }
        return maxScrollX;
    }

    private int getTailPageNo() {
        if (tailPage != null)
            return tailPage.getPageCount();
        if (!sheets.isEmpty())
            return sheets.getLast().getLastPage();
        if (headPage != null)
            return headPage.getPageCount();
        return Integer.MIN_VALUE;
    }

    @Override
    public final int getPageCount() {
        // Inclusive span of pages held in sheets, e.g. 3 to 10 gives 8; pending pages are left
        // out.
        return sheets.isEmpty() ? 0 : getLastPageNo() - getFirstPageNo() + 1;
    }

    public final int getPageCount2() {
        int pageCount = getPageCount();
        // head sheet and tail sheet each have at most one page.
        if (headPage != null) ++pageCount;
        if (tailPage != null) ++pageCount;
        return pageCount;
    }

    /**
     * Clamps the offset to the last sheet's positionX, then keeps each sheet whose midpoint lies
     * within half the search width plus half its own width and gap of the visible right edge. An
     * empty list throws from getLast, and no match returns null.
     */
    public final Sheet[] getSheetsForOffset(int scrollOffset, Size2D currentSheetContentSize) {
        int paddingScrollOffset = Math.min(sheets.getLast().positionX, scrollOffset);
        Sheet sheet = sheets.getFirst();
        Size2D size = sheet.getSize();
        // width of the range searched for sheets
        int sheetW = Math.max(currentSheetContentSize.width, size.width) * 2;
        int fromScrollOffset = paddingScrollOffset - currentSheetContentSize.width / 2;
        if (fromScrollOffset < 0) {
            fromScrollOffset = 0;
        }

        final int scrollOffsetRightEdge = currentSheetContentSize.width + fromScrollOffset;
        int toScrollOffset = fromScrollOffset + sheetW;
        int pageGap = getHorizontalGap();
        ArrayList<Sheet> sheetsForOffset = new ArrayList<Sheet>();
        for (Sheet sheet2 : sheets) {
            // E.g. content width 1000, first sheet 800, offset 3000: sheetW 2000, right edge 3500,
            // window end 4500; a sheet at 3200 of width 800 with gap 20 has x 410 and midpoint
            // 3610, 110 away, under 1410, so it is kept.
            int x = (sheet2.getSize().width + pageGap) / 2;
            if (Math.abs(scrollOffsetRightEdge - (sheet2.positionX + x)) < sheetW / 2 + x) {
                sheetsForOffset.add(sheet2);
            }
            // Stops at the first sheet starting past the window end, after that sheet has itself
            // been tested.
            if (toScrollOffset < sheet2.positionX) {
                break;
            }
        }
        if (sheetsForOffset.isEmpty()) {
            "getSheetsForScrollOffset() invalid  scrollOffset ".concat(String.valueOf(fromScrollOffset));
            Log.verbose();
            return null;
        }
        int pageNo1 = sheetsForOffset.get(0).getFirstPage();
        int pageNo2 = sheetsForOffset.get(sheetsForOffset.size()-1).getLastPage();
        new StringBuilder("getSheetsForScrollOffset() page ").append(pageNo1).append("-").append(pageNo2);
        Log.error();
        return sheetsForOffset.toArray(new Sheet[0]);
    }

    /**
     * Returns the first sheet whose cell, its size extended by the gaps, contains the point, or
     * null. Coordinates beyond the last sheet's position are clamped to it; Rect.contains excludes
     * the right and bottom edges. An empty list throws.
     */
    public final Sheet getSheetAt(int pointX, int pointY) {
        int maxX = sheets.getLast().positionX;
        int maxY = sheets.getLast().positionY;

        if (pointX > maxX) {
            pointX = maxX;
        }

        if (pointY > maxY) {
            pointY = maxY;
        }

        int pageGapH = getVerticalGap();
        int pageGapW = getHorizontalGap();
        Sheet targetSheet = null;
        for (Sheet sheet : sheets) {
            Rect rect = new Rect(sheet.positionX, sheet.positionY, sheet.positionX + sheet.getSize().width + pageGapW, sheet.positionY + sheet.getSize().height + pageGapH);
            if (rect.contains(pointX, pointY)) {
                targetSheet = sheet;
                break;
            }
        }
        return targetSheet;
    }

    /**
     * Checks run against head and tail numbers read before any change: empty list first, then
     * below head, above tail, and a pending head or tail with the same number; anything else is a
     * duplicate.
     */
    public final void addPage(P page, LogicalPageSide side) {
        if (page == null) throw new NullPointerException();
        if (side == null) throw new NullPointerException();

        int pageNo = page.getPageCount();
        int headPageNo = getHeadPageNo();
        int tailPageNo = getTailPageNo();

        // Nothing held yet: a recto waits as head, a verso as tail, and a spread becomes a sheet
        // at once.
        if (headPageNo == Integer.MIN_VALUE) {
            assert tailPageNo == Integer.MIN_VALUE;
            switch (side) {
                case RECTO:
                    headPage = page;
                    return;
                case VERSO:
                    tailPage = page;
                    return;
                case SPREAD:
                    prependSheet(factory.createOnePageSheet(page));
                    return;
                default:
                    break;
            }
        }

        // Only one step below is allowed; head 5 accepts 4 but rejects 3.
        if (pageNo < headPageNo) {
            if (pageNo < headPageNo - 1) throw new IllegalArgumentException("too small page number");
            prependPage(page, side);
            return;
        }
        if (pageNo > tailPageNo) {
            if (pageNo > tailPageNo + 1) throw new IllegalArgumentException("too large page number");
            appendPage(page, side);
            return;
        }

        // A verso numbered like the pending head recto pairs with it instead of counting as a
        // duplicate.
        if (pageNo == headPageNo && headPage != null) {
            assert pageNo == headPage.getPageCount();
            if (side == LogicalPageSide.VERSO) {
                prependPage(page, side);
                return;
            }
        }
        if (pageNo == tailPageNo && tailPage != null) {
            assert pageNo == tailPage.getPageCount();
            if (side == LogicalPageSide.RECTO) {
                appendPage(page, side);
                return;
            }
        }

        throw new IllegalArgumentException("a page already exists that has the same page number");
    }

    /**
     * A recto flushes any pending head and then waits itself; a verso closes a sheet with the
     * pending recto, or with null if none; a spread flushes and stands alone.
     */
    private void prependPage(P page, LogicalPageSide side) {
        switch (side) {
            case RECTO:
                flushHead();
                headPage = page;
                return;
            case VERSO:
                prependSheet(buildSheet(page, headPage));
                headPage = null;
                return;
            case SPREAD:
                flushHead();
                prependSheet(factory.createOnePageSheet(page));
                return;
            default:
                break;
        }
    }

    /**
     * The null verso is left for the factory to handle when building the two-page sheet.
     */
    private void flushHead() {
        if (headPage == null) return;
        prependSheet(buildSheet(null, headPage));
        headPage = null;
    }

    /**
     * Checked here so every route into the head, flushes included, respects finalizeHead.
     */
    private void prependSheet(Sheet sheet) {
        if (headFinalized) throw new IllegalStateException("finalizeHead has been called");
        sheets.addFirst(sheet);
        if (sheetListener != null) sheetListener.onSheetAdded(sheet);
    }

    private void appendPage(P page, LogicalPageSide side) {
        switch (side) {
            case RECTO:
                appendSheet(buildSheet(tailPage, page));
                tailPage = null;
                return;
            case VERSO:
                flushTail();
                tailPage = page;
                return;
            case SPREAD:
                flushTail();
                appendSheet(factory.createOnePageSheet(page));
                return;
            default:
                break;
        }
    }

    private void flushTail() {
        if (tailPage == null) return;
        appendSheet(buildSheet(tailPage, null));
        tailPage = null;
    }

    private void appendSheet(Sheet sheet) {
        if (tailFinalized) throw new IllegalStateException("finalizeTail has been called");
        sheets.addLast(sheet);
        if (sheetListener != null) sheetListener.onSheetAdded(sheet);
    }

    private Sheet buildSheet(P verso, P recto) {
        return factory.createTwoPageSheet(verso, recto);
    }

    /**
     * Flushes first so a pending recto still becomes a sheet; afterwards hasFirstPage is true and
     * head additions throw.
     */
    public final void finalizeHead() {
        flushHead();
        headFinalized = true;
    }

    public final void finalizeTail() {
        flushTail();
        tailFinalized = true;
    }

    @Override
    public final boolean hasFirstPage() {
        return headFinalized;
    }

    @Override
    public final boolean hasLastPage() {
        return tailFinalized;
    }

    @Override
    public Iterator<Sheet> iterator() {
        return sheets.iterator();
    }

    /**
     * Read from the first two sheets only: 0 with fewer than two or when they share a row, else
     * the space below the first, e.g. y 0 and height 1200 with the next at 1230 give 30.
     */
    public final int getVerticalGap() {
        if (sheets.size() > 1) {
            final Sheet sheet1 = sheets.get(0);
            final Sheet sheet2 = sheets.get(1);
            if (sheet1.positionY == sheet2.positionY) {
                return 0;
            }
            return sheet2.positionY - (sheet1.positionY + sheet1.getSize().height);
        }
        return 0;
    }

    /**
     * Same rule on the x axis; 0 when the first two share positionX.
     */
    private int getHorizontalGap() {
        if (sheets.size() > 1) {
            final Sheet sheet1 = sheets.get(0);
            final Sheet sheet2 = sheets.get(1);
            if (sheet1.positionX == sheet2.positionX) {
                return 0;
            }
            return sheet2.positionX - (sheet1.positionX + sheet1.getSize().width);
        }
        return 0;
    }

    @Override
    public final boolean isComplete() {
        return headFinalized && tailFinalized;
    }

}
