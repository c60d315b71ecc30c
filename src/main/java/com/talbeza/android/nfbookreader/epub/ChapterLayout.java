/*
 * Computes, once and in the constructor, how one chapter is laid out under the given pagination
 * settings: whether it forms a two-page spread, its page size and content rectangle, an optional
 * crop rectangle, the RenderingParameter passed to the renderer, and its physical page side. Every
 * result is stored in a final field, and the helper methods read fields assigned earlier, so the
 * order of assignments in the constructor matters. After rendering, computePageRects cuts a
 * RenderingSummary into per-page rectangles using the width and height held in renderingParameter.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.ViewportProperties;

import java.net.URI;

/**
 * Chapter のページ割り付けとレンダリングパラメータを保持するクラス。
 */
final class ChapterLayout {
    final PaginationParameter paginationParameter;
    final Chapter chapter;
    final SpreadLayoutSpec spreadLayout;
    private final SpreadLayoutSpec.PageSide requestedPageSide;
    final boolean spreadFirst;
    private final PageView.AnimationType animationType;
    final boolean reflowableText;
    final boolean twoPageSpread;

    final boolean reflowEnabled;
    final boolean cropped;
    final boolean hasViewport;
    final Size2D pageSize;
    final Rect contentRect;

    final Rect croppedRect;
    final RenderingParameter renderingParameter;
    final PhysicalPageSide physicalSide;

    final boolean detached;

    /**
     * Delegates with detached set to false.
     */
    public ChapterLayout(PaginationParameter paginationParameter, Chapter chapter,
                         SpreadLayoutSpec.PageSide requestedPageSide, boolean spreadFirst) {
        this(paginationParameter, chapter, requestedPageSide, spreadFirst, false);
    }

