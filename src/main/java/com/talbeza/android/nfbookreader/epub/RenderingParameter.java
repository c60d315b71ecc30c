/*
 * Describes what a Renderer should draw and how: renderer type, document URL with an optional
 * fallback URL, page size and typography settings. Instances are built through two public
 * constructors that delegate to private ones, and type, url, fontFace and styleSheet must be
 * non-null. equals and hashCode use the same thirteen fields and leave out extraOptions and the
 * mutable extra slot. Two parameters that differ only in those therefore compare and hash as
 * equal.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Size2D;
import com.google.common.base.Objects;

public final class RenderingParameter {

    public enum RendererType {
        WEBVIEW, PDF, COMIC, ADVERTISEMENT
    }

    /** The type of renderer. */
    public final RendererType type;

    /** A URL of the document to render. */
    public final String url;

    /**
     * Optional; PdfRenderer builds a WEBVIEW parameter from it when set. Null means no fallback,
     * and isSameAs compares it with Objects.equal, which accepts null.
     */
    public final String fallbackUrl;

    public final int width;

    public final int height;

    public final boolean fixedLayout;

    public final int spacing;

    public final BookEPUB.FontFace fontFace;

    public final String fontFamily;

    public final String language;

    public final String styleSheet;

    public final int margin;

    public final boolean verticalText;

    /**
     * Excluded from equals and hashCode; the thirteen-argument public constructor sets it to the
     * empty string.
     */
    public final String extraOptions;

    /** Not taken into account in {@code equals} and {@code hashCode}. */
    public Object extra;

    private RenderingParameter(RendererType type, String url, String fallbackUrl, int width, int height,
                              boolean fixedLayout, int spacing, BookEPUB.FontFace fontFace,
                              String fontFamily, String language, String styleSheet, int margin,
                              boolean verticalText, String extraOptions) {
        // Only these four are required. fallbackUrl, fontFamily and language may be null and are
        // compared with Objects.equal; extraOptions is never dereferenced here.
        if (type == null || url == null || fontFace == null || styleSheet == null)
            throw new NullPointerException();
        this.type = type;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.width = width;
        this.height = height;

        this.fixedLayout = fixedLayout;
        this.spacing = spacing;
        this.fontFace = fontFace;
        this.fontFamily = fontFamily;
        this.language = language;
        this.styleSheet = styleSheet;
        this.margin = margin;
        this.verticalText = verticalText;
        this.extra = null;
        this.extraOptions = extraOptions;
    }

    /**
     * Sets extra after the main constructor has started it at null.
     */
    private RenderingParameter(RendererType type, String url, String fallbackUrl, int width, int height,
                              boolean fixedLayout, int spacing, BookEPUB.FontFace fontFace,
                              String fontFamily, String language, String styleSheet, int margin,
                              boolean verticalText, Object extra, String extraOptions) {
        this(type, url, fallbackUrl, width, height, fixedLayout, spacing, fontFace, fontFamily, language, styleSheet, margin, verticalText, extraOptions);
        this.extra = extra;
    }

    public RenderingParameter(RendererType type, String url, String fallbackUrl, int width, int height,
                              boolean fixedLayout, int spacing, BookEPUB.FontFace fontFace,
                              String fontFamily, String language, String styleSheet, int margin,
                              boolean verticalText) {
        // Leaves extra null and supplies an empty extraOptions.
        this(type, url, fallbackUrl, width, height, fixedLayout, spacing, fontFace, fontFamily, language, styleSheet, margin, verticalText, "");
    }

    public RenderingParameter(RendererType type, String url, String fallbackUrl, Size2D size,
                              boolean fixedLayout, int spacing, BookEPUB.FontFace fontFace,
                              String fontFamily, String language, String styleSheet, int margin,
                              boolean verticalText, Object extra, String extraOptions) {
        // Unpacks width and height from Size2D, so a null size throws NullPointerException at the
        // field access.
        this(type, url, fallbackUrl, size.width, size.height, fixedLayout, spacing, fontFace, fontFamily, language, styleSheet, margin, verticalText, extra, extraOptions);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RenderingParameter) && isSameAs((RenderingParameter) o);
    }

    /**
     * A null argument gives false. url and styleSheet use contentEquals because the constructor
     * rejects null for both, while the nullable strings go through Objects.equal.
     */
    public boolean isSameAs(RenderingParameter another) {
        return another != null && type == another.type && url.contentEquals(another.url) &&
                Objects.equal(fallbackUrl, another.fallbackUrl) &&
                width == another.width && height == another.height &&
                fixedLayout == another.fixedLayout && spacing == another.spacing &&
                fontFace == another.fontFace && Objects.equal(fontFamily, another.fontFamily) &&
                Objects.equal(language, another.language) && styleSheet.contentEquals(another.styleSheet) &&
                margin == another.margin && verticalText == another.verticalText;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 7 and XORs in the next field's hash, with int
        // overflow wrapping. Null fields add 0; fallbackUrl does this by skipping the XOR.
        int result = type.hashCode();
        result = result * 7 ^ url.hashCode();
        result = result * 7;
        if (fallbackUrl != null) {
            result = result ^ fallbackUrl.hashCode();
        }
        // Width is shifted into the high 16 bits and XORed with height: 1080 x 1920 gives 70778880
        // ^ 1920 = 70780800.
        result = result * 7 ^ ((width << 16) ^ height);
        result = result * 7 ^ Boolean.valueOf(fixedLayout).hashCode();
        result = result * 7 ^ spacing;
        result = result * 7 ^ fontFace.hashCode();
        result = result * 7 ^ (fontFamily == null ? 0 : fontFamily.hashCode());
        result = result * 7 ^ (language == null ? 0 : language.hashCode());
        result = result * 7 ^ styleSheet.hashCode();
        result = result * 7 ^ margin;
        result = result * 7 ^ Boolean.valueOf(verticalText).hashCode();
        return result;
    }
}
