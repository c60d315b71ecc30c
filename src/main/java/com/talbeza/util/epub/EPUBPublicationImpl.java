/*
 * Exposes one EPUB publication whose package document sits at a relative path inside an OCF
 * container, reading every entry through the container's openEntry. The package document is parsed
 * lazily by ensurePackageLoaded, and the accessors go through it, falling back to an empty array,
 * an empty list or null when the package cannot be loaded. Manifest hrefs are resolved against the
 * root file URI to give container-relative paths for spine entries and fallback chains. The NCX
 * table of contents is parsed on demand and kept in ncx, while the navigation document is parsed
 * again on each getNavigationList call.
 */
package com.talbeza.util.epub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The implementation of {@link EPUBPublication} backed by an OPF package document.
 */
class EPUBPublicationImpl implements EPUBPublication {
    /**
     * The package document, the NCX and the navigation document are all opened through this
     * container's openEntry, using decoded container-relative paths.
     */
    protected OCFContainer container;
    /** URI to the root file of this publication, relative to the container root. */
    private final URI rootFileUri;
    
    /**
     * Set before the first load attempt, so a package document that cannot be opened is not
     * retried; later calls just find packageDocument still null.
     */
    private boolean packageLoaded = false;
    /**
     * Null until loaded or when loading failed; ensurePackageLoaded returning true means it is
     * non-null.
     */
    protected OPFPackageDocument packageDocument;
    /**
     * Stays null until an NCX parse completes, so an absent or failed NCX is looked up again on
     * each getTableOfContents call.
     */
    protected NCX ncx;
    /**
     * Set as a side effect of getTableOfContents; loadNavigationLists uses its own local variable
     * of the same name and leaves this field untouched.
     */
    private URI navigationUri;
    
    /**
     * Null and empty inputs both map to the shared empty list, which lets the constructors below
     * take null type lists; other lists are copied first, so later changes to the caller's list do
     * not show through.
     */
    static public <T> List<T> copyUnmodifiable(List<T> obj) {
        if (obj == null || obj.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<T>(obj));
    }
    