    //requestedPageSide=nullの場合, chapterのデフォルトの割り付け設定に応じて割り付けが行われる
    public ChapterLayout(PaginationParameter paginationParameter, Chapter chapter,
                         SpreadLayoutSpec.PageSide requestedPageSide, boolean spreadFirst, boolean detached) {
        // Both arguments are dereferenced below, so null fails here before any field is set;
        // requestedPageSide may be null.
        if(paginationParameter == null) {
            throw new NullPointerException();
        }
        if(chapter == null) {
            throw new NullPointerException();
        }
        this.paginationParameter = paginationParameter;
        this.chapter = chapter;

        this.spreadLayout = chapter.layoutSpec;

        this.requestedPageSide = requestedPageSide;
        this.spreadFirst = spreadFirst;
        this.animationType = paginationParameter.animationType;

        // True only for a REFLOWABLE rendition under the PREPAGINATED_ADJOINED or REFLOWABLE
        // layout mode, and never for an image/ MIME type (SVG included); this decides whether the
        // user's font scale is applied.
        this.reflowableText = (paginationParameter.layoutMode == BookEPUB.LayoutMode.PREPAGINATED_ADJOINED && spreadLayout.renditionLayout == SpreadLayoutSpec.RenditionLayout.REFLOWABLE && !chapter.mimeType.startsWith("image/"))
                || (paginationParameter.layoutMode == BookEPUB.LayoutMode.REFLOWABLE && spreadLayout.renditionLayout == SpreadLayoutSpec.RenditionLayout.REFLOWABLE && !chapter.mimeType.startsWith("image/"));

        // The first matching branch wins: vertical scrolling or a CENTER side beats the OMF view
        // type, which beats the singlePage and pageSpread flags, which beat the rendition spread.
        // resolvePageSide needs chapter and requestedPageSide, so they must already be assigned.
        if ((this.animationType != null && this.animationType.equals(PageView.AnimationType.SCROLL) && (this.paginationParameter.scrollDirection == PageView.ScrollDirection.VERTICAL)) || resolvePageSide() == SpreadLayoutSpec.PageSide.CENTER) {
            this.twoPageSpread = false; //縦スクロールまたは中央配置のときは見開きにしない
        } else if (paginationParameter.omfPageViewType != null) {
            this.twoPageSpread = paginationParameter.omfPageViewType.doublePage;
        } else if (paginationParameter.singlePage || !paginationParameter.pageSpread) {
            this.twoPageSpread = false;
        } else {
            switch (spreadLayout.renditionSpread) {
                case AUTO:
                case BOTH:
                case LANDSCAPE:
                    this.twoPageSpread = true;
                    break;
                case NONE:
                case PORTRAIT:
                    this.twoPageSpread = false;
                    break;
                default:
                    throw new AssertionError();
            }
        }
        // Must be assigned before applyMargins runs on the next lines, because applyMargins only
        // subtracts margins when this field is true.
        this.reflowEnabled = isReflowingLayout();
        this.cropped = !paginationParameter.sideBySide? false : isReflowingLayout();
        this.hasViewport = paginationParameter.omfPageViewType != null;
        pageSize = computePageSize(this.twoPageSpread);
        this.contentRect = applyMargins(pageSize);

        Rect croppedRect;
        if (!cropped) {
            croppedRect = null;
        } else {
            int croppedBottom = this.paginationParameter.topMargin;
            int croppedLeft = contentRect.left + this.paginationParameter.leftMargin;
            int croppedRight = contentRect.right + this.paginationParameter.rightMargin;
            croppedRect = new Rect(croppedLeft, 0, croppedRight, croppedBottom);
        }
        this.croppedRect = croppedRect;

        RenderingParameter.RendererType rendererType;
        if(chapter.mimeType.contentEquals("application/pdf")) {
            rendererType = RenderingParameter.RendererType.PDF;
        } else if(chapter.mimeType.contentEquals("application/comic")) {
            rendererType = RenderingParameter.RendererType.COMIC;
        } else if(chapter.mimeType.contentEquals("application/advertisement")) {
            rendererType = RenderingParameter.RendererType.ADVERTISEMENT;
        } else {
            rendererType = RenderingParameter.RendererType.WEBVIEW;
        }
        String contentUrl = this.chapter.resolvedUri.toString();
        URI contentFileUri = this.chapter.resolvedFallbackUri;
        String contentFileUrl = (contentFileUri != null? contentFileUri.toString() : null);
        //-1: ページ幅, -2: ページ高さ (resolveDimension()で解決する)
        int contentWidth = (isImageChapter() ? 1 : -1);
        int contentHeight = (isImageChapter() ? 1 : -2);
        ViewportProperties viewport = spreadLayout.viewportProperties;
        // A NaN viewport dimension means it was not given, so the default stays; given values are
        // truncated by the cast, e.g. 1200.7 becomes 1200.
        if(viewport != null) {
            double viewportWidth = viewport.width;
            if(!Double.isNaN(viewportWidth)) {
                contentWidth = (int)viewportWidth;
            }
            double viewportHeight = viewport.height;
            if(!Double.isNaN(viewportHeight)) {
                contentHeight = (int)viewportHeight;
            }
        }
        Rect baseRect = contentRect;
        // With a CENTER side and no spread, the content size is resolved against the rectangle
        // that computePageSize(true) gives, with margins applied, instead of this chapter's own
        // contentRect.
        if (!paginationParameter.singlePage && !twoPageSpread && resolvePageSide() == SpreadLayoutSpec.PageSide.CENTER) {
            baseRect = applyMargins(computePageSize(true));
        }
        // For example, with a base rectangle of 1000x1600, -1 becomes 1000 and -2 becomes 1600,
        // while a viewport value such as 800 passes through unchanged.
        contentWidth = resolveDimension(contentWidth, baseRect);
        contentHeight = resolveDimension(contentHeight, baseRect);
        Size2D contentSize = new Size2D(contentWidth, contentHeight);
        int fontScale = paginationParameter.fontScale;
        if(!reflowableText) {
            fontScale = 100; //リフロー可能なテキスト以外では文字サイズ倍率は100固定
        }
        BookEPUB.FontFace fontFace = paginationParameter.fontFace;
        String fontFamily = paginationParameter.fontSet;
        String monospaceFontFamily = paginationParameter.standardFontFamily;
        // SVG chapters are not image chapters here, so they still receive a style sheet chosen by
        // the rendition layout.
        String userStyleSheet = (isImageChapter() ? "" : (spreadLayout.renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED? paginationParameter.userStyleSheetPrepaginated : paginationParameter.userStyleSheetReflowable));
        int disabledFeatures = paginationParameter.startIndex;
        boolean showCenterEdgeShadow = paginationParameter.fixedLayout;
        Object prevChapterRendererInfo = chapter.extra;
        String contentFilePathSuffix = paginationParameter.contentFilePathSuffix;
        this.renderingParameter = new RenderingParameter(rendererType, contentUrl, contentFileUrl, contentSize, reflowableText, fontScale, fontFace, fontFamily, monospaceFontFamily, userStyleSheet, disabledFeatures, showCenterEdgeShadow, prevChapterRendererInfo, contentFilePathSuffix);

        PhysicalPageSide newPhysicalSide;
        // A CENTER side always made twoPageSpread false above, so the switch below only ever sees
        // DEFAULT, LEFT or RIGHT.
        if(!twoPageSpread) {
            newPhysicalSide = PhysicalPageSide.SPREAD;
        } else {
            switch(resolvePageSide()) {
                case DEFAULT:
                    newPhysicalSide = null; //DEFAULTの場合はnullとする
                    break;
                case LEFT:
                    newPhysicalSide = PhysicalPageSide.LEFT;
                    break;
                case RIGHT:
                    newPhysicalSide = PhysicalPageSide.RIGHT;
                    break;
                default:
                    throw new AssertionError(); //CENTERはこの時点ではありえない
            }
        }
        this.physicalSide = newPhysicalSide;
        this.detached = detached;
    }

