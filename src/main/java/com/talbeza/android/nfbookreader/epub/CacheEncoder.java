/*
 * Turns a Cache's rendering summaries and page-side arrays into a compact JSON string, and
 * rebuilds them from such JSON. encodeCache writes two arrays, "rendercache" and "pagetypecache",
 * with one object per entry and short keys. Many fields are left out when they hold a fixed
 * default, so the decoder must fall back to the same defaults that the encoder skips. Paths are
 * made relative through the URIConverter on the way out and resolved back through it on the way
 * in. restoreCache skips entries that fail its checks instead of failing, then hands the rest to
 * the Cache.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.epub.AbstractBookEPUB.NonLinearSpineItemMode;
import com.talbeza.android.nfbookreader.epub.BookEPUB.FontFace;
import com.talbeza.android.nfbookreader.epub.BookEPUB.LayoutMode;
import com.talbeza.android.nfbookreader.epub.OCFContentProvider.URIConverter;
import com.talbeza.android.nfbookreader.epub.Renderer.RenderingSummary;
import com.talbeza.android.nfbookreader.epub.RenderingParameter.RendererType;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nflifebrowser.webkit.WebView.ViewportData;
import com.talbeza.util.epub.SpreadLayoutSpec.PageSide;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** レンダリングキャッシュ・ページ分割キャッシュをJSONとの間で変換するエンコーダークラス */
final class CacheEncoder {
    /**
     * Defaults shared by the encoders and decoders. A field equal to its default is omitted on
     * write, and an absent key reads back as this value, so changing one changes how already
     * stored caches are read.
     */
    private static final BookEPUB.FontFace defaultFontFace = FontFace.AUTHOR;
    private static final LayoutMode defaultLayoutMode = LayoutMode.REFLOWABLE;
    private static final BookEPUB.OMFPageViewType defaultOmfPageViewType = null;
    private static final BookEPUB.ComicPageViewType defaultComicPageViewType = null;
    private static final PageSide defaultPageSide = PageSide.DEFAULT;
    private static final PaginationType defaultPaginationType = PaginationType.NONE;
    private static final RendererType defaultRendererType = RendererType.WEBVIEW;

    /**
     * Relativizes URLs when encoding and resolves them when decoding. A null result in either
     * direction drops that path.
     */
    private final URIConverter uriConverter;

    public CacheEncoder(URIConverter uriConverter) {
        this.uriConverter = uriConverter;
    }

    /**
     * Builds the root object from both maps of the cache. JSONException is rethrown as Error, so
     * callers need no checked handling.
     */
    public final String encodeCache(Cache cache) {
        try {
            JSONObject cacheObject = new JSONObject();
            cacheObject.put("rendercache", encodeRenderingCache(cache.renderingSummaries.entrySet()));
            cacheObject.put("pagetypecache", encodePaginationCache(cache.pageSides.entrySet()));
            return cacheObject.toString();
        } catch (JSONException e) {
            throw new Error(e);
        }
    }

