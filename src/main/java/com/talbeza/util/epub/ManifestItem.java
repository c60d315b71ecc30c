package com.talbeza.util.epub;

/**
 * A {@link ManifestItem} is a <code>item</code> element in an EPUB 2 or 3 publication manifest.
 * 
 */
public interface ManifestItem {
    /**
     * @return the XML ID value of this manifest item.
     */
    String getId();
    
    /**
     * @return the path of this item in the container if there is, or null.
     */
    String getPath();
    
    /**
     * @return the media type of this resource.
     */
    String getMediaType();
}
