/*
 * Resolves the page progression direction, builds one ChapterLayout per chapter, and lays every
 * chapter out as a single page, inserting advertisement pages when an advertisement manager is
 * present. paginate runs the steps in a fixed order: the direction first, then the chapter
 * layouts, which read that direction for pairing and centering, then buildContent. The resulting
 * PaginatedEPUBContent is wrapped in a proxy and handed to resultBroker. buildContent keeps a
 * running page index and passes it to addAdvertisementPage, so chapter and advertisement pages
 * receive consecutive start indices.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.util.epub.OPFPackageDocumentJSON;
import com.talbeza.util.epub.Rectangle;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class JSONAdvancedPaginator extends Paginator {
    /**
     * Set by paginate before any other step reads it. It is TOP_TO_BOTTOM for the landscape single
     * view or vertical scrolling, whatever direction the publication declares.
     */
    private PageProgressionDirection effectiveDirection;
    /**
     * Index-aligned with chapters. Entries may be replaced in place by centered layouts in
     * adjustCenteredLayouts.
     */
    private ChapterLayout[] chapterLayouts;

    protected JSONAdvancedPaginator(Starter starter) {
        super(starter);
    }

    /**
     * The effective direction is resolved first because createChapterLayouts and
     * getLogicalPageSide both read effectiveDirection.
     */
    @Override
    protected final void paginate() {
        // The landscape single view and vertical scrolling override the publication's direction.
        // For example, SCROLL with VERTICAL gives TOP_TO_BOTTOM even for a right-to-left book.
        if (parameter.omfPageViewType == BookEPUB.OMFPageViewType.LANDSCAPE_SINGLE ||
                (parameter.animationType == PageView.AnimationType.SCROLL && parameter.scrollDirection == PageView.ScrollDirection.VERTICAL)) {
            effectiveDirection = PageProgressionDirection.TOP_TO_BOTTOM;
        } else if (progressionDirection == null) {
            effectiveDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            switch (progressionDirection) {
                case LEFT_TO_RIGHT:
                    effectiveDirection = PageProgressionDirection.LEFT_TO_RIGHT;
                    break;
                case RIGHT_TO_LEFT:
                    effectiveDirection = PageProgressionDirection.RIGHT_TO_LEFT;
                    break;
                default:
                    assert false;
            }
        }
        createChapterLayouts();
        PaginatedEPUBContent content = buildContent();

        // The proxy receives both the paginator's looper and the rendering looper.
        PaginatedEPUBContentProxy contentProxy = new PaginatedEPUBContentProxy(content, publication,
                looper, RenderingController.getRenderingLooper());
        resultBroker.setResult(contentProxy);
    }

    /**
     * Compares only the renditionLayout values of the two chapters' layout specs; no other field
     * is consulted.
     */
    private static boolean isSameFile(Chapter chapter1, Chapter chapter2) {
        return chapter1.layoutSpec.renditionLayout.equals(chapter2.layoutSpec.renditionLayout);
    }

    private boolean isSameFileAsNext(Chapter chapter, int index) {
        // The last chapter has no successor and counts as matching, so it stays pairable.
        if (index + 1 == chapters.size()) {
            return true;
        }
        Chapter nextChapter = chapters.get(index + 1);
        if (isSameFile(chapter, nextChapter)) {
            return true;
        }
        return false;
    }

    private boolean isSameFileAsPrevious(Chapter chapter, int index) {
        // The first chapter has no predecessor and counts as matching.
        if (index - 1 < 0) {
            return true;
        }
        Chapter previousChapter = chapters.get(index - 1);
        if (isSameFile(chapter, previousChapter)) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether a chapter may share a spread. It checks the renditionLayout of the neighbour
     * it would pair with, chosen by its declared page side and the effective direction.
     */
    private boolean isSpreadPairable(int index) {
        Chapter chapter = chapters.get(index);
        // A fallback layout of PREPAGINATED makes the chapter pairable without checking
        // neighbours.
        if (chapter.layoutSpec.fallbackLayout.equals(SpreadLayoutSpec.RenditionLayout.PREPAGINATED)) {
            return true;
        }
        SpreadLayoutSpec.PageSide pageSide = chapter.layoutSpec.pageSide;
        // In left-to-right order, a LEFT page looks ahead to the next chapter and a RIGHT page
        // looks back to the previous one. Every other direction, TOP_TO_BOTTOM included, uses the
        // mirrored rule. Example: left to right, chapter 4 on LEFT, chapter 5 with a different
        // renditionLayout gives false.
        if (effectiveDirection.equals(PageProgressionDirection.LEFT_TO_RIGHT)) {
            if (pageSide.equals(SpreadLayoutSpec.PageSide.LEFT)) {
                return isSameFileAsNext(chapter, index);
            } else if (pageSide.equals(SpreadLayoutSpec.PageSide.RIGHT)) {
                return isSameFileAsPrevious(chapter, index);
            }
        } else {
            if (pageSide.equals(SpreadLayoutSpec.PageSide.RIGHT)) {
                return isSameFileAsNext(chapter, index);
            } else if (pageSide.equals(SpreadLayoutSpec.PageSide.LEFT)) {
                return isSameFileAsPrevious(chapter, index);
            }
        }
        // Page sides other than LEFT and RIGHT are pairable.
        return true;
    }

    /**
     * 各章の描画レイアウト情報をこのPaginatorのメンバ変数chapterLayoutsにセットする。
     */
    private void createChapterLayouts() {
        chapterLayouts = new ChapterLayout[chapters.size()];
        for (int i = 0; i < chapterLayouts.length; i++) {
            // No page side is forced here, so the layout decides its own physical side.
            chapterLayouts[i] = new ChapterLayout(parameter, chapters.get(i), null, isSpreadPairable(i), true);
            assert !chapterLayouts[i].detached;
        }
        // Centering is applied only in the portrait double view.
        if (parameter.omfPageViewType == BookEPUB.OMFPageViewType.PORTRAIT_DOUBLE) {
            adjustCenteredLayouts();
        }
    }

    /**
     * Replaces a layout with a CENTER one when the page has no partner on the facing side. Because
     * the array is updated in place, the check for index i+1 reads any layout already replaced at
     * i.
     */
    private void adjustCenteredLayouts() {
        for (int i = 0; i<chapterLayouts.length; i++) {
            switch (getLogicalPageSide(i)) {
                case VERSO:
                    // A VERSO page followed by anything but a RECTO page is centered. This
                    // includes the last chapter, since an out-of-range index yields null.
                    if (getLogicalPageSide(i + 1) != LogicalPageSide.RECTO) {
                        chapterLayouts[i] = new ChapterLayout(parameter, chapters.get(i), SpreadLayoutSpec.PageSide.CENTER, isSpreadPairable(i), true);
                    }
                    break;
                case RECTO:
                    // A RECTO page not preceded by a VERSO page, such as a RECTO first chapter, is
                    // centered.
                    if (getLogicalPageSide(i - 1) != LogicalPageSide.VERSO) {
                        chapterLayouts[i] = new ChapterLayout(parameter, chapters.get(i), SpreadLayoutSpec.PageSide.CENTER, isSpreadPairable(i), true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the chapter's physical side to a logical side in the effective direction. It returns
     * null outside the array, which makes neighbour checks fail.
     */
    private LogicalPageSide getLogicalPageSide(int pageIndex) {
        if (pageIndex >= 0 && chapterLayouts.length > pageIndex) {
            PhysicalPageSide side = chapterLayouts[pageIndex].physicalSide;
            assert side != null;
            return side.toLogical(effectiveDirection);
        }
        return null;
    }

    private PaginatedEPUBContent buildContent() {
        boolean hasAdvertisements = parameter.advertisementManager != null;
        int index;
        AdvertisementManager manager;

        // The scroll flag is true whenever an OMF page view type is set, regardless of
        // animationType or scrollDirection.
        boolean scroll = parameter.omfPageViewType != null;
        final PaginatedEPUBContent content = new PaginatedEPUBContent(
                effectiveDirection,
                chapters,
                maxSheets,
                renderingController,
                scroll,
                hasAdvertisements);

        // One builder is shared by all chapters. Fields that do not vary per chapter are set once,
        // and only chapterLayout, startPageIndex, the side and the rect change inside the loop.
        PaginatedChapter.Builder builder = new PaginatedChapter.Builder();
        builder.content = content;
        builder.renderingController = renderingController;
        builder.options = null;
        // 複数ページで構成されるときは1ページ分の情報を使い回す
        builder.pageRects = new Rect[] { null };
        builder.pageSides = new PhysicalPageSide[1];
        builder.progressionDirection = effectiveDirection;

        builder.windowSize = windowSize;
        builder.loadingImageBuilder = loadingImageBuilder;

        builder.dropShadowSet = dropShadowSet;

        // Counts pages in output order across leading advertisements, chapters, in-between
        // advertisements and trailing advertisements.
        index = 0;
        AdvertisementManager.Advertisement[] advertisements;
        manager = parameter.advertisementManager;
        if (hasAdvertisements) {
            // lastPage starts as the chapter count and is recomputed at the end when maxSheets is
            // nonzero.
            manager.lastPage = chapterLayouts.length;
            manager.removeAdvertisementsAfterPage(chapters.size() + 1);

            // Slot 0 holds advertisements placed before the first chapter. Each takes the next
            // index, and its index field records it.
            advertisements = manager.getAdvertisementsForPage(0);
        } else {
            advertisements = null;
        }
        if (advertisements != null) {
            for (AdvertisementManager.Advertisement advertisement : advertisements) {
                addAdvertisementPage(content, index, advertisement);
                advertisement.index = index;
                index++;
            }
        }
        for (int i = 0; i < chapterLayouts.length; i++) {
            if (hasAdvertisements) {
                // Maps a page index to the chapter shown there. Example: two leading
                // advertisements occupy indices 0 and 1, so chapter 0 is stored as 2 to 0.
                manager.advertisementsByPage.put(index, i);
            }
            builder.chapterLayout = chapterLayouts[i];
            builder.startPageIndex = index++;

            // Holds the side resolved for the previous chapter, because the array slot is
            // overwritten on every iteration.
            PhysicalPageSide previousPageSide = builder.pageSides[0];
            builder.pageSides[0] = chapterLayouts[i].physicalSide;
            // A layout without a physical side takes the opposite() of the previous chapter's
            // side. The first chapter takes the physical side of VERSO in the effective direction.
            if (builder.pageSides[0] == null) {
                if (i > 0) {
                    builder.pageSides[0] = previousPageSide.opposite();
                } else {
                    builder.pageSides[0] = PhysicalPageSide.fromLogical(LogicalPageSide.VERSO, effectiveDirection);
                }
            }

            // infoがFileLinkInfoのときだけその矩形を使う
            Object info = chapters.get(i).extra;
            Rect rect = new Rect(0, 0, 0, 0);
            if (info instanceof OPFPackageDocumentJSON.FileLinkInfo) {
                // Only the rectangle of the first link entry is used; a null rectangle keeps the
                // empty rect.
                Rectangle rectangle = ((OPFPackageDocumentJSON.FileLinkInfo) info).link.entries.get(0).rectangle;
                if (rectangle != null) {
                    rect = BookEPUB.toRect(rectangle);
                }
            }
            builder.pageRects[0] = rect;
            content.addChapter(builder.build());

            if (hasAdvertisements) {
                // Advertisements after chapter i are requested as slot i+1. This loop skips null
                // entries.
                advertisements = manager.getAdvertisementsForPage(i + 1);
            } else {
                advertisements = null;
            }
            if (advertisements != null) {
                for (AdvertisementManager.Advertisement advertisement : advertisements) {
                    if (advertisement != null) {
                        addAdvertisementPage(content, index, advertisement);
                        advertisement.index = index;
                        index++;
                    }
                }
            }
        }

        if (hasAdvertisements) {
            // Slot -1 holds advertisements appended after the last chapter.
            advertisements = manager.getAdvertisementsForPage(-1);
        } else {
            advertisements = null;
        }
        if (advertisements != null) {
            for (AdvertisementManager.Advertisement advertisement : advertisements) {
                addAdvertisementPage(content, index, advertisement);
                advertisement.index = index;
                index++;
            }
        }

        // Recounts lastPage as the number of page indices below maxSheets that map to a chapter,
        // so advertisement pages are excluded. Example: maxSheets 4 with mappings 1 to 0 and 2 to
        // 1 gives 2.
        if (hasAdvertisements && maxSheets != 0) {
            int lastPage = 0;
            for (int i = 0; i < maxSheets; i++) {
                Integer code = manager.advertisementsByPage.get(i);
                // A missing mapping is treated as MIN_VALUE, so only mapped entries are counted.
                if ((code == null ? Integer.MIN_VALUE : code) != Integer.MIN_VALUE) {
                    lastPage++;
                }
            }
            manager.lastPage = lastPage;
        }

        content.scrollDirection = parameter.scrollDirection;
        // Sheets are scrollable exactly when a scroll direction is set.
        if (content.scrollDirection != null) {
            content.sheets.scrollable = true;
        } else {
            content.sheets.scrollable = false;
        }

        // Runs once, after every chapter and advertisement page has been added.
        content.updateSheets(true, true, startOffset);
        return content;
    }

    private void addAdvertisementPage(PaginatedEPUBContent content, int pageIndex,
                                     AdvertisementManager.Advertisement advertisement) {
        // Uses its own builder, so the one-element arrays of the builder in buildContent are left
        // untouched.
        PaginatedChapter.Builder builder = new PaginatedChapter.Builder();

        builder.content = content;
        builder.renderingController = renderingController;
        builder.options = null;
        builder.pageRects = new Rect[] { null };
        builder.pageSides = new PhysicalPageSide[1];
        builder.progressionDirection = effectiveDirection;
        builder.windowSize = windowSize;
        builder.loadingImageBuilder = loadingImageBuilder;
        builder.dropShadowSet = dropShadowSet;

        String identifier;
        try {
          // UTF-8 is a charset every Java platform must support, so the catch branch is not
          // reached in practice.
          identifier = URLEncoder.encode("advertisement-" + advertisement.id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          identifier = null;
        }
        // Reuses the first chapter's URI converter. A converter built from the identifier is used
        // only when there are no chapters.
        OCFContentProvider.URIConverter converter = chapters.isEmpty() ?
                new OCFContentProvider.URIConverter(identifier) : chapters.get(0).uriConverter;
        // Advertisements always use a fixed prepaginated, centered spec with no scrolling.
        SpreadLayoutSpec spec = new SpreadLayoutSpec(
                SpreadLayoutSpec.PageSpread.AUTO,
                SpreadLayoutSpec.PageSide.CENTER,
                SpreadLayoutSpec.DeviceOrientation.BOTH,
                null,
                SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                SpreadLayoutSpec.RenditionSpread.LANDSCAPE,
                SpreadLayoutSpec.AccessScroll.NONE,
                SpreadLayoutSpec.AccessOrientation.BOTH,
                SpreadLayoutSpec.RenditionLayout.UNDEFINED);
        Rect rect = new Rect(0, 0, 0, 0);
        Chapter chapter = new Chapter(identifier, "", converter, "", "application/advertisement", spec, 0);
        builder.chapterLayout = new ChapterLayout(parameter, chapter, null, true, true);

        builder.startPageIndex = pageIndex;
        // Advertisement pages always occupy a full SPREAD with an empty rect.
        builder.pageSides[0] = PhysicalPageSide.SPREAD;
        builder.pageRects[0] = rect;
        content.addChapter(builder.build());
    }
}