    //指定されたページ位置, なければchapterの設定, それもDEFAULTならpaginationParameterの既定値を返す
    private SpreadLayoutSpec.PageSide resolvePageSide() {
        SpreadLayoutSpec.PageSide result = requestedPageSide;
        if (result == null) {
            result = chapter.layoutSpec.pageSide;
            if(result == SpreadLayoutSpec.PageSide.DEFAULT) {
                result = paginationParameter.pageSide;
            }
        }
        return result;
    }

    /**
     * @return true:リフロー処理が有効で, レイアウトがリフローの場合
     */
    private boolean isReflowingLayout() {
        // When page breaking is off, no layout counts as reflowing, whatever the rendition.
        if(!paginationParameter.pageBreakEnabled) {
            return false;
        }
        switch(spreadLayout.renditionLayout) {
            case REFLOWABLE:
                return true;
            case PREPAGINATED:
                return false;
            default:
                throw new AssertionError();
        }
    }

    private Size2D computePageSize(boolean isSingle) {
        Size2D pageSize;
        if (isSingle) {
            pageSize = new Size2D(paginationParameter.pageWidth, paginationParameter.pageHeight);
        } else {
            pageSize = new Size2D(paginationParameter.getSpreadWidth(), paginationParameter.pageHeight);
        }
        return pageSize;
    }

    /**
     * Returns a rectangle anchored at the origin; margins shrink only right and bottom, e.g.
     * 1000x1600 with 20+20 side and 30+30 vertical margins gives (0,0,960,1540).
     */
    private Rect applyMargins(Size2D pageSize) {
        Rect contentRect = pageSize.toRect();
        if (reflowEnabled) {
            //マージン分を削る
            contentRect.bottom -= (paginationParameter.topMargin + paginationParameter.bottomMargin);
            contentRect.right -= (paginationParameter.rightMargin + paginationParameter.leftMargin);
        }
        return contentRect;
    }

