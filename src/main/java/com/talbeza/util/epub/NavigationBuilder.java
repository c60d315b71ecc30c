/*
 * Mutable builders for navigation data: NavigationItemBuilder gathers a label, URI, depth, types
 * and an expanded flag and turns them into an immutable EPUBPublicationImpl.NavigationItemImpl,
 * while NavigationListBuilder collects a title and finished items. reset returns an item builder
 * to its defaults, so one instance can be reused for each item.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NavigationBuilder {
    protected static final class NavigationItemBuilder {
        public final void setDepth(int depth) {
            if (depth < 0)
                throw new IllegalArgumentException();
            this.depth = depth;
        }
        
        public final void setTypes(String... types) {
            // Null stays null, meaning no type; otherwise the varargs array is wrapped, and build
            // later copies it.
            this.types = types != null ? Arrays.asList(types) : null;
        }
        
        public final boolean hasUri() {
            return this.uri != null;
        }
        
        public final void reset() {
            label.setLength(0);
            uri = null;
            setDepth(0);
            types = null;
            expanded = false;
        }
        
        public final EPUBPublication.NavigationItem build() {
            // The label is read out as a String so that reset can clear the StringBuilder
            // afterwards; an empty label is accepted, and setDepth keeps depth non-negative.
            String label = this.label.toString();
            return new EPUBPublicationImpl.NavigationItemImpl(label, uri, depth, types, expanded);
        }
        
        private int depth = 0;
        
        URI uri = null;
        
        final StringBuilder label = new StringBuilder();
        
        /**
         * The type of the resource associated with this navigation item; null if this item is not
         * associated with any type.
         */
        private List<String> types = null;
        
        boolean expanded = false;
    }
    
    protected static final class NavigationListBuilder {
        public final void appendTitle(CharSequence text) {
            this.title.append(text);
        }
        
        public final void addItem(EPUBPublication.NavigationItem item) {
            this.items.add(item);
        }
        
        final StringBuilder title = new StringBuilder();
        final List<EPUBPublication.NavigationItem> items = new ArrayList<EPUBPublication.NavigationItem>();
        List<String> types = null;
    }
}