    /**
     * Writes one object per entry whose URL can be relativized, so the array can be shorter than
     * the map. Output order follows the iteration order of the given entry set.
     */
    private JSONArray encodeRenderingCache(Iterable<Entry<RenderingParameter, RenderingSummary>> entries) throws JSONException {
        JSONArray cacheArray = new JSONArray();
        for (Entry<RenderingParameter, RenderingSummary> entry : entries) {
            RenderingParameter param = entry.getKey();
            RenderingSummary summary = entry.getValue();

            // A null path means the converter could not express this URL relatively. cache then
            // stays null and the entry is skipped at the end of the loop.
            String path = convertPath(param.url);
            JSONObject cache;
            if (path == null) {
                cache = null;
            } else {
                cache = new JSONObject();
                // Only non-default renderer types get an "rt" key, so an absent key means WEBVIEW.
                // The default branch throws Error, so any new enum constant needs a name here.
                if (param.type != defaultRendererType) {
                    String rendererType;  // "webview", "pdf", "comic", "advertisement" の4つのいずれか
                    switch (param.type) {
                        case WEBVIEW:
                            rendererType = "webview";
                            break;
                        case PDF:
                            rendererType = "pdf";
                            break;
                        case COMIC:
                            rendererType = "comic";
                            break;
                        case ADVERTISEMENT:
                            rendererType = "advertisement";
                            break;
                        default:
                            throw new Error();
                    }
                    cache.put("rt", rendererType);
                }
                cache.put("path", path);
                // The fallback is optional. It is written only when it is present and can be
                // relativized, and a failed conversion drops just this key, not the entry.
                if (param.fallbackUrl != null) {
                    String fallbackPath = convertPath(param.fallbackUrl);
                    if (fallbackPath != null) {
                        cache.put("fbpath", fallbackPath);
                    }
                }
                // Width and height are always written, because the decoder rejects entries where
                // either is missing or not positive.
                cache.put("w", param.width);
                cache.put("h", param.height);
                // 100 is the same value the decoder assumes when "fs" is missing.
                if (param.spacing != 100) {
                    cache.put("fs", param.spacing);
                }
                // An absent "ff" is read back as AUTHOR by parseFontFace.
                if (param.fontFace != defaultFontFace) {
                    cache.put("ff", fontFaceName(param.fontFace));
                }
                // Omitted when it equals the value the decoder supplies for a missing "fset".
                if (!param.fontFamily.equals("ja")) {
                    cache.put("fset", param.fontFamily);
                }
                // Omitted when it equals the value the decoder supplies for a missing "stdff".
                if (!param.language.equals("sans-serif")) {
                    cache.put("stdff", param.language);
                }
                // The pagination type comes from the summary, not the parameter. On restore, any
                // value other than "none" makes the rebuilt RenderingParameter paginated.
                if (summary.paginationType != defaultPaginationType) {
                    String paginationType;  // "ttb", "rtl" のいずれか
                    switch (summary.paginationType) {
                        case NONE:
                            paginationType = "none";
                            break;
                        case TOP_TO_BOTTOM:
                            paginationType = "ttb";
                            break;
                        case RIGHT_TO_LEFT:
                            paginationType = "rtl";
                            break;
                        default:
                            throw new Error();
                    }
                    cache.put("pt", paginationType);
                }
                {
                    // RenderingSummaryの情報を記録
                    JSONObject info = new JSONObject();
                    if (!summary.finished) {
                        info.put("wm", summary.finished ? "horiz" : "vert-rl");
                    }
                    if (summary.spineIndex != -1) {
                        info.put("bg", summary.spineIndex);
                    }
                    // Each Rect edge is written only when it is non-zero, and the decoder fills
                    // missing edges with 0, so an empty Rect becomes an empty "dr". "dr" itself is
                    // always written; the decoder discards any info without it.
                    Rect drawnRect = summary.bounds;
                    JSONObject drawnRectObject = new JSONObject();
                    if (drawnRect.left != 0) {
                        drawnRectObject.put("l", drawnRect.left);
                    }
                    if (drawnRect.top != 0) {
                        drawnRectObject.put("t", drawnRect.top);
                    }
                    if (drawnRect.right != 0) {
                        drawnRectObject.put("r", drawnRect.right);
                    }
                    if (drawnRect.bottom != 0) {
                        drawnRectObject.put("b", drawnRect.bottom);
                    }
                    info.put("dr", drawnRectObject);
                    // "vp" is optional. Without it, the decoder builds ViewportData(-1, -1, 0, 0,
                    // 0, true, -1), the same sentinel values that are left out field by field
                    // here.
                    if (summary.viewport != null) {
                        ViewportData vpd = summary.viewport;
                        JSONObject vpdObject = new JSONObject();
                        if (vpd.width != -1) {
                            vpdObject.put("w", vpd.width);
                        }
                        if (vpd.height != -1) {
                            vpdObject.put("h", vpd.height);
                        }
                        if (vpd.initialScale != 0.0f) {
                            vpdObject.put("initialScale", vpd.initialScale);
                        }
                        if (vpd.minimumScale != 0.0f) {
                            vpdObject.put("mininumScale", vpd.minimumScale);
                        }
                        if (vpd.maximumScale != 0.0f) {
                            vpdObject.put("maxinumScale", vpd.maximumScale);
                        }
                        // Only false is stored, since true is the value assumed when the key is
                        // missing.
                        if (!vpd.userScalable) {
                            vpdObject.put("userScalable", vpd.userScalable);
                        }
                        if (vpd.densityDpi != -1.0f) {
                            vpdObject.put("densityDpi", vpd.densityDpi);
                        }
                        info.put("vp", vpdObject);
                    }
                    cache.put("info", info);
                }
                // An empty style sheet matches the decoder's default for a missing "css".
                if (!param.styleSheet.contentEquals("")) {
                    cache.put("css", param.styleSheet);
                }
                // -1 means unset and matches the decoder's default for "hts".
                if (param.margin != -1) {
                    cache.put("hts", param.margin);
                }
            }
            if (cache != null) {
                cacheArray.put(cache);
            }
        }
        return cacheArray;
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text, and nothing here catches it,
     * so it propagates out of encodeCache. A null from relativize comes back as null, so callers
     * can drop the path.
     */
    private String convertPath(String path) {
        URI source = URI.create(path);
        URI converted = uriConverter.relativize(source);
        return converted == null ? null : converted.toString();
    }

    /**
     * Inverse of parseFontFace for the three known faces. Any other constant throws Error.
     */
    private static String fontFaceName(FontFace fontFace) {
        switch (fontFace) {
            case AUTHOR:
                return "author";
            case SERIF:
                return "serif";
            case SANS_SERIF:
                return "sans";
            default:
                throw new Error();
        }
    }

    /**
     * Writes one object per non-single-page entry, skipping defaults as the rendering encoder
     * does. "w", "h", "do", "pts" and "nl" are written for every entry that is kept. The method is
     * static because it needs no path conversion.
     */
    private static JSONArray encodePaginationCache(Iterable<Entry<PaginationParameter, LogicalPageSide[]>> entries) throws JSONException {
        JSONArray pagetypecacheArray = new JSONArray();
        for (Map.Entry<PaginationParameter, LogicalPageSide[]> entry : entries) {
            PaginationParameter param = entry.getKey();
            if (param.singlePage) {  // 縦向きのページ分割は記録しない
                continue;
            }
            LogicalPageSide[] correspondingPageSides = entry.getValue();
            JSONObject pagetypecache = new JSONObject();
            pagetypecache.put("w", param.pageWidth);
            pagetypecache.put("h", param.pageHeight);
            pagetypecache.put("do", param.singlePage ? "port" : "land");
            if (param.fontScale != 100) {
                pagetypecache.put("fs", param.fontScale);
            }
            if (param.fontFace != defaultFontFace) {
                pagetypecache.put("ff", fontFaceName(param.fontFace));
            }
            if (!param.fontSet.equals("ja")) {
                pagetypecache.put("fset", param.fontSet);
            }
            if (!param.standardFontFamily.equals("sans-serif")) {
                pagetypecache.put("stdff", param.standardFontFamily);
            }
            // REFLOWABLE is the omitted default. Any constant without a name here throws Error.
            if (param.layoutMode != defaultLayoutMode) {
                String layoutMode;  // "reflow", "prep-adj", "prep-sep" のいずれか
                switch (param.layoutMode) {
                    case REFLOWABLE:
                        layoutMode = "reflow";
                        break;
                    case PREPAGINATED_ADJOINED:
                        layoutMode = "prep-adj";
                        break;
                    case PREPAGINATED_SEPARATE:
                        layoutMode = "prep-sep";
                        break;
                    default:
                        throw new Error();
                }
                pagetypecache.put("lm", layoutMode);
            }
            if (param.sideBySide) {  // デフォルト値falseの場合は記録を省略
                pagetypecache.put("dlss", param.sideBySide);
            }
            if (!param.pageSpread) {  // デフォルト値trueの場合は記録を省略
                pagetypecache.put("md", param.pageSpread);
            }
            if (!param.pageBreakEnabled) {  // デフォルト値trueの場合は記録を省略
                pagetypecache.put("hd", param.pageBreakEnabled);
            }
            // DEFAULT is the omitted default, so only LEFT, RIGHT and CENTER are written. The
            // decoder still accepts all four letters.
            if (param.pageSide != defaultPageSide) {
                String pageSide;  // in ["d", "l", "r", "c"]
                switch (param.pageSide) {
                    case DEFAULT:
                        pageSide = "d";
                        break;
                    case LEFT:
                        pageSide = "l";
                        break;
                    case RIGHT:
                        pageSide = "r";
                        break;
                    case CENTER:
                        pageSide = "c";
                        break;
                    default:
                        throw new Error();
                }
                pagetypecache.put("dps", pageSide);
            }
            if (param.omfPageViewType != defaultOmfPageViewType) {
                // A non-null view type is stored only by its doublePage flag, as "d" or "s". The
                // decoder rebuilds it from that letter together with the orientation in "do".
                pagetypecache.put("omf", param.omfPageViewType == null ? JSONObject.NULL : param.omfPageViewType.doublePage ? "d" : "s");
            }
            // Always written, because parsePaginationCache drops entries without a "pts" array.
            pagetypecache.put("pts", encodePageSides(correspondingPageSides));
            if (!param.userStyleSheetReflowable.contentEquals("")) {
                pagetypecache.put("css-refl", param.userStyleSheetReflowable);
            }
            if (!param.userStyleSheetPrepaginated.contentEquals("")) {
                pagetypecache.put("css-prep", param.userStyleSheetPrepaginated);
            }
            // The margin defaults 30, 30, 10 and 10 match the values the decoder uses for missing
            // "mt", "mb", "mo" and "mi".
            if (param.topMargin != 30) {
                pagetypecache.put("mt", param.topMargin);
            }
            if (param.bottomMargin != 30) {
                pagetypecache.put("mb", param.bottomMargin);
            }
            if (param.leftMargin != 10) {
                pagetypecache.put("mo", param.leftMargin);
            }
            if (param.rightMargin != 10) {
                pagetypecache.put("mi", param.rightMargin);
            }
            if (param.startIndex != -1) {
                pagetypecache.put("hts", param.startIndex);
            }
            if (param.fixedLayout) {  // デフォルト値falseの場合は記録を省略
                pagetypecache.put("emp", param.fixedLayout);
            }

            // "nl" is always written as "1" or "0". Any other mode throws Error.
            String nonLinear;
            switch(param.nonLinearSpineItemMode) {
                case SHOWN_AS_NORMAL_PAGES:
                    nonLinear = "1";
                    break;
                case HIDDEN:
                    nonLinear = "0";
                    break;
                default:
                    throw new Error();
            }
            pagetypecache.put("nl", nonLinear);

            pagetypecacheArray.put(pagetypecache);
        }
        return pagetypecacheArray;
    }

    /**
     * Maps each side to one letter, keeping length and index: RECTO to "f", VERSO to "b", SPREAD
     * to "s". Null and unmatched sides become JSON null, so positions stay aligned. For example,
     * [RECTO, null, SPREAD] becomes ["f", null, "s"].
     */
    private static JSONArray encodePageSides(LogicalPageSide[] pageSides) {
        JSONArray pageSidesArray = new JSONArray();
        for (int i = 0; i < pageSides.length; ++i) {
            Object pageSide;
            LogicalPageSide ps = pageSides[i];
            if (ps != null) {
                switch (ps) {
                    case RECTO:
                        pageSide = "f";
                        break;
                    case VERSO:
                        pageSide = "b";
                        break;
                    case SPREAD:
                        pageSide = "s";
                        break;
                    default:
                        pageSide = JSONObject.NULL;
                        break;
                }
            } else {
                pageSide = JSONObject.NULL;
            }
            pageSidesArray.put(pageSide);
        }
        return pageSidesArray;
    }

    /** rendercacheおよびpagetypecacheを復元 */
    final void restoreCache(JSONObject root, Cache rint) {
        // Parsed rendering entries are collected in a local map first and then passed one by one
        // to putSummary. An absent "rendercache" array gives an empty map and adds nothing.
        Map<RenderingParameter, RenderingSummary> rendercache;
        {
            JSONArray rendercacheArray = root.optJSONArray("rendercache");
            if (rendercacheArray == null) {
                rendercache = Collections.emptyMap();
            } else {
                rendercache = new HashMap<RenderingParameter, RenderingSummary>();
                int n = rendercacheArray.length();
                for (int i = 0; i < n; ++i) {
                    // optJSONObject returns null for elements that are not objects, so malformed
                    // items are skipped instead of aborting the whole restore.
                    JSONObject rendercacheEntry = rendercacheArray.optJSONObject(i);
                    if (rendercacheEntry == null) {
                        continue;  // invalid input
                    }

                    String path = rendercacheEntry.optString("path", "");
                    int width = rendercacheEntry.optInt("w", 0);
                    int height = rendercacheEntry.optInt("h", 0);
                    // Missing keys read as "" and 0, so this rejects entries without a path or
                    // without a positive size, for example w 0 or h -5.
                    if (path.length() == 0 || width <= 0 || height <= 0) {
                        continue;  // invalid input
                    }
                    // The stored path is relative. resolvePath makes it absolute again, and an
                    // entry whose path cannot be parsed or resolved is dropped.
                    path = resolvePath(path);
                    if (path == null) {
                        continue;
                    }
                    // A missing "fbpath" reads as null, and so does an unresolvable one. Either
                    // way the fallback becomes null and the entry is kept.
                    String fallbackPath = resolvePath(rendercacheEntry.optString("fbpath", null));

                    RendererType rendererType;
                    // An absent "rt" means the default renderer. Names other than the two matched
                    // here leave rendererType null, and the entry is skipped.
                    String rendererTypeName = rendercacheEntry.optString("rt");
                    if (rendererTypeName.length() == 0) {
                        rendererType = defaultRendererType;
                    } else if (rendererTypeName.contentEquals("webview")) {
                        rendererType = RendererType.WEBVIEW;
                    } else if (rendererTypeName.contentEquals("pdf")) {
                        rendererType = RendererType.PDF;
                    } else {
                        rendererType = null;
                    }
                    if (rendererType == null) {
                        continue;  // invalid input
                    }

                    // "fs" defaults to 100, the value the encoder omits. Zero or a negative value
                    // is rejected.
                    int fontSize = rendercacheEntry.optInt("fs", 100);
                    if (fontSize <= 0) {
                        continue;  // invalid input
                    }
                    // optString gives "" for a missing key, which parseFontFace maps to AUTHOR. An
                    // unknown name gives null and drops the entry.
                    FontFace fontFace = parseFontFace(rendercacheEntry.optString("ff"));
                    if (fontFace == null) {
                        continue;  // invalid input
                    }
                    // A missing key takes the default, but an explicitly empty string is rejected.
                    String fontSet = rendercacheEntry.optString("fset", "ja");
                    if (fontSet == null || fontSet.length() <= 0) {
                        continue;  // invalid input
                    }
                    String standardFontFamily = rendercacheEntry.optString("stdff", "sans-serif");
                    if (standardFontFamily == null || standardFontFamily.length() <= 0) {
                        continue;  // invalid input
                    }
                    PaginationType storedPaginationType;
                    // An absent "pt" means NONE. An unknown name leaves the type null and the
                    // entry is skipped.
                    String paginationTypeName = rendercacheEntry.optString("pt");
                    if (paginationTypeName.length() == 0) {
                        storedPaginationType = defaultPaginationType;
                    } else if (paginationTypeName.contentEquals("none")) {
                        storedPaginationType = PaginationType.NONE;
                    } else if (paginationTypeName.contentEquals("ttb")) {
                        storedPaginationType = PaginationType.TOP_TO_BOTTOM;
                    } else if (paginationTypeName.contentEquals("rtl")) {
                        storedPaginationType = PaginationType.RIGHT_TO_LEFT;
                    } else {
                        storedPaginationType = null;
                    }
                    if (storedPaginationType == null) {
                        continue;  // invalid input
                    }
                    // Only the paginated flag is kept in the parameter. The direction is recovered
                    // below from the writing mode in "info".
                    boolean paginated = storedPaginationType != PaginationType.NONE;
                    String css = rendercacheEntry.optString("css", "");
                    if (css == null) {
                        continue;  // invalid input
                    }
                    // "hts" defaults to -1 and "emp" to false, the values the encoders leave out.
                    int hts = rendercacheEntry.optInt("hts", -1);
                    boolean emp = rendercacheEntry.optBoolean("emp", false);
                    RenderingParameter rp = new RenderingParameter(rendererType, path, fallbackPath, width, height, paginated, fontSize, fontFace, fontSet, standardFontFamily, css, hts, emp);

                    // A summary is built only when "info" exists, has a recognized writing mode
                    // and contains a "dr" object. Otherwise it stays null and the entry is dropped
                    // below.
                    RenderingSummary renderingSummary = null;
                    JSONObject info = rendercacheEntry.optJSONObject("info");
                    if (info != null) {
                        Boolean horizontal;
                        // An absent writing mode counts as horizontal. An unknown one leaves
                        // horizontal null, so no summary is made.
                        String writingMode = info.optString("wm");
                        if (writingMode.length() == 0) {
                            horizontal = true;
                        } else if (writingMode.contentEquals("horiz")) {
                            horizontal = true;
                        } else if (writingMode.contentEquals("vert-rl")) {
                            horizontal = false;
                        } else {
                            horizontal = null;
                        }
                        if (horizontal != null) {
                            // Combines the paginated flag from "pt" with the horizontal flag from
                            // "wm".
                            PaginationType paginationType = PaginationType.fromFlags(paginated, horizontal);
                            // -1 is the value the encoder omits from "bg".
                            int backgroundColor = info.optInt("bg", -1);
                            JSONObject drawnRectObject = info.optJSONObject("dr");
                            Rect drawnRect = null;
                            if (drawnRectObject != null) {
                                int left = drawnRectObject.optInt("l", 0);
                                int top = drawnRectObject.optInt("t", 0);
                                int right = drawnRectObject.optInt("r", 0);
                                int bottom = drawnRectObject.optInt("b", 0);
                                drawnRect = new Rect(left, top, right, bottom);

                                // "vp" is read only inside the "dr" branch, so a viewport without
                                // a drawn rect is never used.
                                JSONObject vpdObject = info.optJSONObject("vp");
                                ViewportData vpd;
                                if (vpdObject != null) {
                                    int w = vpdObject.optInt("w", -1);
                                    int h = vpdObject.optInt("h", -1);
                                    // The stored scales are kept as floats, so 1.5 stays 1.5 and
                                    // 0.9 stays 0.9.
                                    float initialScale = (float) vpdObject.optDouble("initialScale", 0.0);
                                    float mininumScale = (float) vpdObject.optDouble("mininumScale", 0.0);
                                    float maxinumScale = (float) vpdObject.optDouble("maxinumScale", 0.0);
                                    boolean userScalable = vpdObject.optBoolean("userScalable", true);
                                    // The value is narrowed to float and then truncated to int, so
                                    // 240.7 becomes 240.
                                    int densityDpi = (int) (float) vpdObject.optDouble("densityDpi", -1.0);
                                    vpd = new ViewportData(w, h, initialScale, mininumScale, maxinumScale, userScalable, densityDpi);
                                } else {
                                    vpd = new ViewportData(-1, -1, 0, 0, 0, true, -1);
                                }
                                renderingSummary = new RenderingSummary(horizontal, paginationType, backgroundColor, drawnRect, vpd);
                            }
                        }
                    }
                    if (renderingSummary == null) {
                        continue;  // invalid input
                    }
                    rendercache.put(rp, renderingSummary);
                }
            }
        }
        // Summaries reach the cache only after every entry has been parsed, so a rejected entry
        // leaves nothing behind.
        for (Entry<RenderingParameter, RenderingSummary> entry : rendercache.entrySet()) {
            RenderingParameter param = entry.getKey();
            RenderingSummary summary = entry.getValue();
            rint.putSummary(param, summary);
        }

        // putIfAbsent keeps any page-side array already in the cache for an equal parameter; the
        // restored one is ignored in that case.
        Map<PaginationParameter, LogicalPageSide[]> pagetypecache = parsePaginationCache(root.optJSONArray("pagetypecache"));
        for (Entry<PaginationParameter, LogicalPageSide[]> entry : pagetypecache.entrySet()) {
            PaginationParameter paginationParameter = entry.getKey();
            LogicalPageSide[] pageSides = entry.getValue();
            rint.pageSides.putIfAbsent(paginationParameter, pageSides);
        }
    }

    /**
     * Uses the checked URI constructor and returns null on a syntax error, so a malformed stored
     * path drops its entry. A null input, such as a missing "fbpath", also gives null.
     */
    private String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        URI source;
        try {
            source = new URI(path);
        } catch (URISyntaxException e) {
            return null;
        }
        URI converted = uriConverter.resolve(source);
        return converted == null ? null : converted.toString();
    }

