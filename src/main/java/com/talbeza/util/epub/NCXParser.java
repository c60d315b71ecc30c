/*
 * Parses an NCX file into a flat list of NCX.NavPoint objects, each holding its nesting depth,
 * play order, labels and resolved content URI. NCXParser only pairs a namespace-aware SAX parser
 * with a URIFilter; callers create a ParserHandler with that filter, run the parser with it and
 * then read handler.navPoints. The handler fills one NavPointBuilder and one NavLabelBuilder as
 * SAX events arrive, and it emits the pending point when the next navPoint starts or when one
 * ends, so points come out in document order with parents before their children. Elements outside
 * the NCX namespace are ignored.
 */
package com.talbeza.util.epub;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *<p>
 * A SAX parser for the DAISY z39.86-2005 navigation control file (NCX).
 * </p>
 * 
 *<p>
 * The {@link URIFilter} that is given to {@link #NCXParser} will be called for each content URI
 * of a navigation point to resolve it.
 * </p>
 */
final class NCXParser {
    public NCXParser(URIFilter filter) throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A default namespace-aware parser is not expected to fail to configure, so the
            // checked exception becomes an AssertionError.
            throw new AssertionError(e);
        }
        this.uriFilter = filter;
    }
    
    final SAXParser parser;
    final URIFilter uriFilter;
    
    static final class ParserHandler extends DefaultHandler {
        public ParserHandler(URIFilter uriFilter) {
            this.uriFilter = uriFilter;
        }
        
        /**
         * The nesting level given to the next navPoint that opens: the outermost gets 0, and each
         * open navPoint adds one.
         */
        private int depth = 0;
        
        private final NavPointBuilder navPointBuilder = new NavPointBuilder();
        private boolean inNavPoint = false;
        private final NavLabelBuilder navLabelBuilder = new NavLabelBuilder();
        private boolean inNavLabel = false;
        
        final List<NCX.NavPoint> navPoints = new ArrayList<NCX.NavPoint>();
        private final URIFilter uriFilter;

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Never load external entities or DTDs referenced by the document.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes atts) throws SAXException {
            if (!uri.contentEquals(nsUri))
                return;
            
            if (localName.contentEquals(navPointTag)) {
                // Starting a nested navPoint first emits the enclosing one: for A containing B, A
                // (depth 0) is added when B starts and B (depth 1) when B ends, and A's own end
                // then finds nothing pending.
                flushNavPoint();
                inNavPoint = true;
                navPointBuilder.reset();
                if (depth < 0) throw new IllegalArgumentException();
                navPointBuilder.depth = depth;
                int playOrder = parsePlayOrder(atts);
                if (playOrder <= 0) throw new IllegalArgumentException();
                navPointBuilder.playOrder = playOrder;
                ++depth;
            } else if (localName.contentEquals(navLabelTag)) {
                inNavLabel = true;
                navLabelBuilder.language = null;
                // The text buffer is cleared so that each navLabel starts empty; one navPoint can
                // collect several labels, but NCX.NavPoint takes its text from the first.
                navLabelBuilder.text.setLength(0);
                navLabelBuilder.language = atts.getValue("xml:lang");
            } else if (localName.contentEquals(contentTag)) {
                final String contentSource = atts.getValue("src");
                // A missing src, or one the filter cannot resolve, falls back to the empty URI, so
                // the builder's uri is not left null.
                URI contentUri = contentSource != null ? uriFilter.resolve(contentSource) : null;
                
                if (contentUri == null) contentUri = emptyUri;
                if (contentUri == null) throw new NullPointerException();
                navPointBuilder.uri = contentUri;
            }
        }

        private void flushNavPoint() {
            // Does nothing when no navPoint is pending, so the start and the end of navPoint
            // elements can both call it without adding a point twice.
            if (!inNavPoint) return;
            NCX.NavPoint navPoint = navPointBuilder.build();
            navPoints.add(navPoint);
            inNavPoint = false;
        }
        
        /** Reads the playOrder attribute; a missing, malformed or non-positive value yields 1. */
        private static int parsePlayOrder(Attributes atts) {
            String value = atts.getValue("playOrder");
            int playOrder;
            if (value != null) {
                try {
                    // "12" gives 12, while "x", "0" and "-3" all end up as 1.
                    playOrder = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    playOrder = 1;
                }
            } else {
                playOrder = 1;
            }
            return playOrder <= 0 ? 1 : playOrder;
        }
        
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (!uri.contentEquals(nsUri))
                return;
            
            if (localName.contentEquals(navPointTag)) {
                flushNavPoint();
                // The guard keeps depth from going below zero on an unmatched end tag.
                if (depth > 0) --depth;
            } else if (localName.contentEquals(navLabelTag) && inNavLabel) {
                // Whitespace from indentation around the label is dropped, so a label written
                // across lines as "  Chapter 1  " becomes "Chapter 1".
                String trimmedText = navLabelBuilder.text.toString().trim();
                NCX.NavLabel label = new NCX.NavLabel(navLabelBuilder.language, trimmedText);
                navPointBuilder.labels.add(label);
                inNavLabel = false;
            }
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only text inside a navLabel is kept; SAX may deliver one text node in several
            // chunks, and these append together.
            if (!inNavLabel) return;
            
            navLabelBuilder.text.append(ch, start, length);
        }
    }
    
    static final class NavPointBuilder {
        int depth;
        int playOrder;
        final List<NCX.NavLabel> labels = new ArrayList<NCX.NavLabel>(1);
        URI uri;
        
        public NavPointBuilder() {
            reset();
        }
        
        public final void reset() {
            depth = 0;
            playOrder = 1;
            labels.clear();
            uri = emptyUri;
        }
        
        public final NCX.NavPoint build() {
            // The labels are copied so that reset can clear the builder's list without changing
            // points already built.
            List<NCX.NavLabel> newLabels = Collections.unmodifiableList(new ArrayList<NCX.NavLabel>(labels));
            return new NCX.NavPoint(depth, playOrder, newLabels, uri);
        }
    }
    
    static final class NavLabelBuilder {
        String language;
        final StringBuilder text = new StringBuilder();
        
        private NavLabelBuilder() {}
    }
    
    private static final String nsUri = "http://www.daisy.org/z3986/2005/ncx/";
    private static final String navPointTag = "navPoint";
    private static final String navLabelTag = "navLabel"; 
    private static final String contentTag = "content";
    
    /**
     * The shared empty relative URI, used as the default content URI; it is built in a static
     * block because the URI constructor declares a checked exception.
     */
    private static final URI emptyUri;
    static {
        URI uri;
        try {
            uri = new URI("");
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        }
        
        emptyUri = uri;
    }
}
