/*
 * Holds the immutable settings for one pagination run. These are page size, fonts, style sheets,
 * margins, layout mode and view types. Callers fill the public fields of Builder, whose fields
 * start at the defaults, and build passes the builder to the private constructor. The constructor
 * rejects seven null reference fields and copies the rest. When an OMF page view type is set, it
 * replaces five layout fields with fixed values, and it adjusts the comic page view type to match
 * singlePage. equals and hashCode read the same subset of fields, so the two agree.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * A POJO class for pagination parameters, like page size and font size.
 * All parameters are immutable and must be supplied via the Builder.
 */
public final class PaginationParameter {

    // default values of optional pagination parameters
    public static final BookEPUB.FontFace DEFAULT_FONT_FACE = BookEPUB.FontFace.AUTHOR;
    public static final BookEPUB.LayoutMode DEFAULT_LAYOUT_MODE = BookEPUB.LayoutMode.REFLOWABLE;
    public static final SpreadLayoutSpec.PageSide DEFAULT_PAGE_SIDE = SpreadLayoutSpec.PageSide.DEFAULT;
    /**
     * A null default means classic layout. The constructor then takes layoutMode and the spread
     * fields from the builder as given.
     */
    public static final BookEPUB.OMFPageViewType DEFAULT_OMF_PAGE_VIEW_TYPE = null;
    public static final BookEPUB.ComicPageViewType DEFAULT_COMIC_PAGE_VIEW_TYPE = null;
    public static final PageView.ScrollDirection DEFAULT_SCROLL_DIRECTION = PageView.ScrollDirection.VERTICAL;
    public static final PageView.AnimationType DEFAULT_ANIMATION_TYPE = PageView.AnimationType.SCROLL;
    public static final AdvertisementManager DEFAULT_ADVERTISEMENT_MANAGER = null;
    public static final String DEFAULT_CONTENT_FILE_PATH_SUFFIX = BookEPUB.ContentFilePathSuffix.DEFAULT.path;
    public static final AbstractBookEPUB.NonLinearSpineItemMode DEFAULT_NON_LINEAR_SPINE_ITEM_MODE = AbstractBookEPUB.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    public final int pageWidth;
    public final int pageHeight;
    public final boolean singlePage; // whether to paginate as if there were only one page in a spread layout
    public final int fontScale;
    public final BookEPUB.FontFace fontFace;
    public final String fontSet;
    public final String standardFontFamily; // typically "serif" or "sans-serif"
    public final String userStyleSheetReflowable;
    public final String userStyleSheetPrepaginated;

    // Page margins.
    public final int topMargin;
    public final int bottomMargin;
    public final int leftMargin;
    public final int rightMargin;

    public final int startIndex;
    public final boolean fixedLayout;

    // OMF
    public final BookEPUB.LayoutMode layoutMode;
    public final boolean sideBySide;
    public final boolean pageSpread;
    public final SpreadLayoutSpec.PageSide pageSide;
    public final BookEPUB.OMFPageViewType omfPageViewType; // when set, fixes layoutMode, sideBySide, pageSpread, pageSide and pageBreakEnabled
    public final boolean pageBreakEnabled;

    // COMIC
    public final BookEPUB.ComicPageViewType comicPageViewType;

    // For scroll view
    public final PageView.ScrollDirection scrollDirection;
    public final PageView.AnimationType animationType;

    // Enables extended mode of JSON type books.
    public final boolean jsonAdvanced;
    public final AdvertisementManager advertisementManager;

    public final String contentFilePathSuffix;
    public final AbstractBookEPUB.NonLinearSpineItemMode nonLinearSpineItemMode;

