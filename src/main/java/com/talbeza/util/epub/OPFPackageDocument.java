/*
 * Reads an EPUB package document with a namespace-aware SAX parser and stores its metadata,
 * manifest items, spine and page-layout settings in this object. The constructor fills a
 * ChainedHandler with small handlers, each watching one kind of element; every SAX event goes to
 * all of them in the order they were added, and each writes to fields of the enclosing object.
 * Prefixes declared on the package element are added to the shared namespace map, which expandName
 * and getNamespaceOf then use to resolve property names. Each itemref reads the manifest map and
 * the document-wide layout fields as they stand when that itemref is reached, so only meta and
 * item elements before it can affect its spine entry. getSupportedItem walks an item's fallback
 * chain to the first supported media type.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OPFPackageDocument {
    /**
     * Tried in order, from most to least specific, and the first format that parses wins. For
     * example, "2012-05-01" fails the first four patterns because the 'T' is missing and matches
     * "yyyy-MM-dd"; "2012-05" falls through to "yyyy-MM".
     */
    private static final DateFormat DATE_FORMATS[] = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"), new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH"), new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy-MM"), new SimpleDateFormat("yyyy") };

    /** mapping from namespace prefix to namespace URI */
    private final Map<String, String> namespaces = new HashMap<String, String>();

    /**
     * Taken from the first title element only; later title elements are ignored.
     */
    String title;
    Date date;
    /**
     * Empty until endDocument, which copies the collected creator texts in document order; toArray
     * allocates a new array of the right size because this one has length zero.
     */
    String[] creators = {};
    private String[] languages = {};
    /** text of the description element whose id is 'ebpaj-guide' (may be null) */
    private String description = null;
    /** EBPAJ guide version */
    String guideVersion = null;

    /** mapping from item.id to OPFItem */
    final Map<String, OPFItem> items = new HashMap<String, OPFItem>();
    /**
     * Built from the spine's toc attribute, with linear false and the default layout spec.
     */
    OPFItemRef toc = null;
    /** item whose properties contains 'nav' (may be null) */
    OPFItem navItem = null;
    /** item whose properties contains the ACCESS 'metadata' property (may be null) */
    private OPFItem metadataItem = null;
    /**
     * One entry per itemref that has an idref, in document order.
     */
    final List<OPFItemRef> spine = new ArrayList<OPFItemRef>();
    /**
     * Stays null if the spine has no page-progression-direction, or if its value is anything other
     * than "ltr" or "rtl".
     */
    PageProgressionDirection pageProgressionDirection = null;

    /**
     * These five are document-wide values from meta elements, and UNDEFINED when there is none;
     * createSpreadLayoutSpec uses each one when an itemref does not set its own value.
     */
    SpreadLayoutSpec.DeviceOrientation deviceOrientation =
            SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    SpreadLayoutSpec.RenditionLayout renditionLayout =
            SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    SpreadLayoutSpec.RenditionSpread renditionSpread =
            SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    SpreadLayoutSpec.AccessScroll accessScroll =
            SpreadLayoutSpec.AccessScroll.UNDEFINED;
    SpreadLayoutSpec.AccessOrientation accessOrientation =
            SpreadLayoutSpec.AccessOrientation.UNDEFINED;

    /**
     * createSpreadLayoutSpec consults this only when both the itemref and the document-wide value
     * are UNDEFINED.
     */
    private SpreadLayoutSpec.DeviceOrientation fallbackDeviceOrientation =
            SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    /**
     * DOUBLE and FULL change the default spread of reflowable itemrefs, and the value is also
     * passed to every SpreadLayoutSpec.
     */
    private SpreadLayoutSpec.PageSpread pageSpread =
            SpreadLayoutSpec.PageSpread.AUTO;
    /**
     * When true, reflowable itemrefs with no viewport and no image content default to the
     * prepaginated layout.
     */
    private boolean prepaginatedByDefault = false;
    /**
     * When true, every itemref takes the fixed defaults: prepaginated, no spread, scroll both
     * ways, both orientations.
     */
    private boolean prepaginated = false;
    /**
     * If non-null, parsed into a ViewportProperties for each itemref.
     */
    private String viewportMeta = null;

    /** mapping from local names of ACCESS meta properties to their values */
    final Map<String, List<String>> metaProperties = new HashMap<String, List<String>>();

    /** Parses the XML document of OPF package-document from the input stream that is passed to the
     * argument, and initialize the fields of this object with the parsing results. Note that this
     * method closes the input stream before completion.
     *
     * @param in Must not be null
     * @exception NullPointerException if [in] is null
     * @throws IOException if an error occurs while reading from the input stream */
    public OPFPackageDocument(InputStream in) throws IOException {
        namespaces.put("dcterms",    "http://purl.org/dc/terms/");
        namespaces.put("epubsc",     "http://idpf.org/epub/vocab/sc/#");
        namespaces.put("marc",       "http://id.loc.gov/vocabulary/");
        namespaces.put("media",      "http://www.idpf.org/epub/vocab/overlays/#");
        namespaces.put("onix",       "http://www.editeur.org/ONIX/book/codelists/current.html#");
        namespaces.put("rendition",  "http://www.idpf.org/vocab/rendition/#");
        namespaces.put("schema",     "http://schema.org/");
        namespaces.put("xsd",        "http://www.w3.org/2001/XMLSchema#");
        // Namespace URI specific to this implementation
        namespaces.put("access",     "http://www.access-company.com/2012/layout#");

        // Checked before any parser work, so a null stream fails with NullPointerException before
        // anything is set up.
        if (in == null) {
            throw new NullPointerException();
        }

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed because every handler matches on the local name, which a parser that is not
            // namespace-aware may leave empty.
            factory.setNamespaceAware(true);
            // External entities and the external DTD are turned off where the parser supports it.
            // An unsupported feature is ignored and parsing goes on.
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            SAXParser parser = factory.newSAXParser();
            // Handlers run in the order added; several of them rely on the prefix handler having
            // seen the package element first.
            ChainedHandler handler = new ChainedHandler();
            handler.handlers.add(new DefaultHandler() {
                    public void startElement(String uri, String localname, String qname,
                            Attributes attributes) throws SAXException {
                        if (localname.equals("package")) {
                            String prefixes = attributes.getValue("prefix");
                            if (prefixes != null) {
                                // Reads whitespace-separated "prefix: uri" pairs; for example, "a:
                                // urn:a b: urn:b" yields the pairs (a, urn:a) and (b, urn:b).
                                Matcher m = Pattern.compile("(\\S+): +(\\S+)")
                                        .matcher(prefixes);
                                while (m.find()) {
                                    String prefix = m.group(1);
                                    String name = m.group(2);
                                    boolean add = true;
                                    // Declaring rendition with its base URI, which lacks the
                                    // trailing '#', would make "rendition:layout" expand to a name
                                    // that no rendition handler matches, so that one declaration
                                    // is skipped and the built-in entry stays.
                                    if (prefix.equals("rendition")
                                            && name.equals(
                                                "http://www.idpf.org/vocab/rendition/")) {
                                        // keep the built-in rendition namespace
                                        add = false;
                                    }
                                    if (add) {
                                        namespaces.put(prefix, name);
                                    }
                                }
                            }
                        }
                    }
                });
            handler.handlers.add(new SimpleCharactorsHandler("title") {
                    protected final void handleText(String text) {
                        title = text;
                        // Turning the handler off makes startElement skip later title elements, so
                        // the first one wins.
                        enabled = false; // ignore second 'title'
                    }
                });
            handler.handlers.add(new SimpleCharactorsHandler("creator") {
                    // can be multiple
                    private List<String> list = new ArrayList<String>();
                    protected final void handleText(String text) {
                        list.add(text);
                    }
                    public void endDocument() throws SAXException {
                        // Filled only at endDocument, so creators stays empty until the whole
                        // document has been parsed.
                        creators = list.toArray(creators);
                    }
                });
            handler.handlers.add(new SimpleCharactorsHandler("date") {
                    protected final void handleText(String text) {
                        // parseDate gives null when no format matches; only the first date element
                        // is read.
                        date = parseDate(text);
                        enabled = false; // ignore second 'date'
                    }
                });
            handler.handlers.add(new SimpleCharactorsHandler("language") {
                    // can be multiple
                    private List<String> list = new ArrayList<String>();
                    protected final void handleText(String text) {
                        list.add(text);
                    }
                    public void endDocument() throws SAXException {
                        languages = list.toArray(languages);
                    }
                });
            // Unlike title, this handler stays on, so if several descriptions have the matching id
            // the last one wins.
            handler.handlers.add(new SimpleCharactorsHandler("description") {
                    protected final void handleText(String text) {
                        description = text;
                    }
                    public void startElement(String uri, String localname, String qname,
                            Attributes attributes) throws SAXException {
                        String id = attributes.getValue("id");
                        if (id == null) {
                            return; // only the EBPAJ guide description is read
                        }
                        // Text capture starts only through super.startElement, so descriptions
                        // with any other id are never read.
                        if (id.equals("ebpaj-guide")) {
                            super.startElement(uri, localname, qname, attributes);
                        }
                    }
                });
            // Each MetaPropertyHandler stays on, so if a property appears more than once the last
            // meta wins.
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.idpf.org/vocab/rendition/#layout") {
                    protected final void handleText(String text) {
                        renditionLayout = SpreadLayoutSpec.RenditionLayout.parse(text);
                    }
                });
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.idpf.org/vocab/rendition/#spread") {
                    protected final void handleText(String text) {
                        renditionSpread = SpreadLayoutSpec.RenditionSpread.parse(text);
                    }
                });
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.ebpaj.jp/guide-version") {
                    protected final void handleText(String text) {
                        guideVersion = text;
                    }
                });
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.access-company.com/2012/layout#scroll") {
                    protected final void handleText(String text) {
                        accessScroll = SpreadLayoutSpec.AccessScroll.parse(text);
                    }
                });
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.access-company.com/2012/layout#orientation") {
                    protected final void handleText(String text) {
                        accessOrientation = SpreadLayoutSpec.AccessOrientation.parse(text);
                    }
                });
            handler.handlers.add(new MetaPropertyHandler(
                    "http://www.idpf.org/vocab/rendition/#orientation") {
                    protected final void handleText(String text) {
                        deviceOrientation = SpreadLayoutSpec.DeviceOrientation.parse(text);
                    }
                });
            // Collects every meta in the two access namespaces, keyed by local name only, so the
            // same local name from either namespace goes into one list.
            handler.handlers.add(new ACCESSMetaPropertyHandler() {
                    protected final void handleProperty(String name, String value) {
                        List<String> list = metaProperties.containsKey(name)
                                ? metaProperties.get(name) : new ArrayList<String>();
                        list.add(value);
                        metaProperties.put(name, list);
                    }
                });
            handler.handlers.add(new DefaultHandler() {
                    public void startElement(String uri, String localname, String qname,
                            Attributes attributes) throws SAXException {
                        if (localname.equals("item")) {
                            String id = attributes.getValue("id");
                            String mediaType = attributes.getValue("media-type");
                            String href = attributes.getValue("href");
                            String fallback = attributes.getValue("fallback");
                            // The non-short-circuit | still evaluates all three checks; the
                            // outcome is the same as with ||.
                            if (id == null | mediaType == null | href == null) {
                                // items without id, media-type or href are skipped
                                return;
                            }
                            OPFItem item = new OPFItem(id, mediaType, href, fallback);
                            // A later item with the same id replaces the earlier one.
                            items.put(id, item);
                            String properties = attributes.getValue("properties");
                            // The nav test comes first, so an item listing both properties becomes
                            // only navItem.
                            if (hasProperty(
                                    "http://idpf.org/epub/vocab/package/#nav", properties)) {
                                navItem = item;
                            } else if (hasProperty(
                                    "http://www.access-company.com/2012/layout#metadata",
                                    properties)) {
                                metadataItem = item;
                            }
                        }
                    }
                });
            handler.handlers.add(new DefaultHandler() {
                    public void startElement(String uri, String localname, String qname,
                            Attributes attributes) throws SAXException {
                        if (localname.equals("itemref")) {
                            String id = attributes.getValue("id");
                            String idref = attributes.getValue("idref");
                            String linearStr = attributes.getValue("linear");
                            String properties = attributes.getValue("properties");
                            // A missing linear attribute or "yes" gives true; "no" or any other
                            // value gives false.
                            boolean linear = (linearStr == null || linearStr.equals("yes"));
                            String osViewport = viewportMeta;
                            // An itemref without idref adds nothing to the spine.
                            if (idref != null) {
                                ViewportProperties viewport = (osViewport != null)
                                        ? ViewportProperties.parse(osViewport) : null;
                                // Resolved through the fallback chain to the first item with a
                                // supported media type, or null; with null, the image check below
                                // is skipped.
                                OPFItem item = getSupportedItem(idref);
                                SpreadLayoutSpec spec;
                                // These are only defaults; createSpreadLayoutSpec lets the
                                // itemref's own properties and the document-wide meta values win
                                // over them.
                                if (prepaginated) {
                                    spec = createSpreadLayoutSpec(properties, viewport,
                                            SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                                            SpreadLayoutSpec.RenditionSpread.NONE,
                                            SpreadLayoutSpec.AccessScroll.BOTH,
                                            SpreadLayoutSpec.AccessOrientation.BOTH);
                                } else {
                                    SpreadLayoutSpec.RenditionLayout layout =
                                            SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
                                    SpreadLayoutSpec.RenditionSpread spread =
                                            SpreadLayoutSpec.RenditionSpread.AUTO;
                                    SpreadLayoutSpec.AccessScroll scroll =
                                            SpreadLayoutSpec.AccessScroll.NONE;
                                    SpreadLayoutSpec.AccessOrientation orientation =
                                            SpreadLayoutSpec.AccessOrientation.BOTH;
                                    // Checked in priority order: a positive viewport width or
                                    // height, then image content, then prepaginatedByDefault. For
                                    // example, an itemref that resolves to an image/png item and
                                    // has no viewport gets the prepaginated default.
                                    if (viewport != null && (viewport.width > 0
                                            || viewport.height > 0)) {
                                        layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                                    } else if (item != null && isImageMediaType(item.mediaType)) {
                                        layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                                    } else if (prepaginatedByDefault) {
                                        layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                                    }
                                    // DOUBLE gives BOTH and FULL gives NONE; any other value keeps
                                    // AUTO.
                                    switch (pageSpread) {
                                        case DOUBLE:
                                            spread = SpreadLayoutSpec.RenditionSpread.BOTH;
                                            break;
                                        case FULL:
                                            spread = SpreadLayoutSpec.RenditionSpread.NONE;
                                            break;
                                        default:
                                    }
                                    spec = createSpreadLayoutSpec(properties, viewport,
                                            layout, spread, scroll, orientation);
                                }
                                OPFItemRef itemRef = new OPFItemRef(id, idref, linear, spec);
                                spine.add(itemRef);
                            }
                        }
                    }
                });
            handler.handlers.add(new DefaultHandler() {
                    public void startElement(String uri, String localname, String qname,
                            Attributes attributes) throws SAXException {
                        if (localname.equals("spine")) {
                            String toc = attributes.getValue("toc");
                            if (toc != null) {
                                // The qualified name is needed because the local variable toc
                                // hides the field.
                                OPFPackageDocument.this.toc = new OPFItemRef(toc);
                            }
                            String dir = attributes.getValue("page-progression-direction");
                            if (dir != null) {
                                // Any value other than "ltr" or "rtl" stores null.
                                pageProgressionDirection = dir.equals("ltr")
                                        ? PageProgressionDirection.LEFT_TO_RIGHT
                                        : dir.equals("rtl")
                                        ? PageProgressionDirection.RIGHT_TO_LEFT : null;
                            }
                        }
                    }
                });
            // All SAX events go to the chained handler, and from there to every registered
            // handler.
            parser.parse(in, handler);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as an unrecoverable environment
            // problem, not a document problem.
            throw new Error(e);
        } catch (SAXException e) {
            // parse errors are ignored
        } finally {
            // Runs on every path, including IOException, so the caller never has to close the
            // stream.
            in.close();
        }
    }

    /** Turns off a parser feature where the parser supports it. */
    private static void disableFeature(SAXParserFactory factory, String feature) {
        try {
            // Called before newSAXParser, so the setting applies to the parser created from this
            // factory.
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not know this feature
        }
    }

    /**
     * Resolves each setting in three levels: the itemref's own property, then the document-wide
     * meta field, then the default passed in (orientation instead falls back to
     * fallbackDeviceOrientation and then BOTH).
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, ViewportProperties viewport,
            SpreadLayoutSpec.RenditionLayout defaultLayout,
            SpreadLayoutSpec.RenditionSpread defaultSpread,
            SpreadLayoutSpec.AccessScroll defaultScroll,
            SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        SpreadLayoutSpec.PageSide p;
        // Left and right are matched in the package namespace, so plain "page-spread-left" works;
        // center needs the rendition prefix, as in "rendition:page-spread-center".
        if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left", properties)) {
            p = SpreadLayoutSpec.PageSide.LEFT;
        } else if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right",
                properties)) {
            p = SpreadLayoutSpec.PageSide.RIGHT;
        } else if (hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center",
                properties)) {
            p = SpreadLayoutSpec.PageSide.CENTER;
        } else {
            p = SpreadLayoutSpec.PageSide.DEFAULT;
        }
        // getPropertyValue returns the text after "orientation-", or null when the property is
        // absent; what parse returns for null is defined in SpreadLayoutSpec.
        SpreadLayoutSpec.DeviceOrientation d = SpreadLayoutSpec.DeviceOrientation.parse(
                getPropertyValue("http://www.idpf.org/vocab/rendition/#orientation", properties));
        if (d == SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            if (deviceOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
                d = deviceOrientation;
            } else if (fallbackDeviceOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
                d = fallbackDeviceOrientation;
            } else {
                d = SpreadLayoutSpec.DeviceOrientation.BOTH;
            }
        }

        // For example, the property "rendition:layout-pre-paginated" gives the string
        // "pre-paginated" to parse.
        SpreadLayoutSpec.RenditionLayout layout = SpreadLayoutSpec.RenditionLayout.parse(
                getPropertyValue("http://www.idpf.org/vocab/rendition/#layout", properties));
        if (layout == SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
                layout = renditionLayout;
            } else {
                layout = defaultLayout;
            }
        }

        SpreadLayoutSpec.RenditionSpread spread = SpreadLayoutSpec.RenditionSpread.parse(
                getPropertyValue("http://www.idpf.org/vocab/rendition/#spread", properties));
        if (spread == SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
                spread = renditionSpread;
            } else {
                spread = defaultSpread;
            }
        }

        SpreadLayoutSpec.AccessScroll scroll = SpreadLayoutSpec.AccessScroll.parse(
                getPropertyValue("http://www.access-company.com/2012/layout#scroll", properties));
        if (scroll == SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
                scroll = accessScroll;
            } else {
                scroll = defaultScroll;
            }
        }

        SpreadLayoutSpec.AccessOrientation orientation = SpreadLayoutSpec.AccessOrientation.parse(
                getPropertyValue("http://www.access-company.com/2012/layout#orientation", properties));
        if (orientation == SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
                orientation = accessOrientation;
            } else {
                orientation = defaultOrientation;
            }
        }

        // The document-wide renditionLayout is passed as well as the resolved layout, so the spec
        // can tell whether the package set a layout itself.
        return new SpreadLayoutSpec(pageSpread, p, d, viewport, layout, spread,
                scroll, orientation, renditionLayout);
    }

    /**
     * A name without a colon belongs to the package vocabulary: "nav" resolves to the package
     * namespace, and "rendition:layout" to the rendition entry. An unknown prefix gives null.
     */
    private String getNamespaceOf(String name) {
        int index = name.indexOf(':');
        String ns, prefix;
        if (index < 0) {
            ns = "http://idpf.org/epub/vocab/package/#"; // default namespace in package-document
        } else {
            prefix = name.substring(0, index);
            ns = namespaces.get(prefix);
            if (ns == null) {
                return null;
            }
        }
        return ns;
    }

    /**
     * Returns the text after the first colon, or the whole name if there is none; "a:b:c" gives
     * "b:c".
     */
    private static String getLocalName(String name) {
        int index = name.indexOf(':');
        return (index < 0) ? name : name.substring(index + 1);
    }

    /** Converts the argument string to the corresponding full string (such as
     * {@code http://idpf.org/epub/vocab/package/#local-name} or
     * {@code http://www.idpf.org/epub/vocab/overlays/#local-name}).
     *
     * @param name An (perhaps) abbreviated vocabulary form of CURIE/QName. Use the value of the
     *        {@code property} attribute of the meta element as is
     * @return The fully expanded form of the argument name, or null if its prefix is unknown */
    private String expandName(String name) {
        // A null result means an unknown prefix; callers treat that name as matching nothing.
        String ns = getNamespaceOf(name);
        if (ns == null) {
            return null;
        } else { // valid prefix
            return ns + getLocalName(name);
        }
    }

    /**
     * A space-separated list matches when any of its tokens expands to exactly the given full
     * name.
     */
    private boolean hasProperty(String name, String propertyList) {
        if (propertyList != null) {
            String[] properties = propertyList.split("\\s+");
            for (String property : properties) {
                String expanded = expandName(property);
                if (expanded != null && expanded.contentEquals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first token whose expanded form starts with the given name plus "-" and returns
     * the rest. For example, "rendition:spread-none" expands to the rendition namespace plus
     * "spread-none"; that starts with the spread URI plus "-", so the result is "none".
     */
    private String getPropertyValue(String prefix, String propertyList) {
        String qualifiedPrefix = prefix + "-";
        if (propertyList == null) {
            return null;
        }
        String[] properties = propertyList.split("\\s+");
        for (String property : properties) {
            String expanded = expandName(property);
            if (expanded != null && expanded.startsWith(qualifiedPrefix)) {
                return expanded.substring(qualifiedPrefix.length());
            }
        }
        return null;
    }

    /** @return The first OPFItem in the fallback chain that starts from the idref of
     *          {@code itemRef} whose media type is supported, or null if there is none. */
    public final OPFItem getItem(OPFItemRef itemRef) {
        return getSupportedItem(itemRef.idref);
    }

    public final OPFItem getSupportedItem(String idref) {
        // Each step moves along the fallback attribute; the iterator stops at a missing id, a
        // missing item or a repeat.
        FallbackChainIterator iterator = new FallbackChainIterator(idref);
        while (iterator.hasNext()) {
            OPFItem item = iterator.nextItem();
            String mediaType = item.mediaType;
            // The first item with a supported type wins, even if a later item in the chain would
            // also work.
            if (isContentMediaType(mediaType)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison, so a media type with parameters or different letter case
     * does not count as supported.
     */
    private static boolean isContentMediaType(String mediaType) {
        return mediaType.equals("application/xhtml+xml")
                || mediaType.equals("application/x-dtbook+xml")
                || mediaType.equals("text/x-oeb1-document")
                || mediaType.equals("application/pdf")
                || isImageMediaType(mediaType);
    }

    private static boolean isImageMediaType(String mediaType) {
        return mediaType.equals("image/jpeg")
                || mediaType.equals("image/png")
                || mediaType.equals("image/gif")
                || mediaType.equals("image/svg+xml");
    }

    /**
     * The DATE_FORMATS entries are shared by every instance of this class.
     */
    private static Date parseDate(String text) {
        for (DateFormat df : DATE_FORMATS) {
            try {
                return df.parse(text);
            } catch (ParseException e) {
                // Moves on to the next, less specific pattern; null means no pattern matched.
                continue; // try next
            }
        }
        return null;
    }

    public static class OPFItem {
        final String id;
        final String mediaType;
        final String href;
        /**
         * The id of the next item to try in the fallback chain, or null at the end.
         */
        private final String fallback;

        public OPFItem(String id, String mediaType, String href, String fallback) {
            this.id = id;
            this.mediaType = mediaType;
            this.href = href;
            this.fallback = fallback;
        }
    }

    public static class OPFItemRef {
        final String id;     // may be null
        final String idref;
        final boolean linear;
        final SpreadLayoutSpec spec;

        /**
         * Used for the spine's toc attribute.
         */
        public OPFItemRef(String idref) {
            this(null, idref, false, SpreadLayoutSpec.DEFAULT);
        }

        public OPFItemRef(/*nullable*/String id, String idref, boolean linear,
                SpreadLayoutSpec spec) {
            this.id = id;
            this.idref = idref;
            this.linear = linear;
            this.spec = spec;
        }
    }

    /**
     * Walks the fallback chain from one item. The visited set ends the walk on a loop. For
     * example, with a→b→a, the iterator returns a and then b, then sees a already visited and
     * stops.
     */
    class FallbackChainIterator implements Iterator<OPFItem> {
        private final Set<String> visited = new HashSet<String>();
        private boolean cycleDetected;
        private OPFItem current;

        FallbackChainIterator(String idref) {
            visited.add(idref);
            cycleDetected = false;
            // An idref missing from the manifest makes the iterator empty at once.
            current = items.get(idref);
        }

        /**
         * Unlike the usual Iterator contract, this returns null after the end instead of throwing.
         */
        public OPFItem next() {
            return nextItem();
        }

        public boolean hasNext() {
            return current != null;
        }

        public final OPFItem nextItem() {
            if (current == null) {
                return null;
            }
            OPFItem item = current;
            String nextIdref = item.fallback;
            // Checking for null before looking up the next id, or adding it to the set, ends the
            // chain at its last item.
            cycleDetected = visited.contains(nextIdref);
            if (nextIdref == null || cycleDetected) {
                current = null;
            } else {
                // If the fallback id is not in the manifest, current becomes null and the walk
                // ends.
                current = items.get(nextIdref);
                visited.add(nextIdref);
            }
            return item;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Collects the text of one named element and hands it to handleText when the element ends. A
     * non-null text buffer means text is being collected; the enabled flag is checked only when an
     * element starts.
     */
    abstract static class SimpleCharactorsHandler extends DefaultHandler {
        private final String elementName;
        boolean enabled;
        private StringBuffer text;

        SimpleCharactorsHandler(String elementName) {
            this.elementName = elementName;
            enabled = true;
        }

        public void startElement(String uri, String localname, String qname, Attributes attributes)
                throws SAXException {
            // The null check keeps a nested element with the same name from restarting the text
            // already collected.
            if (enabled && localname.equals(elementName) && text == null) {
                text = new StringBuffer();
            }
        }

        public void characters(char[] buf, int off, int len) throws SAXException {
            if (text != null) {
                // Text inside child elements is appended too, because collecting continues until
                // the named element closes.
                text.append(buf, off, len);
            }
        }

        public void endElement(String uri, String localname, String qname) throws SAXException {
            if (localname.equals(elementName) && text != null) {
                // Trims only spaces, newlines, carriage returns and tabs at both ends; for
                // example, "\n  Title \n" becomes "Title".
                handleText(text.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
                // Resetting to null stops collecting, so text between elements is not added.
                text = null;
            }
        }

        protected abstract void handleText(String text);
    }

    /**
     * Passes the five forwarded events to each handler in list order; any other callback gets
     * DefaultHandler's default behaviour.
     */
    static class ChainedHandler extends DefaultHandler {
        List<DefaultHandler> handlers = new ArrayList<DefaultHandler>();

        public void characters(char[] buf, int off, int len) throws SAXException {
            for (DefaultHandler h : handlers) {
                h.characters(buf, off, len);
            }
        }

        public void endDocument() throws SAXException {
            for (DefaultHandler h : handlers) {
                h.endDocument();
            }
        }

        public void endElement(String uri, String localname, String qname) throws SAXException {
            for (DefaultHandler h : handlers) {
                h.endElement(uri, localname, qname);
            }
        }

        public void startDocument() throws SAXException {
            for (DefaultHandler h : handlers) {
                h.startDocument();
            }
        }

        public void startElement(String uri, String localname, String qname, Attributes attributes)
                throws SAXException {
            for (DefaultHandler h : handlers) {
                h.startElement(uri, localname, qname, attributes);
            }
        }
    }

    /**
     * The layout namespace is in the built-in map, but the media namespace matches only if the
     * package element declares a prefix for it.
     */
    abstract class ACCESSMetaPropertyHandler extends SimpleCharactorsHandler {
        String propertyName = null;

        public ACCESSMetaPropertyHandler() {
            super("meta");
        }

        public void startElement(String uri, String localname, String qname, Attributes attributes)
                throws SAXException {
            // parse meta property
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // Stored before the namespace check, but handleText runs only when collecting started,
            // which happens only for the two namespaces below.
            propertyName = getLocalName(property);
            String ns = getNamespaceOf(property);
            if (ns == null) {
                return;
            }
            if (ns.contentEquals("http://www.access-company.com/2012/layout#")
                    || ns.contentEquals("http://www.access-company.com/2014/media#")) {
                super.startElement(uri, localname, qname, attributes);
            }
        }

        /**
         * Called at the end of a captured meta element; the name is cleared after use, so each
         * captured value is reported once.
         */
        protected final void handleText(String text) {
            if (propertyName == null) {
                return;
            }
            handleProperty(propertyName, text);
            propertyName = null;
        }

        protected abstract void handleProperty(String name, String text);
    }

    /**
     * Collects a meta element only when its property attribute expands to exactly the expected
     * full name, so the prefix used in the document does not matter as long as it maps to the
     * right namespace.
     */
    abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
        private final String expectedUri;

        public MetaPropertyHandler(String expectedUri) {
            super("meta");
            this.expectedUri = expectedUri;
        }

        public void startElement(String uri, String localname, String qname, Attributes attributes)
                throws SAXException {
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // Properties with an unknown prefix give null and are skipped.
            String expanded = expandName(property);
            if (expanded == null) {
                return;
            }
            if (expanded.contentEquals(expectedUri)) {
                super.startElement(uri, localname, qname, attributes);
            }
        }
    }
}