    /**
     * Maps the sentinels -2 and -1 to the base rectangle's height and width; any other value,
     * including image placeholders, is returned as is.
     */
    private static int resolveDimension(int specifiedSize, Rect baseRect) {
        switch (specifiedSize) {
            case -2:
                return baseRect.height();
            case -1:
                return baseRect.width();
            default:
                return specifiedSize;
        }
    }
    /**
     * @return true:画像ファイルだけからなるchapterの場合 (SVG形式を除く)
     */
    private boolean isImageChapter() {
        // Only image/ types other than image/svg+xml count.
        if ((chapter.mimeType.startsWith("image/")) && (!chapter.mimeType.contentEquals("image/svg+xml"))) {
            return true;
        }
        return false;
    }

    /**
     * レンダリング結果Summaryに対し, そのレンダリング結果に含まれる各ページの領域を先頭ページから順に返します。
     * ただし, PaginationType.NONE の場合は1ページのみが含まれ, その領域がコンテンツの領域と一致します。
     */
    public final Rect[] computePageRects(Renderer.RenderingSummary summary) {
        RenderingParameter parameter = renderingParameter;
        Rect[] pages;
        PaginationType type = summary.paginationType;
        WebView.ViewportData viewport = summary.viewport;
        // A viewport with positive width and height forces single-page handling, whatever
        // pagination type the summary reports.
        if (viewport != null && viewport.height > 0 && (viewport.width > 0)) {
            type = PaginationType.NONE;
        }
        switch (type) {
            case NONE:
                Rect bounds;
                // Bounds come from the first source available: rounded HTML element bounds, then
                // the viewport size from the origin, then the summary's bounds.
                if (summary.htmlProperties != null) {
                    HTMLElementProperties htmlProperties = summary.htmlProperties;
                    bounds = new Rect();
                    htmlProperties.bounds.round(bounds);
                } else if (viewport != null && viewport.width > 0 && viewport.height > 0) {
                    bounds = new Rect(0, 0, viewport.width, viewport.height);
                } else {
                    bounds = summary.bounds;
                }
                pages = new Rect[]{bounds};
                break;
            case TOP_TO_BOTTOM:
                bounds = summary.bounds;
                int pageHeight = parameter.height;
                // Ceiling division, so a partial last page still counts: a 2500-high content with
                // 1000-high pages gives (2500+999)/1000 = 3 pages, with tops at bounds.top, +1000
                // and +2000. A page height of zero would throw ArithmeticException here.
                int requiredPageCount = (bounds.height() + pageHeight - 1) / pageHeight;
                pages = new Rect[requiredPageCount];
                for (int page = 0; page < requiredPageCount; ++page) {
                    int pageTopPos = bounds.top + page * pageHeight;
                    int pageWidth = parameter.width;
                    pages[page] = new Rect(0, pageTopPos, pageWidth, pageTopPos + pageHeight);
                }
                break;
            case RIGHT_TO_LEFT:
                bounds = summary.bounds;
                int pageWidth = parameter.width;
                // Pages run from the right edge leftward: with bounds.right 3000, a width of 2500
                // and 1000-wide pages, 3 pages come back as [2000,3000], [1000,2000] and [0,1000].
                int requiredPageCount2 = (bounds.width() + pageWidth - 1) / pageWidth;
                pages = new Rect[requiredPageCount2];
                for (int page = 0; page < requiredPageCount2; ++page) {
                    // Each page's top is 0 and it is as tall as the rendering parameter, not the
                    // summary bounds.
                    int pageRightPos = bounds.right - page * pageWidth;
                    int pageHeight2 = parameter.height;
                    pages[page] = new Rect(pageRightPos - pageWidth, 0, pageRightPos, pageHeight2);
                }
                break;
            default:
                throw new AssertionError();
        }

        return pages;
    }

    /**
     * width が maxWidth の2倍より大きく, かつ height が maxHeight の2倍より大きい場合に true を返す。
     */
    public static boolean isLargerThanDoubleMargins(int width, int height, int maxWidth, int maxHeight) {
        // Both comparisons are strict: width 300, height 500 against 100 and 200 gives 300>200 and
        // 500>400, so true, while width 200 would give false.
        return width > (maxWidth * 2) && height > (maxHeight * 2);
    }
}
