/*
 * Opens an EPUB container through a ContentReader and parses its package document into an
 * EpubMetadata. The public constructor fetches the decrypted content key from EpubDRMManager,
 * creates and opens the reader, then runs prepare. prepare reads META-INF/container.xml to find
 * the root file path and passes it to parseMetadata. parseMetadata builds the spine page list with
 * fallback chains, then a table of contents from either a nav document or an NCX file, matching
 * entries against those pages. The static isReflowable helpers reuse only the container lookup and
 * a layout check, without parsing metadata.
 */
package jp.quatenex.linemanga.android.epub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class EpubManager {
    /**
     * Shared by every parsing step. It is set by the constructors and read by getRootFilePath,
     * checkReflowable and both TOC parsers.
     */
    protected ContentReader reader;

    public final EpubMetadata getMetadata() {
        return metadata;
    }

    public final ContentReader getReader() {
        return reader;
    }

    /**
     * Filled only by prepare, so it stays null on instances from the private or protected
     * constructors until prepare runs.
     */
    protected EpubMetadata metadata;

    /**
     * Wraps a reader the caller owns and uses it only for the layout check. The reader is neither
     * opened nor closed here.
     */
    private EpubManager(ContentReader reader) {
        this.reader = reader;
    }

    /**
     * Opens the file with a null key. Only isReflowable(String) uses this constructor, and it
     * closes the reader afterwards.
     */
    private EpubManager(File file) throws IOException {
        reader = ContentReaderFactory.createReader(file, null);
        reader.open();
    }

    protected EpubManager() {
    }

    /**
     * A null cryptKey passes a null key to the factory. A non-null one looks up the stored key,
     * which is itself null when no license record exists.
     */
    public EpubManager(Context context, String filePath, String bookId, String cryptKey) throws EpubException, IOException {
        reader = ContentReaderFactory.createReader(new File(filePath),
                (cryptKey != null) ? EpubDRMManager.getInstance().getDecryptedKey(context, bookId, cryptKey) : null);
        reader.open();
        // If parsing fails, the reader is closed before the exception is rethrown, so a failed
        // constructor leaves no open reader. An IOException from creating or opening the reader is
        // not caught here.
        try {
            prepare();
        } catch (EpubException e) {
            reader.close();
            throw e;
        }
    }

    /**
     * Closes the reader in finally, so the file is released whether the check returns or throws.
     */
    public static boolean isReflowable(String filePath) throws EpubException, IOException {
        EpubManager manager = new EpubManager(new File(filePath));
        try {
            return manager.checkReflowable();
        } finally {
            manager.reader.close();
        }
    }

    /**
     * Does not close the reader; the caller keeps ownership.
     */
    public static boolean isReflowable(ContentReader reader) throws EpubException {
        return new EpubManager(reader).checkReflowable();
    }

    /**
     * Any failure, including runtime errors from missing XML elements, is wrapped in one
     * EpubException with the original as its cause.
     */
    protected final void prepare() throws EpubException {
        try {
            String rootItemPath = getRootFilePath();
            metadata = parseMetadata(rootItemPath);
        } catch (Exception e) {
            throw new EpubException("error(prepareForEpub)", e);
        }
    }

    /**
     * A book counts as reflowable unless its metadata has an element with property
     * rendition:layout whose text is pre-paginated, compared ignoring case. A missing metadata
     * element also means reflowable.
     */
    private boolean checkReflowable() throws EpubException {
        String rootItemPath = getRootFilePath();
        InputStream isntream = reader.getItemStream(rootItemPath);
        if (isntream == null) {
            throw new EpubException("could not get rootfile");
        }
        EpubXmlParser xmlParser = new EpubXmlParser(isntream);
        EpubXmlElement metada = xmlParser.root.findChild("metadata", false);
        if (metada != null) {
            EpubXmlElement layout = metada.findChildByAttribute("property", "rendition:layout");
            if (layout != null && "pre-paginated".equalsIgnoreCase(layout.bodyText)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the rootfile element that findChild returns and requires its full-path attribute, for
     * example OEBPS/content.opf. Without that attribute, parsing cannot continue.
     */
    private String getRootFilePath() throws EpubException {
        String result = null;

        InputStream inputStream = reader.getItemStream("META-INF/container.xml");

        if (inputStream == null) {
            throw new EpubException("could not get META-INF/container.xml");
        }

        EpubXmlParser xmlParser = new EpubXmlParser(inputStream);

        EpubXmlElement rootfile = xmlParser.root.findChild("rootfile", true);
        if (rootfile != null && rootfile.attributes != null) {
            result = rootfile.attributes.get("full-path");
        }
        if (result == null) {
            throw new EpubException("full-path attribute for rootfile does not exist");
        }
        return result;
    }

    private EpubMetadata parseMetadata(String rootItemPath) throws EpubException {
        EpubMetadata result = new EpubMetadata();
        try {
            // Item hrefs are relative to the package file's folder. For OEBPS/content.opf this is
            // OEBPS; a root file at the top level gives null, and hrefs are then used unchanged.
            String dirPath = new File(rootItemPath).getParent();

            InputStream inputStream = reader.getItemStream(rootItemPath);

            if (inputStream == null) {
                throw new EpubException("could not get rootfile");
            }

            EpubXmlParser xmlParser = new EpubXmlParser(inputStream);

            EpubXmlElement metadata = xmlParser.root.findChild("metadata", false);
            // If the package has no metadata element, this dereference throws, and the catch below
            // turns the error into an EpubException.
            EpubXmlElement title = metadata.findChild("title", false);
            EpubXmlElement creator = metadata.findChild("creator", false);
            EpubXmlElement publisher = metadata.findChild("publisher", false);

            if (title != null) {
                result.title = title.bodyText;
            }

            if (creator != null) {
                result.author = creator.bodyText;
            }

            if (publisher != null) {
                result.publisher = publisher.bodyText;
            }

            // Records only that the omf:version property has non-null body text, not its value.
            EpubXmlElement omfv = metadata.findChildByAttribute("property", "omf:version");
            if (omfv != null && omfv.bodyText != null) {
                result.omfVersion = true;
            }

            EpubXmlElement spine = xmlParser.root.findChild("spine", false);
            // Direction keeps its ToRight default unless the spine attribute is exactly rtl.
            if (spine != null && spine.attributes != null && "rtl".equals(spine.attributes.get("page-progression-direction"))) {
                result.direction = EpubMetadata.EpubDirection.ToLeft;
            }

            EpubXmlElement manifest = xmlParser.root.findChild("manifest", false);
            // Both spine and manifest are required, and the spine must yield at least one usable
            // page; otherwise parsing fails.
            if (spine != null && manifest != null) {
                result.pages = parseSpinePages(dirPath, spine, manifest);
                if (result.pages.isEmpty()) {
                    throw new EpubException("no item exists in spine");
                }
            } else {
                throw new EpubException("spine or manifest does not exist");
            }

            // A nav item in the manifest takes precedence, and the NCX file is used only when
            // there is none. Either way tocList stays null if the chosen item lacks an href.
            EpubXmlElement navEl = manifest.findChildByAttribute("properties", "nav");
            if (navEl != null && navEl.attributes != null) {
                String navPath = navEl.attributes.get("href");
                if (navPath != null) {
                    result.tocList = parseNavToc(navPath, dirPath, result.pages);
                }
            } else {
                EpubXmlElement ncxEl = manifest.findChildByAttribute("media-type", "application/x-dtbncx+xml");
                if (ncxEl != null && ncxEl.attributes != null) {
                    String ncxPath = ncxEl.attributes.get("href");
                    if (ncxPath != null) {
                        result.tocList = parseNcxToc(ncxPath, dirPath, result.pages);
                    }
                }
            }

        } catch (Exception e) {
            // Rethrows with the message only, so the original cause is not attached to the new
            // exception.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            throw new EpubException(e.getMessage());
        }
        return result;
    }

    /**
     * Walks the spine itemrefs in order and resolves each idref to a manifest item. Itemrefs with
     * no attributes, an unknown id, a missing href or a path that fails to normalize are skipped
     * silently, so the list can be shorter than the spine.
     */
    private List<EpubPageInfo> parseSpinePages(String dirPath, EpubXmlElement spine, EpubXmlElement manifest) {
        List<EpubPageInfo> result = new ArrayList<>();
        List<EpubXmlElement> itemrefs = spine.findChildren("itemref", false);
        for (EpubXmlElement itemref : itemrefs) {
            if (itemref.attributes == null) {
                continue;
            }
            String id = itemref.attributes.get("idref");
            if (id == null) {
                continue;
            }
            EpubXmlElement item = manifest.findChildByAttribute("id", id);
            if (item == null || item.attributes == null) {
                continue;
            }
            EpubPageInfo pageInfo = new EpubPageInfo();
            id = item.attributes.get("href");
            if (id == null) {
                continue;
            }

            try {
                if (dirPath != null) {
                    // Example: dirPath OEBPS and href text/p1.xhtml give OEBPS/text/p1.xhtml
                    // before normalization.
                    id = new File(dirPath, id).getPath();
                }
                pageInfo.setPath(EpubUtils.normalizePath(id));
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                continue;
            }

            pageInfo.mediaType = item.attributes.get("media-type");

            String properties = itemref.attributes.get("properties");
            if (properties != null) {
                // These are substring checks on the properties value. If both spread values
                // appear, left wins.
                if (properties.contains("page-spread-left")) {
                    pageInfo.spreadSide = EpubPageInfo.EpubPageSpreadSide.Left;
                } else if (properties.contains("page-spread-right")) {
                    pageInfo.spreadSide = EpubPageInfo.EpubPageSpreadSide.Right;
                }
            }

            pageInfo.fallback = findFallbackPage(dirPath, manifest, item);

            result.add(pageInfo);
        }
        return result;
    }

    /**
     * Follows the manifest fallback attribute recursively to build a chain of alternative pages.
     * The chain ends at the first item without a resolvable fallback or whose path fails to
     * normalize.
     */
    private EpubPageInfo findFallbackPage(String dirPath, EpubXmlElement manifest, EpubXmlElement item) {
        if (item.attributes == null) {
            return null;
        }
        String id = item.attributes.get("fallback");
        if (id == null) {
            return null;
        }
        EpubXmlElement fallbackItem = manifest.findChildByAttribute("id", id);
        if (fallbackItem == null || fallbackItem.attributes == null) {
            return null;
        }
        id = fallbackItem.attributes.get("href");
        if (id == null) {
            return null;
        }
        EpubPageInfo fallbackPageInfo = new EpubPageInfo();
        String path = id;
        try {
            if (dirPath != null) {
                path = new File(dirPath, path).getPath();
            }
            fallbackPageInfo.setPath(EpubUtils.normalizePath(path));
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            return null;
        }

        fallbackPageInfo.mediaType = fallbackItem.attributes.get("media-type");

        fallbackPageInfo.fallback = findFallbackPage(dirPath, manifest, fallbackItem);

        return fallbackPageInfo;
    }

    /**
     * Reads the nav document relative to the package folder and uses only the first nav element
     * whose type attribute is absent or equals toc, ignoring case. patchList is the spine page
     * list.
     */
    private List<EpubTocInfo> parseNavToc(String navPath, String dirPath, List<?> patchList) {
        List<EpubTocInfo> result = new ArrayList<>();

        try {
            File file = new File(dirPath, navPath);
            String navDir = file.getParent();

            String xhtmlPath = EpubUtils.normalizePath(file.getPath());

            EpubXmlParser xmlParser = new EpubXmlParser(this.reader.getItemStream(xhtmlPath));

            List<EpubXmlElement> navs = xmlParser.root.findChildren("nav", true);
            // Counts only anchors that match a spine page, starting at 1, so the numbering has no
            // gaps.
            int playOrder = 1;
            for (EpubXmlElement nav : navs) {

                String type = nav.attributes == null ? null : nav.attributes.get("type");
                if (type == null || "toc".equalsIgnoreCase(type)) {
                    List<EpubXmlElement> anchors = nav.findChildren("a", true);
                    for (EpubXmlElement anchor : anchors) {
                        if (anchor.attributes == null) {
                            continue;
                        }
                        navPath = anchor.attributes.get("href");
                        if (navPath == null) {
                            continue;
                        }

                        EpubTocInfo tocInfo = new EpubTocInfo();

                        if (navDir != null) {
                            // Anchor hrefs are resolved against the nav document's own folder, not
                            // the package folder.
                            navPath = new File(navDir, navPath).getPath();
                        }
                        tocInfo.setPath(EpubUtils.normalizePath(navPath));

                        // Keeps only entries whose path equals a spine page under the list's
                        // equals. pageIndex records the first matching position.
                        if (patchList.contains(tocInfo)) {
                            tocInfo.label = anchor.bodyText;
                            tocInfo.playOrder = playOrder;
                            tocInfo.pageIndex = patchList.indexOf(tocInfo);
                            result.add(tocInfo);
                            playOrder++;
                        }
                    }

                    break;
                }
            }
        } catch (Exception e) {
            // An error midway still returns the entries collected so far, because result is filled
            // in place.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            DebugLog.log("error(parse toc with nav):%s", e.getMessage());
        }
        return result;
    }

    /**
     * Reads the NCX navMap and turns each navPoint whose content src matches a spine page into a
     * TOC entry, keeping the file's own playOrder values.
     */
    private List<EpubTocInfo> parseNcxToc(String ncxPath, String dirPath, List<?> patchList) {
        List<EpubTocInfo> result = new ArrayList<>();

        try {
            File file = new File(dirPath, ncxPath);
            String navDir = file.getParent();

            ncxPath = file.getPath();
            ncxPath = EpubUtils.normalizePath(ncxPath);

            EpubXmlParser xmlParser = new EpubXmlParser(this.reader.getItemStream(ncxPath));

            EpubXmlElement navMap = xmlParser.root.findChild("navMap", true);
            if (navMap != null) {

                List<EpubXmlElement> navPoints = navMap.findChildren("navPoint", false);
                for (EpubXmlElement navPoint : navPoints) {

                    EpubXmlElement content = navPoint.findChild("content", false);
                    if (content == null || content.attributes == null) {
                        continue;
                    }
                    String contentPath = content.attributes.get("src");
                    if (contentPath == null) {
                        continue;
                    }
                    EpubTocInfo tocInfo = new EpubTocInfo();

                    if (navDir != null) {
                        contentPath = new File(navDir, contentPath).getPath();
                    }
                    tocInfo.setPath(EpubUtils.normalizePath(contentPath));

                    if (patchList.contains(tocInfo)) {
                        EpubXmlElement navLabel = navPoint.findChild("text", true);

                        tocInfo.label = (navLabel != null) ? navLabel.bodyText : null;
                        if (navPoint.attributes != null) {
                            String orderValue = navPoint.attributes.get("playOrder");
                            if (orderValue != null) {
                                // A non-numeric playOrder throws here. The outer catch then ends
                                // the loop, and the entries gathered before it are returned.
                                tocInfo.playOrder = Integer.parseInt(orderValue);
                            }
                        }

                        tocInfo.pageIndex = patchList.indexOf(tocInfo);

                        result.add(tocInfo);
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            DebugLog.log("error(parse toc with ncx):%s", e.getMessage());
        }
        return result;
    }
}
