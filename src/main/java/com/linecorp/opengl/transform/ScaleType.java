package com.linecorp.opengl.transform;

/**
 * Modes read by Basic2DTransform.setScaleWithSrcRect, which treats null like FIT_XY.
 */
public enum ScaleType {
    /**
     * <p>Compute a scale that will cause the image to be scaled unevenly such
     * that it fills the entire view exactly.  The image will be squished
     * to fit.</p>
     */
    FIT_XY,

    CENTER_CROP,

    CENTER_INSIDE,


    ;

}
