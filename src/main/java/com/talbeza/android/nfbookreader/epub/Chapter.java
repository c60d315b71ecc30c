/*
 * Holds one spine item: its index, spine id, MIME type and layout spec, plus a stored and a
 * resolved URI for the main resource and for an optional fallback. The constructor rejects a null
 * URI, spine id or layout spec, but turns a malformed URI or a failed resolution into an empty URI
 * instead of throwing.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;
import java.net.URISyntaxException;

public final class Chapter {

    final int index;
    final OCFContentProvider.URIConverter uriConverter;
    final URI uri;
    final URI resolvedUri;
    private final URI fallbackUri;
    final URI resolvedFallbackUri;
    final String mimeType;
    final String spineId;
    final SpreadLayoutSpec layoutSpec;
    final Object extra;

    public Chapter(String rawUri, String rawFallbackUri, OCFContentProvider.URIConverter uriConverter, String spineId, String mimeType, SpreadLayoutSpec layoutSpec, int index) {
        if (rawUri == null) {
            throw new NullPointerException();
        }
        if (spineId == null) {
            throw new NullPointerException();
        }
        if (layoutSpec == null) {
            throw new NullPointerException();
        }
        URI uri = parseUri(rawUri);
        URI fallbackUri = parseUri(rawFallbackUri);

        this.uriConverter = uriConverter;
        this.resolvedUri = resolve(uri, uriConverter);
        this.uri = uri;
        this.resolvedFallbackUri = resolve(fallbackUri, uriConverter);
        this.fallbackUri = fallbackUri;
        this.mimeType = mimeType;
        this.spineId = spineId;
        this.layoutSpec = layoutSpec;
        this.index = index;
        this.extra = null;
    }

    /**
     * A null raw string stays null, so an absent fallback stays absent. Only unparsable text
     * becomes the empty URI.
     */
    private static URI parseUri(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return new URI(raw);
        } catch (URISyntaxException e) {
            return URI.create("");
        }
    }

    /**
     * Null input passes through unchanged. A null resolution is replaced with the empty URI, so
     * resolvedUri is never null.
     */
    private static URI resolve(URI uri, OCFContentProvider.URIConverter uriConverter) {
        if (uri == null) {
            return null;
        }
        URI resolved = uriConverter.resolve(uri);
        return resolved != null ? resolved : URI.create("");  // resolve(_, _) == null ではない
    }
}
