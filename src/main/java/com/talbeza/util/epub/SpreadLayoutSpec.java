/*
 * Immutable value holding a publication's spread and layout settings, from page spread and side
 * through rendition and access properties to an optional ViewportProperties. Each nested enum with
 * a parse method maps an exact, case-sensitive property string to a constant, and anything else,
 * null included, to UNDEFINED. DEFAULT bundles reflowable, auto-spread settings with no viewport.
 * equals compares all nine fields, while hashCode mixes the first eight and skips fallbackLayout,
 * which still gives equal specs equal hashes.
 */
package com.talbeza.util.epub;

import java.io.Serializable;

public final class SpreadLayoutSpec implements Serializable {
    public enum RenditionLayout {
        UNDEFINED,
        REFLOWABLE,
        PREPAGINATED;

        /**
         * Matching is exact: "pre-paginated" gives PREPAGINATED, but "Pre-Paginated" or "
         * reflowable" give UNDEFINED.
         */
        public static RenditionLayout parse(String value) {
            if (value != null) {
                if ("pre-paginated".contentEquals(value)) {
                    return PREPAGINATED;
                } else if ("reflowable".contentEquals(value)) {
                    return REFLOWABLE;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * PageSpread and PageSide have no parse method, so callers choose their values directly.
     */
    public enum PageSpread {
        AUTO,
        FULL,
        DOUBLE,
    }

    public enum PageSide {
        DEFAULT,
        LEFT,
        RIGHT,
        CENTER,
    }

    public enum DeviceOrientation {
        LANDSCAPE,
        PORTRAIT,
        BOTH,
        UNDEFINED;

        /**
         * "both" maps to BOTH, while UNDEFINED marks a missing or unknown value.
         */
        public static DeviceOrientation parse(String propertyValue) {
            if (propertyValue != null) {
                if ("portrait".contentEquals(propertyValue)) {
                    return DeviceOrientation.PORTRAIT;
                } else if ("landscape".contentEquals(propertyValue)) {
                    return DeviceOrientation.LANDSCAPE;
                } else if ("both".contentEquals(propertyValue)) {
                    return DeviceOrientation.BOTH;
                }
            }
            return DeviceOrientation.UNDEFINED;
        }
    }

    public enum RenditionSpread {
        UNDEFINED,
        NONE,
        PORTRAIT,
        LANDSCAPE,
        BOTH,
        AUTO;

        /**
         * "auto" yields AUTO, which is distinct from UNDEFINED, the result for an absent or
         * unrecognised value.
         */
        public static RenditionSpread parse(String propertyValue) {
            if (propertyValue != null) {
                if ("none".contentEquals(propertyValue)) {
                    return RenditionSpread.NONE;
                } else if ("portrait".contentEquals(propertyValue)) {
                    return RenditionSpread.PORTRAIT;
                } else if ("landscape".contentEquals(propertyValue)) {
                    return RenditionSpread.LANDSCAPE;
                } else if ("both".contentEquals(propertyValue)) {
                    return RenditionSpread.BOTH;
                } else if ("auto".contentEquals(propertyValue)) {
                    return RenditionSpread.AUTO;
                }
            }
            return RenditionSpread.UNDEFINED;
        }
    }

    public enum AccessScroll {
        UNDEFINED,
        NONE,
        HORIZONTAL,
        VERTICAL,
        BOTH;
        /**
         * Same scheme: "none" gives NONE, whereas null or an unknown word gives UNDEFINED.
         */
        public static AccessScroll parse(String propertyValue) {
            if (propertyValue != null) {
                if ("horizontal".contentEquals(propertyValue)) {
                    return HORIZONTAL;
                } else if ("vertical".contentEquals(propertyValue)) {
                    return VERTICAL;
                } else if ("both".contentEquals(propertyValue)) {
                    return BOTH;
                } else if ("none".contentEquals(propertyValue)) {
                    return NONE;
                }
            }
            return UNDEFINED;
        }
    }

    public enum AccessOrientation {
        UNDEFINED,
        BOTH,
        LANDSCAPE,
        PORTRAIT;
        /**
         * No "none" value here; only landscape, portrait and both are recognised.
         */
        public static AccessOrientation parse(String propertyValue) {
            if (propertyValue != null) {
                if ("landscape".contentEquals(propertyValue)) {
                    return LANDSCAPE;
                } else if ("portrait".contentEquals(propertyValue)) {
                    return PORTRAIT;
                } else if ("both".contentEquals(propertyValue)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Defaults: AUTO spread on the DEFAULT side, both orientations, no viewport, reflowable layout
     * with auto rendition spread, no scrolling, and an UNDEFINED fallback layout.
     */
    public static final SpreadLayoutSpec DEFAULT = new SpreadLayoutSpec(PageSpread.AUTO, PageSide.DEFAULT, DeviceOrientation.BOTH, null,
                RenditionLayout.REFLOWABLE, RenditionSpread.AUTO, AccessScroll.NONE, AccessOrientation.BOTH, RenditionLayout.UNDEFINED);

    public final PageSpread          pageSpread;
    public final PageSide            pageSide;
    public final DeviceOrientation   deviceOrientation;
    /**
     * May be null, as it is in DEFAULT.
     */
    public final ViewportProperties  viewportProperties;
    public final RenditionLayout     renditionLayout;
    public final RenditionSpread     renditionSpread;
    public final AccessScroll        accessScroll;
    public final AccessOrientation   accessOrientation;
    public final RenditionLayout     fallbackLayout;

    /**
     * Arguments are stored without null checks; equals and hashCode both tolerate null fields.
     */
    public SpreadLayoutSpec(PageSpread pageSpread, PageSide pageSide, DeviceOrientation deviceOrientation, ViewportProperties vp,
            RenditionLayout renditionLayout, RenditionSpread renditionSpread, AccessScroll accessScroll,
            AccessOrientation accessOrientation, RenditionLayout fallbackLayout)
    {
        this.pageSpread          = pageSpread;
        this.pageSide            = pageSide;
        this.deviceOrientation   = deviceOrientation;
        this.viewportProperties  = vp;
        this.renditionLayout     = renditionLayout;
        this.renditionSpread     = renditionSpread;
        this.accessScroll        = accessScroll;
        this.accessOrientation   = accessOrientation;
        this.fallbackLayout      = fallbackLayout;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpreadLayoutSpec)) {
            return false;
        }
        SpreadLayoutSpec otherSpread = (SpreadLayoutSpec)other;
        // Enum constants are singletons, so identity comparison is exact and also handles nulls.
        if (this.pageSpread != otherSpread.pageSpread ||
            this.pageSide   != otherSpread.pageSide ||
            this.deviceOrientation != otherSpread.deviceOrientation ||
            this.renditionLayout   != otherSpread.renditionLayout ||
            this.renditionSpread   != otherSpread.renditionSpread ||
            this.accessScroll      != otherSpread.accessScroll ||
            this.accessOrientation != otherSpread.accessOrientation ||
            this.fallbackLayout    != otherSpread.fallbackLayout)
        {
            return false;
        }
        // Two null viewports match; otherwise ViewportProperties.equals decides.
        return (viewportProperties == null)? otherSpread.viewportProperties == null : viewportProperties.equals(otherSpread.viewportProperties);
    }

    @Override
    public final int hashCode() {
        // Each field is XORed in and the total multiplied by 7 before the next, so with hashes a,
        // b and c the first three give ((a*7)^b)*7^c. A null field adds 0 but still takes its
        // multiplication, and int overflow wraps silently.
        int result = 0;
        if (pageSpread != null) {
            result ^= pageSpread.hashCode();
        }
        result *= 7;
        if (pageSide != null) {
            result ^= pageSide.hashCode();
        }
        result *= 7;
        if (deviceOrientation != null) {
            result ^= deviceOrientation.hashCode();
        }
        result *= 7;
        if (viewportProperties != null) {
            result ^= viewportProperties.hashCode();
        }
        result *= 7;
        if (renditionLayout != null) {
            result ^= renditionLayout.hashCode();
        }
        result *= 7;
        if (renditionSpread != null) {
            result ^= renditionSpread.hashCode();
        }
        result *= 7;
        if (accessScroll != null) {
            result ^= accessScroll.hashCode();
        }
        result *= 7;
        if (accessOrientation != null) {
            result ^= accessOrientation.hashCode();
        }
        // The last field, accessOrientation, is XORed in without a following multiplication.
        return result;
    }
}
