/*
 * Collects the nav elements of an XHTML navigation document, fed in through SAX, into
 * NavigationList objects appended to a caller's list. Handler forwards every start and end event
 * to HiddenHandler first, then acts only on XHTML elements. Headings inside a nav feed the list
 * title, and the outermost a or span opens an item whose label gathers text and img alt. Nesting
 * of ol sets the item depth, and rp and rt content is skipped. Items build up in one list builder
 * and are handed off when the nav closes. The parser is made namespace-aware because the handler
 * matches on namespace URI and local name.
 */
package com.talbeza.util.epub;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parser for EPUB Navigation Documents.
 */
class NavigationDocumentParser {
    /**
     * Returned by resolveUri when the filter yields null, so an href that is present but
     * unresolvable stays distinct from a missing href, which gives null.
     */
    private static final URI     EMPTY_URI      = URI.create("");
    private static final Pattern WHITESPACE     = Pattern.compile("\\s+");
    /**
     * Namespace of the epub:type attribute, read from both nav and item elements.
     */
    private static final String  NAMESPACE_EPUB = "http://www.idpf.org/2007/ops";

    /**
     * Returns whether the given local name is one of h1 to h6.
     */
    private static boolean isHeadingElement(String localName) {
        // Requires exactly two characters with a digit from 1 to 6: "h3" passes, while "h7", "hr"
        // and "head" fail.
        if (localName.length() == 2 && localName.charAt(0) == 'h') {
            char level = localName.charAt(1);
            return '1' <= level && level <= '6';
        }
        return false;
    }

    /**
     * Splits a whitespace-separated attribute value, or returns null for a missing attribute.
     */
    private static String[] splitTypes(String value) {
        if (value == null) {
            return null;
        }
        // Trimming first keeps leading whitespace from producing an empty first token, so " toc
        // landmarks " gives ["toc", "landmarks"]; a blank value gives one empty string.
        return WHITESPACE.split(value.trim());
    }

    static final class Handler extends DefaultHandler {
        private static final String NAMESPACE_XHTML     = "http://www.w3.org/1999/xhtml";

        private boolean                      inNavigation     = false;
        private boolean                      afterHeading     = false;
        /**
         * Number of open ol elements inside the current nav; 1 for a top-level list.
         */
        private int                          olDepth          = 0;
        /**
         * While either ruby depth is above zero, text and img alt are kept out of titles and
         * labels.
         */
        private int                          rpDepth          = 0;
        private int                          rtDepth          = 0;
        /**
         * Count of open a or span elements inside the nav; only the outermost one starts and ends
         * an item.
         */
        private int                          anchorDepth      = 0;
        /**
         * Both builders are reused: the list builder is cleared at each nav start and the item
         * builder reset at each outermost a or span.
         */
        private final NavigationBuilder.NavigationListBuilder listBuilder = new NavigationBuilder.NavigationListBuilder();
        private final NavigationBuilder.NavigationItemBuilder itemBuilder = new NavigationBuilder.NavigationItemBuilder();
        private final HiddenHandler          hiddenHandler    = new HiddenHandler();
        private final List<? super EPUBPublication.NavigationList> navigationLists;
        private final URIFilter              uriFilter;

        /**
         * @param filter A filter to apply to <code>href</code> attributes.
         * @param list A List to which NavigationList objects will be added.
         */
        public Handler(URIFilter filter, List<? super EPUBPublication.NavigationList> list) {
            this.uriFilter = filter;
            this.navigationLists = list;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Never load external entities or DTDs referenced by the document.
            return new InputSource(new StringReader(""));
        }

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            // Forwarded before the namespace check so hidden depth counts every element, matching
            // endElement, which also forwards unconditionally; otherwise the two depths would
            // drift apart.
            hiddenHandler.startElement(namespaceURI, localName, qName, attributes);
            if (!namespaceURI.contentEquals(NAMESPACE_XHTML)) {
                return;
            }
            if (isHeadingElement(localName)) {
                if (inNavigation) {
                    afterHeading = true;
                    // The newline separates the text of several headings in one title; a leading
                    // one is trimmed when the nav closes, so h2 "Contents" ends as "Contents".
                    listBuilder.appendTitle("\n");
                }
            } else if (localName.contentEquals("a")) {
                startItem(attributes);
            } else if (localName.contentEquals("img")) {
                // The alt text of an image counts as title or label text.
                String imgAlt = attributes.getValue("alt");
                if (imgAlt != null) {
                    if ((rpDepth > 0) || (rtDepth > 0)) {
                        return;
                    }
                    // Heading text takes precedence, so alt inside a heading never reaches an item
                    // label.
                    if (afterHeading) {
                        listBuilder.appendTitle(imgAlt);
                    } else if (anchorDepth > 0) {
                        itemBuilder.label.append(imgAlt);
                    }
                }
            } else if (localName.contentEquals("nav")) {
                inNavigation = true;
                afterHeading = false;
                olDepth      = 0;
                anchorDepth  = 0;
                // Because the state is cleared here, a nav nested in another restarts the
                // builders; its end emits the list and clears inNavigation, so the outer nav's end
                // adds nothing.
                listBuilder.title.setLength(0);
                listBuilder.items.clear();
                listBuilder.types = null;
                String[] types = splitTypes(attributes.getValue(NAMESPACE_EPUB, "type"));
                // types stays null when the nav has no epub:type attribute.
                listBuilder.types = (types == null) ? null : Arrays.asList(types);
            } else if (localName.contentEquals("ol")) {
                if (inNavigation) {
                    ++olDepth;
                }
            } else if (localName.contentEquals("rp")) {
                if (inNavigation) {
                    ++rpDepth;
                }
            } else if (localName.contentEquals("rt")) {
                if (inNavigation) {
                    ++rtDepth;
                }
            } else if (localName.contentEquals("span")) {
                startItem(attributes);
            }
        }

