/*
 * Turns an EPUB page into a decoded Bitmap and fills in link regions where the page defines them.
 * loadBitmap gets a stream from loadImageStream, which serves image items directly. For XHTML, XML
 * and SVG pages, loadImageStream parses the markup for the first img, or failing that an svg image
 * reference, and resolves it against the page's directory. It also stores src and linkInfoList on
 * pageInfo from an image map or from SVG anchors. Other media types, and markup with neither img
 * nor svg, move pageInfo to its fallback entry when one exists and yield no stream. loadBitmap
 * buffers the stream, picks a sample size from the image width, and retries the decode on memory
 * errors.
 */
package jp.quatenex.linemanga.android.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.NeloUtil;

public class EpubContentsLoader {
    /**
     * Created once with the class and handed out by getInstance.
     */
    private static EpubContentsLoader instance = new EpubContentsLoader();

    private EpubContentsLoader() {
    }

    private InputStream loadImageStream(EpubPageInfo pageInfo, ContentReader contentReader) {
        // The lock covers both the ContentReader calls and the changes made to pageInfo, which
        // persist between calls.
        synchronized (this) {
            InputStream inputStream;
            try {
                if ("image/jpeg".equals(pageInfo.mediaType) || "image/png".equals(pageInfo.mediaType) || "image/gif".equals(pageInfo.mediaType)) {
                    // When the item is absent, open is called on the reader and null is returned,
                    // so this call yields no bitmap.
                    if (contentReader.containsItem(pageInfo.getPath())) {
                        inputStream = contentReader.getItemStream(pageInfo.getPath());
                    } else {
                        contentReader.open();
                        inputStream = null;
                    }
                } else if ("text/html".equals(pageInfo.mediaType) || "application/xhtml+xml".equals(pageInfo.mediaType) || "application/xml".equals(pageInfo.mediaType) || "text/xml".equals(pageInfo.mediaType) || "image/svg+xml".equals(pageInfo.mediaType)) {
                    inputStream = null;
                    // Markup is parsed only while src is unset. Once a call has stored src, later
                    // calls go straight to the referenced image.
                    if (pageInfo.src == null) {
                        if (contentReader.containsItem(pageInfo.getPath())) {
                            EpubXmlParser parser = new EpubXmlParser(contentReader.getItemStream(pageInfo.getPath()));
                            EpubXmlElement imgElement = parser.root.findChild("img", true);
                            // An img without attributes counts as no img, and the svg path is
                            // tried instead.
                            if (imgElement == null || imgElement.attributes == null) {
                                EpubXmlElement svgElement = parser.root.findChild("svg", true);
                                if (svgElement != null) {
                                    EpubXmlElement imageElement = svgElement.findChild("image", true);
                                    if (!(imageElement == null || imageElement.attributes == null)) {
                                        // The svg image's href becomes src. Links are still read
                                        // from the svg's anchors when no image element is found.
                                        pageInfo.src = imageElement.attributes.get("href");
                                    }
                                    pageInfo.linkInfoList = getSvgLinks(svgElement, EpubUtils.normalizePath(new File(pageInfo.getPath()).getParent()));
                                } else if (pageInfo.fallback != null) {
                                    // Without img or svg, pageInfo moves to its fallback item
                                    // while src stays null. This call therefore returns null, and
                                    // a later call works with the fallback's path and media type.
                                    pageInfo.setPath(pageInfo.fallback.getPath());
                                    pageInfo.mediaType = pageInfo.fallback.mediaType;
                                    pageInfo.anchorTag = pageInfo.fallback.anchorTag;
                                    pageInfo.fallback = pageInfo.fallback.fallback;
                                }
                            } else {
                                pageInfo.src = imgElement.attributes.get("src");
                                String usemap = imgElement.attributes.get("usemap");
                                // Only usemap values of the form "#name" with a non-empty name are
                                // followed. The map is matched by name ignoring case, and the
                                // first match wins.
                                if (usemap != null && usemap.startsWith("#") && usemap.length() > 1) {
                                    String mapName = usemap.substring(1);
                                    for (EpubXmlElement mapElement : parser.root.findChildren("map", true)) {
                                        String name = mapElement.attributes.get("name");
                                        if (name != null && name.equalsIgnoreCase(mapName)) {
                                            pageInfo.linkInfoList = getImageMapLinks(imgElement, mapElement, EpubUtils.normalizePath(new File(pageInfo.getPath()).getParent()));
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            contentReader.open();
                        }
                    }
                    if (pageInfo.src != null) {
                        // src is taken relative to the directory of the page file before the
                        // reader is asked for it.
                        String itemPath = EpubUtils.toNormalizedPath(new File(new File(pageInfo.getPath()).getParent(), pageInfo.src));
                        if (contentReader.containsItem(itemPath)) {
                            inputStream = contentReader.getItemStream(itemPath);
                        } else {
                            contentReader.open();
                        }
                    }
                } else {
                    // Any other media type moves pageInfo to its fallback, if there is one, and
                    // this call returns null.
                    if (pageInfo.fallback != null) {
                        pageInfo.setPath(pageInfo.fallback.getPath());
                        pageInfo.mediaType = pageInfo.fallback.mediaType;
                        pageInfo.anchorTag = pageInfo.fallback.anchorTag;
                        pageInfo.fallback = pageInfo.fallback.fallback;
                    }
                    inputStream = null;
                }
            } catch (Exception e) {
                // Any failure, parse errors included, is logged and turns into a null stream.
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                DebugLog.debug("error(could not get an image):%s", e.getMessage());
                inputStream = null;
            }
            return inputStream;
        }
    }

    /**
     * Builds links from the rect areas of an image map. Each link's imageRect is the img's
     * declared size, and its targetRect holds the area's coords. Returns null when the size is
     * missing or not positive, or when no area yields a link.
     */
    private static ArrayList<EpubLinkInfo> getImageMapLinks(EpubXmlElement imgElement, EpubXmlElement mapElement, final String baseDir) {
        ArrayList<EpubLinkInfo> arrayList = new ArrayList<>();
        try {
            List<EpubXmlElement> areas = mapElement.findChildren("area", true);
            if (!areas.isEmpty()) {
                RectF rectF = parseSizeRect(imgElement.attributes.get("width"), imgElement.attributes.get("height"));
                if (rectF != null) {
                    if (!(rectF.width() > 0.0f && rectF.height() > 0.0f)) {
                        return null;
                    }
                    for (EpubXmlElement area : areas) {
                        String shape = area.attributes.get("shape");
                        // Only the rect shape is read; any other shape, such as circle or poly, is
                        // skipped.
                        if (shape != null && "rect".equalsIgnoreCase(shape)) {
                            String href = area.attributes.get("href");
                            String coords = area.attributes.get("coords");
                            if (!(href == null || coords == null)) {
                                String[] split = coords.split(",");
                                // coords needs exactly four comma-separated numbers. For example,
                                // "0,0,400,300" gives left 0, top 0, right 400 and bottom 300, in
                                // the img's width and height space.
                                if (split != null && split.length == 4) {
                                    EpubLinkInfo epubLinkInfo = new EpubLinkInfo();
                                    // Absolute http or https hrefs are kept as they are; every
                                    // other href is resolved against baseDir.
                                    if (href.startsWith("http://") || href.startsWith("https://")) {
                                        epubLinkInfo.setPath(href);
                                    } else {
                                        epubLinkInfo.setPath(EpubUtils.toNormalizedPath(new File(baseDir, href)));
                                    }
                                    // Every link from this map shares the same imageRect object.
                                    epubLinkInfo.imageRect = rectF;
                                    RectF targetRect = new RectF();
                                    targetRect.left = Float.parseFloat(split[0]);
                                    targetRect.top = Float.parseFloat(split[1]);
                                    targetRect.right = Float.parseFloat(split[2]);
                                    targetRect.bottom = Float.parseFloat(split[3]);
                                    epubLinkInfo.targetRect = targetRect;
                                    arrayList.add(epubLinkInfo);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // malformed attributes: keep the links collected so far
        }
        // An empty result is returned as null, so callers see either links or null, never an empty
        // list.
        return arrayList.isEmpty() ? null : arrayList;
    }

    /**
     * Builds links from svg anchors that wrap a rect element. The coordinate space comes from
     * viewBox when present, and otherwise from the width and height attributes.
     */
    private static ArrayList<EpubLinkInfo> getSvgLinks(EpubXmlElement svgElement, final String baseDir) {
        RectF rectF;
        ArrayList<EpubLinkInfo> arrayList = new ArrayList<>();
        try {
            List<EpubXmlElement> anchors = svgElement.findChildren("a", true);
            if (!anchors.isEmpty()) {
                String viewBox = svgElement.attributes.get("viewBox");
                if (viewBox != null) {
                    // viewBox splits on single whitespace or comma characters, so "10 20 800 600"
                    // gives left 10, top 20, right 810 and bottom 620. Doubled separators produce
                    // more than four parts, and then no rect and no links.
                    String[] split = viewBox.split("[\\s,]");
                    if (split == null || split.length != 4) {
                        rectF = null;
                    } else {
                        rectF = new RectF();
                        rectF.left = Float.parseFloat(split[0]);
                        rectF.top = Float.parseFloat(split[1]);
                        rectF.right = rectF.left + Float.parseFloat(split[2]);
                        rectF.bottom = rectF.top + Float.parseFloat(split[3]);
                    }
                } else {
                    rectF = parseSizeRect(svgElement.attributes.get("width"), svgElement.attributes.get("height"));
                }
                // A missing space, or one with zero or negative width or height, drops all links.
                if (rectF == null || !(rectF.width() > 0.0f && rectF.height() > 0.0f)) {
                    return null;
                }
                // move the view box to the origin and keep its offset for the link rects
                rectF.right -= rectF.left;
                rectF.bottom -= rectF.top;
                // For viewBox "10 20 800 600", imageRect becomes (0, 0, 800, 600), with offsets 10
                // and 20 kept for the rects below.
                float offsetX = rectF.left;
                float offsetY = rectF.top;
                rectF.top = 0.0f;
                rectF.left = 0.0f;
                for (EpubXmlElement anchor : anchors) {
                    String href = anchor.attributes.get("href");
                    EpubXmlElement rectElement = anchor.findChild("rect", true);
                    if (!(href == null || rectElement == null)) {
                        String x = rectElement.attributes.get("x");
                        String y = rectElement.attributes.get("y");
                        String width = rectElement.attributes.get("width");
                        String height = rectElement.attributes.get("height");
                        if (!(x == null || y == null || width == null || height == null)) {
                            EpubLinkInfo epubLinkInfo = new EpubLinkInfo();
                            if (href.startsWith("http://") || href.startsWith("https://")) {
                                epubLinkInfo.setPath(href);
                            } else {
                                epubLinkInfo.setPath(EpubUtils.toNormalizedPath(new File(baseDir, href)));
                            }
                            // Every link from this svg shares the same imageRect object.
                            epubLinkInfo.imageRect = rectF;
                            RectF targetRect = new RectF();
                            // Rect positions are shifted by the viewBox origin. For example, x 110
                            // with offsetX 10 gives left 100, and width 50 then gives right 150.
                            targetRect.left = Float.parseFloat(x) - offsetX;
                            targetRect.top = Float.parseFloat(y) - offsetY;
                            targetRect.right = targetRect.left + Float.parseFloat(width);
                            targetRect.bottom = targetRect.top + Float.parseFloat(height);
                            epubLinkInfo.targetRect = targetRect;
                            arrayList.add(epubLinkInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // malformed attributes: keep the links collected so far
        }
        return arrayList.isEmpty() ? null : arrayList;
    }

    private static RectF parseSizeRect(String width, String height) {
        if (isValidSize(width) && isValidSize(height)) {
            // The value is lowercased and "px" is removed before parsing, so "800PX" and "800"
            // both give 800. A non-numeric value containing px still passes isValidSize and throws
            // NumberFormatException here, which the callers' catch blocks absorb.
            float parseFloat = Float.parseFloat(width.toLowerCase().replaceAll("px", ""));
            float parseFloat2 = Float.parseFloat(height.toLowerCase().replaceAll("px", ""));
            return new RectF(0.0f, 0.0f, parseFloat, parseFloat2);
        }
        return null;
    }

    /**
     * Accepts any string containing px in any case without checking the number, or any string that
     * Float.parseFloat accepts.
     */
    private static boolean isValidSize(String str) {
        if (str == null) {
            return false;
        }
        if (str.toLowerCase().contains("px")) {
            return true;
        }
        try {
            Float.parseFloat(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static EpubContentsLoader getInstance() {
        return instance;
    }

    /**
     * Returns null when there is no stream or the stream is empty, when reading or decoding throws
     * an Exception, or when decoding yields nothing.
     */
    public final Bitmap loadBitmap(EpubPageInfo epubPageInfo, ContentReader contentReader) {
        InputStream loadImageStream = loadImageStream(epubPageInfo, contentReader);
        Bitmap bitmap = null;
        if (loadImageStream != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole item is copied into memory in 8192-byte chunks, because
                // decodeByteArray needs the full bytes for both passes.
                while (true) {
                    int read = loadImageStream.read(buffer, 0, 8192);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                if (byteArrayOutputStream.size() == 0) {
                    return null;
                }
                byteArrayOutputStream.flush();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This first pass only fills outWidth and outHeight; no pixels are allocated.
                BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size(), options);
                int sampleSize = 1;
                // Images wider than 1300 pixels get a sample size of width / 1300 + 1, so a width
                // of 2800 gives 3.
                if (options.outWidth > 1300) {
                    sampleSize = options.outWidth / 1300 + 1;
                    options.inSampleSize = sampleSize;
                }
                int retry = 0;
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                // on OutOfMemoryError retry with a larger sample size, at most three attempts
                while (retry < 3) {
                    try {
                        // Each retry raises the sample size by one, so the example above tries 3,
                        // then 4, then 5.
                        options.inSampleSize = sampleSize + retry;
                        bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size(), options);
                        break;
                    } catch (OutOfMemoryError e) {
                        // On the third failure the error is rethrown. Being an Error, it passes by
                        // the Exception handler below and leaves loadBitmap after the finally
                        // block closes the stream.
                        if (retry == 2) {
                            // report at most once every two hours
                            if (System.currentTimeMillis() - NeloUtil.reportTimestamp > 7200000L) {
                                NeloUtil.logWithClass(NeloUtil.NeloDebugLevel.INFO, e, getClass(), "OutOfMemoryError: outWidth" + options.outWidth + " outHeight: " + options.outHeight);
                                NeloUtil.reportTimestamp = System.currentTimeMillis();
                            }
                            throw e;
                        }
                        retry++;
                    }
                }
            } catch (Exception e) {
                // Read and decode exceptions are only logged, and bitmap stays null.
                DebugLog.debug("------ Loading image with Exception : %s", e.getMessage());
            } finally {
                try {
                    // The stream is closed on every path once it was obtained, including the early
                    // return for an empty stream.
                    loadImageStream.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }
}