    /**
     * An empty string means the key was missing and gives the default AUTHOR. Unknown names give
     * null, which callers treat as invalid input.
     */
    private static BookEPUB.FontFace parseFontFace(String fontFace) {
        if (fontFace.length() == 0) {
            return defaultFontFace;
        }
        if (fontFace.contentEquals("author")) {
            return FontFace.AUTHOR;
        }
        if (fontFace.contentEquals("serif")) {
            return FontFace.SERIF;
        }
        if (fontFace.contentEquals("sans")) {
            return FontFace.SANS_SERIF;
        }
        return null;
    }

    /**
     * Builds each PaginationParameter through its Builder, skipping entries that fail a check; an
     * absent array gives an empty map. Besides the keys the encoder writes, it also reads "css",
     * "mh" and "mw", each of which sets a pair of fields at once.
     */
    private static Map<PaginationParameter, LogicalPageSide[]> parsePaginationCache(JSONArray pagetypecacheArray) {
        if (pagetypecacheArray == null) {
            return Collections.emptyMap();
        }
        Map<PaginationParameter, LogicalPageSide[]> ret = new HashMap<PaginationParameter, LogicalPageSide[]>();
        int n = pagetypecacheArray.length();
        for (int i = 0; i < n; ++i) {
            JSONObject pagetypecacheEntry = pagetypecacheArray.optJSONObject(i);
            if (pagetypecacheEntry == null) {
                continue;  // invalid input
            }
            PaginationParameter.Builder builder = new PaginationParameter.Builder();
            builder.pageWidth = pagetypecacheEntry.optInt("w", 0);
            builder.pageHeight = pagetypecacheEntry.optInt("h", 0);
            if (builder.pageWidth <= 0 || builder.pageHeight <= 0) {
                continue;  // invalid input
            }

            // "do" is required, and a missing or unknown value drops the entry. The parsed
            // orientation sets singlePage and also picks the OMF view type below.
            Boolean portrait;
            String orientation = pagetypecacheEntry.optString("do");
            if (orientation.contentEquals("port")) {
                portrait = true;
            } else if (orientation.contentEquals("land")) {
                portrait = false;
            } else {
                portrait = null;
            }
            if (portrait == null) {
                continue;  // invalid input
            }
            builder.singlePage = portrait;

            // Same rule as the rendering cache: missing means 100, and zero or negative is
            // rejected.
            builder.fontScale = pagetypecacheEntry.optInt("fs", 100);
            if (builder.fontScale <= 0) {
                continue;  // invalid input
            }
            builder.fontFace = parseFontFace(pagetypecacheEntry.optString("ff"));
            if (builder.fontFace == null) {
                continue;  // invalid input
            }
            builder.fontSet = pagetypecacheEntry.optString("fset", "ja");
            if (builder.fontSet == null || builder.fontSet.length() <= 0) {
                continue;  // invalid input
            }
            builder.standardFontFamily = pagetypecacheEntry.optString("stdff", "sans-serif");
            if (builder.standardFontFamily == null || builder.standardFontFamily.length() <= 0) {
                continue;  // invalid input
            }

            String paging = pagetypecacheEntry.optString("lm");
            // An absent "lm" means REFLOWABLE. An unknown name gives null and drops the entry.
            builder.layoutMode = paging.length() == 0 ? defaultLayoutMode : paging.contentEquals("reflow") ? LayoutMode.REFLOWABLE : paging.contentEquals("prep-adj") ?
                    LayoutMode.PREPAGINATED_ADJOINED : paging.contentEquals("prep-sep") ? LayoutMode.PREPAGINATED_SEPARATE : null;
            if (builder.layoutMode == null) {
                continue;  // invalid input
            }
            // A missing "dlss" means false, the value the encoder omits.
            builder.sideBySide = pagetypecacheEntry.optBoolean("dlss", false);

            PageSide pageSide;
            String pageSideName = pagetypecacheEntry.optString("dps");
            // An absent "dps" means DEFAULT. Any letter other than d, l, r or c drops the entry.
            if (pageSideName.length() == 0) {
                pageSide = defaultPageSide;
            } else if (pageSideName.contentEquals("d")) {
                pageSide = PageSide.DEFAULT;
            } else if (pageSideName.contentEquals("l")) {
                pageSide = PageSide.LEFT;
            } else if (pageSideName.contentEquals("r")) {
                pageSide = PageSide.RIGHT;
            } else if (pageSideName.contentEquals("c")) {
                pageSide = PageSide.CENTER;
            } else {
                pageSide = null;
            }
            if (pageSide == null) {
                continue;  // invalid input
            }
            builder.defaultPageSide = pageSide;

            // Both default to true, matching the values the encoder omits for "md" and "hd".
            builder.pageSpread = pagetypecacheEntry.optBoolean("md", true);
            builder.pageBreakEnabled = pagetypecacheEntry.optBoolean("hd", true);

            BookEPUB.OMFPageViewType omfPageViewType;
            String omfName = pagetypecacheEntry.optString("omf");
            // An absent key gives the null default. An unknown letter also gives null but does not
            // reject the entry.
            omfPageViewType = omfName.length() == 0 ? defaultOmfPageViewType : omfName.equals("s") ? BookEPUB.OMFPageViewType.fromOrientation(portrait, false) : omfName.equals("d") ?
                    BookEPUB.OMFPageViewType.fromOrientation(portrait, true) : null;
            builder.omfPageViewType = omfPageViewType;

            // A non-empty "css" sets both style sheets to the same value and overrides "css-refl"
            // and "css-prep".
            String css = pagetypecacheEntry.optString("css", "");
            if (css == null || css.isEmpty()) {
                builder.userStyleSheetLocationReflowable = pagetypecacheEntry.optString("css-refl", "");
                builder.userStyleSheetLocationPrepaginated = pagetypecacheEntry.optString("css-prep", "");
            } else {
                builder.userStyleSheetLocationReflowable = css;
                builder.userStyleSheetLocationPrepaginated = css;
            }
            // A shared "mh" applies to top and bottom alike when it is non-negative and not 30;
            // otherwise "mt" and "mb" are read separately. For example, {"mh": 20} gives 20 and
            // 20, while {"mh": 30, "mt": 5} gives top 5 and bottom 30.
            builder.topMargin = pagetypecacheEntry.optInt("mh", 30);
            if (builder.topMargin < 0 || builder.topMargin == 30) {
                builder.topMargin = pagetypecacheEntry.optInt("mt", 30);
                if (builder.topMargin < 0) {
                    continue;  // invalid input
                }
                builder.bottomMargin = pagetypecacheEntry.optInt("mb", 30);
                if (builder.bottomMargin < 0) {
                    continue;  // invalid input
                }
            } else {
                builder.bottomMargin = builder.topMargin;
            }
            // Same pattern for the sides. {"mw": 4} gives 4 on both sides; otherwise "mo" and "mi"
            // are read, each defaulting to 10.
            builder.leftMargin = pagetypecacheEntry.optInt("mw", 10);
            if (builder.leftMargin < 0 || builder.leftMargin == 10) {
                builder.leftMargin = pagetypecacheEntry.optInt("mo", 10);
                if (builder.leftMargin < 0) {
                    continue;  // invalid input
                }
                builder.rightMargin = pagetypecacheEntry.optInt("mi", 10);
                if (builder.rightMargin < 0) {
                    continue;  // invalid input
                }
            } else {
                builder.rightMargin = builder.leftMargin;
            }
            builder.startIndex = pagetypecacheEntry.optInt("hts", -1);
            builder.fixedLayout = pagetypecacheEntry.optBoolean("emp", false);

            NonLinearSpineItemMode nl;
            // A missing "nl" means "1", shown as normal pages. An unrecognized value does not
            // reject the entry and leaves the mode null in the builder.
            String nlValue = pagetypecacheEntry.optString("nl", "1");
            if (nlValue.contentEquals("0")) {
                nl = NonLinearSpineItemMode.HIDDEN;
            } else if (nlValue.contentEquals("1")) {
                nl = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
            } else {
                nl = null;
            }
            builder.nonLinearSpineItemMode = nl;

            PaginationParameter paginationParameter = builder.build();
            // A missing "pts" array drops the entry, but an empty array is kept as a zero-length
            // result.
            LogicalPageSide[] pageSides = parsePageSides(pagetypecacheEntry.optJSONArray("pts"));
            if (pageSides == null) {
                continue;
            }

            // A later entry with an equal parameter replaces an earlier one in this map.
            ret.put(paginationParameter, pageSides);
        }
        return ret;
    }

    /**
     * Inverse of encodePageSides: "f", "b" and "s" become RECTO, VERSO and SPREAD. Anything else,
     * including JSON null, becomes a null element at the same index. A missing array gives null.
     */
    private static LogicalPageSide[] parsePageSides(JSONArray pageSidesArray) {
        if (pageSidesArray == null) {
            return null;
        }
        int n = pageSidesArray.length();
        LogicalPageSide[] pageSides = new LogicalPageSide[n];
        for (int i = 0; i < n; ++i) {
            String pageSide = pageSidesArray.optString(i);
            pageSides[i] = pageSide.contentEquals("f") ? LogicalPageSide.RECTO : pageSide.contentEquals("b") ? LogicalPageSide.VERSO : pageSide.contentEquals("s") ?
                    LogicalPageSide.SPREAD : null;
        }
        return pageSides;
    }
}