    /**
     * Each check throws a NullPointerException named after the builder field. Reference fields not
     * checked here are copied as they are, including null.
     */
    private PaginationParameter(Builder builder) {
        if (builder.fontFace == null) {
            throw new NullPointerException("fontFace");
        }
        if (builder.fontSet == null) {
            throw new NullPointerException("fontSet");
        }
        if (builder.standardFontFamily == null) {
            throw new NullPointerException("standardFontFamily");
        }
        if (builder.layoutMode == null) {
            throw new NullPointerException("layoutMode");
        }
        if (builder.defaultPageSide == null) {
            throw new NullPointerException("defaultPageSide");
        }
        if (builder.userStyleSheetLocationReflowable == null) {
            throw new NullPointerException("userStyleSheetLocationReflowable");
        }
        if (builder.userStyleSheetLocationPrepaginated == null) {
            throw new NullPointerException("userStyleSheetLocationPrepaginated");
        }
        pageWidth = builder.pageWidth;
        pageHeight = builder.pageHeight;
        singlePage = builder.singlePage;
        fontScale = builder.fontScale;
        fontFace = builder.fontFace;
        fontSet = builder.fontSet;
        standardFontFamily = builder.standardFontFamily;
        userStyleSheetReflowable = builder.userStyleSheetLocationReflowable;
        userStyleSheetPrepaginated = builder.userStyleSheetLocationPrepaginated;
        topMargin = builder.topMargin;
        bottomMargin = builder.bottomMargin;
        leftMargin = builder.leftMargin;
        rightMargin = builder.rightMargin;
        startIndex = builder.startIndex;
        fixedLayout = builder.fixedLayout;
        // In classic mode, the five layout fields come straight from the builder.
        if (builder.omfPageViewType == null) { // classic mode
            layoutMode = builder.layoutMode;
            sideBySide = builder.sideBySide;
            pageSpread = builder.pageSpread;
            pageSide = builder.defaultPageSide;
            omfPageViewType = null;
            pageBreakEnabled = builder.pageBreakEnabled;
        }
        else {
            // For example, a builder with layoutMode REFLOWABLE and pageSpread true still yields
            // PREPAGINATED_ADJOINED, no spread, the CENTER side and no page breaks once an OMF
            // type is set.
            layoutMode = BookEPUB.LayoutMode.PREPAGINATED_ADJOINED;
            sideBySide = false;
            pageSpread = false;
            pageSide = SpreadLayoutSpec.PageSide.CENTER;
            // resolvePageViewType passes singlePage through withPortrait, so the stored type
            // follows the builder's singlePage.
            omfPageViewType = builder.resolvePageViewType();
            pageBreakEnabled = false;
        }

        {
            // The comic type is kept when its portrait flag already equals singlePage. Otherwise
            // it is swapped for a constant with the other orientation and the opposite
            // single/double choice. With no comic type the field stays null.
            if (builder.comicPageViewType != null && builder.comicPageViewType != null) {
                BookEPUB.ComicPageViewType resolvedViewType = builder.comicPageViewType;
                if(builder.singlePage != resolvedViewType.portrait) {
                    boolean single = !resolvedViewType.doublePage;
                    if(builder.singlePage) {
                        // Traced: singlePage true and a type with doublePage false gives single
                        // true, so the result is PORTRAIT_DOUBLE. A type with doublePage true
                        // gives PORTRAIT_SINGLE.
                        resolvedViewType = single ? BookEPUB.ComicPageViewType.PORTRAIT_DOUBLE : BookEPUB.ComicPageViewType.PORTRAIT_SINGLE;
                    }
                    else {
                        resolvedViewType = single ? BookEPUB.ComicPageViewType.LANDSCAPE_DOUBLE : BookEPUB.ComicPageViewType.LANDSCAPE_SINGLE;
                    }
                }
                comicPageViewType = resolvedViewType;
            }
            else {
                comicPageViewType = null;
            }
        }
        scrollDirection = builder.scrollDirection;
        animationType = builder.animationType;
        jsonAdvanced = builder.jsonAdvanced;
        advertisementManager = builder.advertisementManager;
        contentFilePathSuffix = builder.contentFilePathSuffix;
        nonLinearSpineItemMode = builder.nonLinearSpineItemMode;
    }

    /**
     * The fields left out of this comparison are comicPageViewType, scrollDirection,
     * animationType, jsonAdvanced, advertisementManager and contentFilePathSuffix. Two parameters
     * differing only in those compare equal. A null or foreign obj fails the instanceof test.
     */
    @Override public boolean equals(Object obj) {
        final PaginationParameter other;
        return obj instanceof PaginationParameter
                && (other = (PaginationParameter) obj) != null
                && pageWidth == other.pageWidth
                && pageHeight == other.pageHeight
                && singlePage == other.singlePage
                && fontScale == other.fontScale
                && fontFace == other.fontFace
                && fontSet.equals(other.fontSet)
                && standardFontFamily.equals(other.standardFontFamily)
                && layoutMode == other.layoutMode
                && sideBySide == other.sideBySide
                && pageSpread == other.pageSpread
                && pageSide == other.pageSide
                && omfPageViewType == other.omfPageViewType
                && userStyleSheetReflowable.equals(other.userStyleSheetReflowable)
                && userStyleSheetPrepaginated.equals(other.userStyleSheetPrepaginated)
                && topMargin == other.topMargin
                && bottomMargin == other.bottomMargin
                && leftMargin == other.leftMargin
                && rightMargin == other.rightMargin
                && pageBreakEnabled == other.pageBreakEnabled
                && startIndex == other.startIndex
                && fixedLayout == other.fixedLayout
                && nonLinearSpineItemMode == other.nonLinearSpineItemMode;
    }