    /**
     * Creates an {@link EPUBPublicationImpl}. 
     * @param container  the container of the publication
     * @param rootFileP  <code>full-path</code> in <code>META-INF/container.xml</code>
     */
    public EPUBPublicationImpl(OCFContainer container, String rootFileP) throws IOException {
        this.container = container;
        try {
            URI rootFilePath = new URI(rootFileP);
            if (!isRelativeFilePath(rootFilePath))
                throw new URISyntaxException(rootFileP, "Root file path must be a relative path");
            
            rootFileUri = rootFilePath;
        } catch (URISyntaxException e) {
            // Malformed and non-relative paths both reach callers as FileNotFoundException, with
            // the URISyntaxException kept as its cause through initCause.
            IOException ex = new FileNotFoundException();
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * @param uri a URI
     * @return the decoded path of the URI if it is a relative file path, or null otherwise.
     */
    private static String getRelativePath(URI uri) {
        // A null, absolute, authority-bearing, rooted, query or fragment URI gives null here,
        // which is how a failed resolveItemUri becomes a null path.
        if (!isRelativeFilePath(uri)) {
            return null;
        }
        // getPath returns the decoded path, so an href like "a%20b.xhtml" becomes "a b.xhtml", the
        // form handed to openEntry.
        return uri.getPath();
    }
    
    /**
     * @param uri
     * @return whether the URI is a relative reference such as 'dir/root.opf' or '../dir2' with
     * neither query nor fragment.
     */
    private static boolean isRelativeFilePath(URI uri) {
        return isRelativeReference(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }
    
    private static boolean isRelativeReference(URI uri) {
        // "//host/x" carries an authority and "/x" a rooted path; both are rejected so that
        // results stay relative to the container root.
        return uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null &&
                uri.getRawPath() != null && !uri.getRawPath().startsWith("/");
    }
    
    /** Resolve the item's href with the root file and returns URI relative to the container root. */
    private URI resolveItemUri(OPFPackageDocument.OPFItem item) {
        try {
            URI itemUri = new URI(item.href);
            return rootFileUri.resolve(itemUri);
        } catch (URISyntaxException e) {
            return null; // The item's href must be URI-reference, but sometimes it is illegal.
        }
    }
    
    /**
     * Null when the href is malformed or does not resolve to a relative file path, so spine and
     * manifest entries for remote resources carry a null path.
     */
    private String resolveItemPath(OPFPackageDocument.OPFItem item) {
        return getRelativePath(resolveItemUri(item));
    }
    
    /**
     * Ensure this.packageDocument is set up. 
     * @return if packageDocument setup is succeeded
     */
    private boolean ensurePackageLoaded() {
        if (!packageLoaded) {
            packageLoaded = true;
            try {
                // The OPF is opened by the decoded root file path; a null stream from the
                // container, or an IOException (which is printed), leaves packageDocument null.
                InputStream opfInputStream = container.openEntry(rootFileUri.getPath());
                if (opfInputStream != null) {
                    this.packageDocument = new OPFPackageDocument(opfInputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return packageDocument != null;
    }
    
    @Override
    public final SpineItemRef[] getSpineItemRefs() {
        // Without a package the spine is an empty array rather than null.
        if (!ensurePackageLoaded()) {
            return new SpineItemRef[0];
        }
        
        // Silently ignore any <itemref idref> that does not exist in <manifest id> elements
        OPFPackageDocument doc = this.packageDocument;
        List<OPFPackageDocument.OPFItemRef> itemRefs = new ArrayList<OPFPackageDocument.OPFItemRef>();
        // The first pass keeps only itemrefs that doc.getItem can resolve, so the array below is
        // sized exactly and holds no null entries.
        for (OPFPackageDocument.OPFItemRef itemRef : doc.spine) {
            if (doc.getItem(itemRef) != null) {
                // This itemref has its referent in the package.
                itemRefs.add(itemRef);
            }
        }
        
        SpineItemRef[] spineItems = new SpineItemRef[itemRefs.size()];
        {
            int i = 0;
            for (OPFPackageDocument.OPFItemRef itemRef : itemRefs) {
                // getItem is non-null here because of the filter above, but path can still be null
                // for an href that is not a relative file path.
                OPFPackageDocument.OPFItem item = doc.getItem(itemRef);
                String id = itemRef.id;
                String idref = itemRef.idref;
                String path = resolveItemPath(item);
                String mediaType = item.mediaType;
                SpreadLayoutSpec spreadLayout = itemRef.spec;
                boolean linear = itemRef.linear;
                // The array index is evaluated before the right-hand side, so the first kept
                // itemref goes into slot 0 with position 2, the second into slot 1 with 4, and the
                // third into slot 2 with 6.
                spineItems[i] = new SpineItemRefImpl(id, path, mediaType, spreadLayout, ++i * 2, idref, linear);
            }
        }
        return spineItems;
    }

    @Override
    public final PageProgressionDirection getPageProgressionDirection() {
        if (!ensurePackageLoaded()) return null;
        return packageDocument.pageProgressionDirection;
    }
    
    /**
     * An inner (non-static) class, because getManifestItems calls the enclosing publication's
     * getFallbackItems.
     */
    protected class SpineItemRefImpl implements EPUBPublication.SpineItemRef {
        
        private final String id;
        private final String path;
        private final String mediaType;
        private final SpreadLayoutSpec spreadLayout;
        /**
         * Even number assigned by getSpineItemRefs: twice the 1-based index among the kept
         * itemrefs.
         */
        private final int position;
        private final String idref;
        private final boolean linear;
        
        public SpineItemRefImpl(String id, String path, String mediaType, SpreadLayoutSpec spreadLayout, int position, String idref, boolean linear) {
            this.id = id;
            this.path = path;
            this.mediaType = mediaType;
            this.spreadLayout = spreadLayout;
            this.position = position;
            this.idref = idref;
            this.linear = linear;
        }
        
        @Override
        public final SpreadLayoutSpec getSpreadLayout() {
            return spreadLayout;
        }

        @Override
        public final int getPosition() {
            return position;
        }

        @Override
        public final ManifestItem[] getManifestItems() {
            // Recomputed on each call by walking the fallback chain that starts at this itemref's
            // idref.
            return getFallbackItems(idref);
        }
        
        @Override
        public final boolean isLinear() {
            return linear;
        }
    }
    
    @Override
    public final String getTitle() {
        if (!ensurePackageLoaded()) return null;
        
        return packageDocument.title;
    }
    
    @Override
    public final String[] getAuthors() {
        if (!ensurePackageLoaded()) return new String[0];
        return packageDocument.creators;
    }
    
    @Override
    public final Date getPublicationDate() {
        if (!ensurePackageLoaded()) return null;
        return packageDocument.date;
    }
    
    @Override
    public final NavPoint[] getTableOfContents() {
        // Lazily parse NCX
        if (this.ncx == null && ensurePackageLoaded()) {
            // The NCX is found through the spine's toc idref, which names a manifest item; if any
            // link in toc, item, resolved URI or stream is missing, ncx stays null.
            OPFPackageDocument.OPFItemRef tocItemRef = packageDocument.toc;
            if (tocItemRef != null) {
                OPFPackageDocument.OPFItem navItem = packageDocument.items.get(tocItemRef.idref);
                if (navItem != null) {
                    navigationUri = resolveItemUri(navItem);
                    if (navigationUri != null) {
                        InputStream navInputStream = null;
                        try {
                            navInputStream = container.openEntry(navigationUri.getPath());
                            if (navInputStream != null) {
                                // Content src values resolve against the NCX file's own location:
                                // for "OEBPS/toc.ncx", src "ch1.xhtml#s2" becomes
                                // "OEBPS/ch1.xhtml#s2".
                                URIFilter filter = new RelativeURIFilter(navigationUri);
                                NCXParser parser = new NCXParser(filter);
                                InputSource input = new InputSource(navInputStream);
                                // The handler is created separately and given the parser's filter;
                                // navPoints build up in the handler during parsing and are wrapped
                                // unmodifiable afterwards.
                                NCXParser.ParserHandler handler = new NCXParser.ParserHandler(parser.uriFilter);
                                parser.parser.parse(input, handler);
                                // ncx is assigned only after a complete parse, so a SAXException
                                // partway through leaves no partial table of contents.
                                this.ncx = new NCX(Collections.unmodifiableList(handler.navPoints));
                            }
                        } catch (IOException e) {
                            // no table of contents
                        } catch (SAXException e) {
                            // no table of contents
                        } finally {
                            // The stream is closed whether parsing succeeded or threw, and a close
                            // failure is swallowed so it cannot discard a parsed result.
                            if (navInputStream != null) {
                                try {
                                    navInputStream.close();
                                } catch (IOException e) {
                                    // close failure is not critical
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (this.ncx == null) {
            return new NavPoint[0];
        }
        
        // Flatten list of navpoints and sort the list with play order.
        List<NCX.NavPoint> ncxNavPoints = new ArrayList<NCX.NavPoint>();
        ncxNavPoints.addAll(this.ncx.navPoints);
        NCX.NavPoint[] navPoints = new NCX.NavPoint[ncxNavPoints.size()];
        navPoints = ncxNavPoints.toArray(navPoints);
        // Ascending playOrder; Arrays.sort on objects is stable, so entries sharing a value, such
        // as several defaulted to 1, keep document order. The parser stores values of at least 1,
        // so the comparator's subtraction stays in range.
        Arrays.sort(navPoints, NCX.playOrderComparator);
        
        // Converts the NCX.NavPoint[] to NavPoint[] for type check
        NavPoint[] toc = new NavPoint[navPoints.length];
        // The copy gives callers an array whose runtime component type is the NavPoint interface,
        // so storing any NavPoint into it cannot raise ArrayStoreException.
        System.arraycopy(navPoints, 0, toc, 0, navPoints.length);
        return toc;
    }
    
    /**
     * Parses the navigation document and gathers all navigation lists in the publication.
     * @return the navigation list, or null if there is none.
     */
    private NavigationList[] loadNavigationLists() {
        // This local shadows the field, so looking up the navigation document does not overwrite
        // the NCX location.
        URI navigationUri;
        // When the package is unavailable or names no nav item, navigationUri stays null, and
        // getRelativePath below turns that into a null path.
        if (this.ensurePackageLoaded() && packageDocument.navItem != null) {
            navigationUri = resolveItemUri(packageDocument.navItem);
        } else {
            navigationUri = null;
        }
        
        // Lazily parse the navigation document
        List<NavigationList> navigationLists = null;
        InputStream navigationInput = null;
        try {
            // A null or non-relative URI gives a null path, so no entry is opened and
            // navigationLists stays null.
            String path = getRelativePath(navigationUri);
            if (path != null) {
                navigationInput = container.openEntry(path);
            }
            if (navigationInput != null) {
                // Links inside the navigation document resolve against its own location, as for
                // the NCX.
                URIFilter filter = new RelativeURIFilter(navigationUri);
                NavigationDocumentParser parser = new NavigationDocumentParser();
                InputSource input = new InputSource(navigationInput);
                List<NavigationList> foundLists = new ArrayList<NavigationList>();
                // Lists are exposed only after a full parse, so a parse error gives null rather
                // than a partial set.
                parser.parser.parse(input, new NavigationDocumentParser.Handler(filter, foundLists));
                navigationLists = Collections.unmodifiableList(foundLists);
            }
        } catch (IOException e) {
            return null;
        } catch (SAXException e) {
            return null;
        } finally {
            if (navigationInput != null) {
                try {
                    navigationInput.close();
                } catch (IOException e) {
                    // close failure is not critical
                }
            }
        }
       
        // Null when no navigation document was read; a document containing no lists gives an empty
        // array instead.
        if (navigationLists == null) {
            return null;
        }
        NavigationList[] list = new NavigationList[navigationLists.size()];
        navigationLists.toArray(list);
        return list;
    }
    
    @Override
    public final NavigationList getNavigationList(final String type) {
        // The navigation document is parsed afresh on each call, because nothing is cached between
        // calls.
        NavigationList[] lists = loadNavigationLists();
        
        if (lists == null) return null;
        
        for (NavigationList list : lists) {
            // The first list, in the order the handler collected them, with any type exactly equal
            // to type is returned; type must not be null because contentEquals dereferences its
            // argument.
            for (String listType : list.getTypes()) {
                if (listType.contentEquals(type)) {
                    return list;
                }
            }
        }
        return null;
    }
    
    /**
     * Walks the package's fallback chain from the item with id idref and produces one
     * ManifestItemImpl per item in iteration order; an unloaded package gives an empty array.
     */
    public final ManifestItem[] getFallbackItems(String idref) {
        if (!ensurePackageLoaded()) {
            return new ManifestItem[0];
        }
        
        OPFPackageDocument doc = this.packageDocument;
        // FallbackChainIterator is an inner class of OPFPackageDocument, so it is created with
        // doc.new and bound to this package document.
        Iterator<OPFPackageDocument.OPFItem> chainIterator = doc.new FallbackChainIterator(idref);
        List<ManifestItemImpl> manifestItems = new ArrayList<ManifestItemImpl>(); 
        while (chainIterator.hasNext()) {
            OPFPackageDocument.OPFItem item = chainIterator.next();
            String id = item.id;
            String path = resolveItemPath(item);
            String href = item.href;
            String mediaType = item.mediaType;
            // href keeps the raw manifest value, while path is the resolved container-relative
            // form and may be null.
            manifestItems.add(new ManifestItemImpl(id, path, href, mediaType));
        }
        ManifestItem[] fallbackItems = new ManifestItem[manifestItems.size()];
        manifestItems.toArray(fallbackItems);
        return fallbackItems;
    }
    
    @Override
    public final List<String> getMetadata(String reservedName) {
        // A fresh empty list when the package is unavailable; otherwise whatever metaProperties
        // maps reservedName to, returned directly.
        if (!ensurePackageLoaded()) {
            return new ArrayList<String>();
        }
        
        return packageDocument.metaProperties.get(reservedName);
    }
    
    /**
     * This implementation of {@link URIFilter} uses the given URI as the base URI of
     * URI-references and resolves them against it.
     */
    final static class RelativeURIFilter implements URIFilter {
        private final URI baseUri;
        
        /**
         * A null base is rejected here, so resolve can use baseUri without checking it.
         */
        public RelativeURIFilter(URI baseUri) {
            if (baseUri == null) {
                throw new NullPointerException();
            }
            this.baseUri = baseUri;
        }
        
        @Override
        public final URI resolve(String ref) {
            // Strings that are not URI references give null, which NCXParser replaces with an
            // empty URI.
            URI uri = null;
            try {
                uri = new URI(ref);
            } catch (URISyntaxException e) {
                return null;
            }
            
            String rawPath = uri.getRawPath();
            // Only the fully empty reference "" takes this branch; "#s2" also has an empty path
            // but carries a fragment, so resolve gives the base with that fragment, for example
            // "OEBPS/toc.ncx#s2".
            if (rawPath != null && rawPath.length() == 0 && uri.getScheme() == null
                    && uri.getRawAuthority() == null && uri.getRawQuery() == null
                    && uri.getRawFragment() == null) {
                // an empty reference refers to baseUri itself
                return baseUri;
            }
            return baseUri.resolve(uri);
        }
    }
    
    /**
     * This implementation of manifest item.
     * The type of property of id, path and mediaType is String.
     */
    static class ManifestItemImpl implements ManifestItem {
        /**
         * path is container-relative and may be null when the href did not resolve to a relative
         * file path.
         */
        public ManifestItemImpl(String id, String path, String href, String mediaType) {
            this.id = id;
            this.path = path;
            this.href = href;
            this.mediaType = mediaType;
        }

        /** The Id for this item. */
        private final String id;

        /** The path for this item relative to the root of the container. */
        private final String path;

        /** The href of this manifest item. */
        private final String href;
        
        /** The MIME media type of the data identified by this manifest item. */
        private final String mediaType;
        
        @Override
        public final String getId() {
            return id;
        }
        
        @Override
        public final String getPath() {
            return path;
        }
        
        @Override
        public final String getMediaType() {
            return mediaType;
        }   
    }
    
    /**
     * This implementation of navigation list.
     */
    public static final class NavigationListImpl implements EPUBPublication.NavigationList {
        private final String id;
        private final List<? extends NavigationItem> items;
        
        private final List<String> types;
        
        /**
         * Both lists are copied through copyUnmodifiable, so null becomes empty and the caller's
         * lists can be reused afterwards.
         */
        public NavigationListImpl(String id, List<? extends NavigationItem> items, List<String> types) {
            this.id = id;
            this.items = EPUBPublicationImpl.copyUnmodifiable(items);
            this.types = EPUBPublicationImpl.copyUnmodifiable(types);
        }
        
        @Override
        public final NavigationItem[] getItems() {
            // Each call returns a fresh array, so callers can modify it without affecting this
            // list.
            NavigationItem[] array = new NavigationItem[this.items.size()];
            return this.items.toArray(array);
        }
        
        @Override
        public final String[] getTypes() {
            String[] array = new String[this.types.size()];
            return this.types.toArray(array);
        }
    }
    
    public static class NavigationItemImpl implements EPUBPublication.NavigationItem {
        private final String label;
        private final URI uri;
        
        private final int depth;
        private final boolean expanded;
        
        private final List<String> types;
        
        /**
         * The label must be non-null and depth at least 0; uri may be null, and then getHref is
         * null too.
         */
        public NavigationItemImpl(String label, URI uri, int depth, List<String> types, boolean expanded) {
            if (label == null) {
                throw new NullPointerException();
            }
            if (depth < 0) {
                throw new IllegalArgumentException();
            }
            this.label = label;
            this.uri = uri;
            this.depth = depth;
            this.types = EPUBPublicationImpl.copyUnmodifiable(types);
            this.expanded = expanded;
        }
        
        @Override
        public final String getLabel() {return label;}
        
        @Override
        public final URI getUri() {return uri;}
        
        @Override
        public final String getHref() {
            // toASCIIString percent-encodes non-ASCII characters as UTF-8, so a path "é.xhtml"
            // comes out as "%C3%A9.xhtml".
            return uri == null ? null : uri.toASCIIString();
        }
    
        @Override
        public final int getDepth() {return this.depth;}
        
        @Override
        public final boolean isExpanded() {return this.expanded;}
    }
}
