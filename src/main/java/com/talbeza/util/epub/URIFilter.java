/*
 * Resolves an href to a URI; the navigation parser stores the empty URI when this returns null.
 */
package com.talbeza.util.epub;

import java.net.URI;

interface URIFilter {
    URI resolve(String relativeHref);
}