        private void startItem(Attributes attributes) {
            if (!inNavigation) {
                return;
            }
            // Post-increment tests the old count: the first a or span sees 0 and starts a new
            // item, while nested ones only raise the count.
            if (anchorDepth++ > 0) {
                if (!itemBuilder.hasUri()) {
                    // A nested a or span element supplies the href only if the outer one has none.
                    String href = attributes.getValue("href");
                    itemBuilder.uri = resolveUri(href);
                }
                return;
            }
            itemBuilder.reset();
            String[] types = splitTypes(attributes.getValue(NAMESPACE_EPUB, "type"));
            itemBuilder.setTypes(types);
            String href = attributes.getValue("href");
            itemBuilder.uri = resolveUri(href);
            // "olDepth == 1" means this <a> element is an immediate decendent of an <ol> descendent of <nav>.
            itemBuilder.setDepth(Math.max(olDepth - 1, 0));
            // hidden already reflects this element's own hidden attribute, because startElement
            // forwarded the event first.
            itemBuilder.expanded = hiddenHandler.hidden;
        }

        private URI resolveUri(String uri) {
            if (uri == null) {
                return null;
            }
            URI resolved = uriFilter.resolve(uri);
            return (resolved != null) ? resolved : EMPTY_URI;
        }

        @Override
        public final void characters(char[] ch, int start, int length) throws SAXException {
            if ((rpDepth > 0) || (rtDepth > 0)) {
                return;
            }
            // SAX may deliver one text run in several calls, so text is appended rather than set.
            if (afterHeading) {
                listBuilder.title.append(ch, start, length);
            } else if (anchorDepth > 0) {
                itemBuilder.label.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            hiddenHandler.endElement(namespaceURI, localName, qName);
            if (!namespaceURI.contentEquals(NAMESPACE_XHTML)) {
                return;
            }
            if (isHeadingElement(localName)) {
                afterHeading = false;
            } else if (localName.contentEquals("a")) {
                endItem();
            } else if (localName.contentEquals("nav")) {
                if (inNavigation) {
                    inNavigation = false;
                    // An empty title becomes null; otherwise it is trimmed, so whitespace-only
                    // heading text gives an empty string.
                    String title = (listBuilder.title.length() == 0) ? null : listBuilder.title.toString().trim();
                    EPUBPublicationImpl.NavigationListImpl navList = new EPUBPublicationImpl.NavigationListImpl(title,
                            listBuilder.items, listBuilder.types);
                    navigationLists.add(navList);
                }
            } else if (localName.contentEquals("ol")) {
                --olDepth;
            } else if (localName.contentEquals("rp")) {
                if (inNavigation) {
                    --rpDepth;
                }
            } else if (localName.contentEquals("rt")) {
                if (inNavigation) {
                    --rtDepth;
                }
            } else if (localName.contentEquals("span")) {
                endItem();
            }
        }

        private void endItem() {
            // Ends of a and span outside a nav arrive with anchorDepth still 0 and are ignored.
            if (anchorDepth <= 0) {
                return;
            }
            // Only the close of the outermost a or span builds and adds the item; nested closes
            // just lower the count.
            if (--anchorDepth != 0) {
                return;
            }
            EPUBPublication.NavigationItem navItem = itemBuilder.build();
            listBuilder.addItem(navItem);
        }
    }

    /**
     * Tracks whether the current element lies inside an element that carries the <code>hidden</code> attribute.
     */
    static final class HiddenHandler extends DefaultHandler {
        /**
         * True from the start of an element carrying hidden until that element ends.
         */
        boolean hidden = false;
        /**
         * Open elements counted from the one that set hidden, that element included.
         */
        private int depth = 0;

        private HiddenHandler() {
        }

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // Inside a hidden region, further hidden attributes only add depth, so the outermost
            // one decides when hidden clears.
            if (hidden) {
                ++depth;
            } else if (atts.getValue("hidden") != null) {
                hidden = true;
                depth = 1;
            }
        }

        @Override
        public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            if (hidden) {
                assert(depth > 0);
                if (--depth == 0) {
                    hidden = false;
                }
            }
        }
    }

    final SAXParser parser;

    public NavigationDocumentParser() throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown as an unchecked AssertionError, so the
            // constructor only declares SAXException.
            throw new AssertionError(e);
        }
    }
}