    @Override public int hashCode() {
        // Shift binds tighter than XOR. For 1080 by 1920 pixels: 1080 << 16 = 70778880, and XOR
        // with 1920 gives 70780800. Each later step multiplies by 7 and XORs in one field, and int
        // overflow simply wraps.
        int hash = pageWidth << 16 ^ pageHeight;
        hash = hash * 7 ^ Boolean.valueOf(singlePage).hashCode();
        hash = hash * 7 ^ fontScale;
        hash = hash * 7 ^ fontFace.hashCode();
        hash = hash * 7 ^ fontSet.hashCode();
        hash = hash * 7 ^ standardFontFamily.hashCode();
        hash = hash * 7 ^ layoutMode.hashCode();
        hash = hash * 7 ^ Boolean.valueOf(sideBySide).hashCode();
        hash = hash * 7 ^ Boolean.valueOf(pageSpread).hashCode();
        hash = hash * 7 ^ pageSide.hashCode();
        // omfPageViewType may be null in classic mode, so it contributes 0 then. The other fields
        // hashed here are guaranteed non-null by the constructor checks or its fixed assignments.
        hash = hash * 7 ^ (omfPageViewType == null ? 0 : omfPageViewType.hashCode());
        hash = hash * 7 ^ userStyleSheetReflowable.hashCode();
        hash = hash * 7 ^ userStyleSheetPrepaginated.hashCode();
        hash = hash * 7 ^ topMargin;
        hash = hash * 7 ^ bottomMargin;
        hash = hash * 7 ^ leftMargin;
        hash = hash * 7 ^ rightMargin;
        hash = hash * 7 ^ Boolean.valueOf(pageBreakEnabled).hashCode();
        hash = hash * 7 ^ startIndex;
        hash = hash * 7 ^ Boolean.valueOf(fixedLayout).hashCode();
        hash = hash * 7 ^ nonLinearSpineItemMode.hashCode();
        return hash;
    }

    // The width of a spread: one page if singlePage, otherwise two.
    public final int getSpreadWidth() {
        if (singlePage) {
            return pageWidth;
        }
        // For example, a pageWidth of 540 gives a spread 1080 wide.
        return pageWidth * 2;
    }

    /**
     * Fields are public and start at the defaults. Each build copies the current values into a new
     * PaginationParameter, so later changes to the builder do not reach parameters already built.
     */
    public static final class Builder {
        public int pageWidth;
        public int pageHeight;
        public boolean singlePage;
        public int fontScale = 125;
        public BookEPUB.FontFace fontFace = DEFAULT_FONT_FACE;
        public String fontSet = "ja";
        public String standardFontFamily = "sans-serif";
        public BookEPUB.LayoutMode layoutMode = DEFAULT_LAYOUT_MODE;
        public boolean sideBySide = false;
        public boolean pageSpread = true;
        public SpreadLayoutSpec.PageSide defaultPageSide = SpreadLayoutSpec.PageSide.DEFAULT;
        public BookEPUB.OMFPageViewType omfPageViewType = DEFAULT_OMF_PAGE_VIEW_TYPE;
        public BookEPUB.ComicPageViewType comicPageViewType = DEFAULT_COMIC_PAGE_VIEW_TYPE;
        public String userStyleSheetLocationReflowable = "";
        public String userStyleSheetLocationPrepaginated = "";
        public int topMargin = 24;
        public int bottomMargin = 24;
        public int leftMargin = 10;
        public int rightMargin = 10;
        public boolean pageBreakEnabled = true;
        public int startIndex = -1;
        public boolean fixedLayout = false;
        public PageView.ScrollDirection scrollDirection = DEFAULT_SCROLL_DIRECTION;
        public PageView.AnimationType animationType = DEFAULT_ANIMATION_TYPE;
        public AdvertisementManager advertisementManager = DEFAULT_ADVERTISEMENT_MANAGER;
        public boolean jsonAdvanced = false;
        public String contentFilePathSuffix = DEFAULT_CONTENT_FILE_PATH_SUFFIX;
        public AbstractBookEPUB.NonLinearSpineItemMode nonLinearSpineItemMode = DEFAULT_NON_LINEAR_SPINE_ITEM_MODE;

        public PaginationParameter build() {
            return new PaginationParameter(this);
        }

        /**
         * Used by the constructor only when omfPageViewType is non-null. The null return covers
         * direct callers.
         */
        public final BookEPUB.OMFPageViewType resolvePageViewType() {
            if (omfPageViewType == null) {
                return null;
            }
            return omfPageViewType.withPortrait(singlePage);
        }
    }
}
