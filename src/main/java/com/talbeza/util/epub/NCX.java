package com.talbeza.util.epub;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

/**
 *<p>
 * Data classes for NCX
 * </p>
 */
final class NCX {
    public NCX(List<NavPoint> navPoints) {
        this.navPoints = navPoints;
    }
    
    /**
     * A navigation point is the principal navigation object in the NCX
     *<p>
     * See also: {@link NCX}
     * </p>
     */
    public static class NavPoint extends EPUBPublicationImpl.NavigationItemImpl implements EPUBPublication.NavPoint {
        private final int playOrder;
        
        public NavPoint(int depth, int playOrder,
        		List<NavLabel> navLabels, URI contentUri) {
            // Uses the first label's text, or "" if there is none, because the superclass rejects
            // a null label. NCX items carry no types and are never expanded.
            super(navLabels.isEmpty() ? "" : navLabels.get(0).text, contentUri, depth, null/*type*/, false/*expanded*/);
            this.playOrder = playOrder;
        }
    }
    
    public static class NavLabel {
        public NavLabel(String language, String text) {
            this.language = language;
            this.text = text;
        }
        
        // a BCP#47 language tag or null if not defined
        public final String language;
        public final String text;
    }
    
    public final List<NavPoint> navPoints;
    
    public static final Comparator<NavPoint> playOrderComparator = new Comparator<NavPoint>() {
        @Override
        public int compare(NavPoint np1, NavPoint np2) {
            // The subtraction stays in range because both play orders are at least 1, as NCXParser
            // always supplies.
            return np1.playOrder - np2.playOrder;
        }
    };
}
