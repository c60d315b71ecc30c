package com.talbeza.android.nfbookreader;

/**
 * Class to pass extra data about highlighted area.
 */
public class ExtraHighlight {

    /**
     * Text of a highlighted area.
     */
    public String text;

    /**
     * Annotation of a highlighted area.
     */
    public String annotation;

    /**
     * Color of a highlighted area.
     */
    public int color;

}
