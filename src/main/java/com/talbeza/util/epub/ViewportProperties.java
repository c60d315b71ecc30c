package com.talbeza.util.epub;

// Properties of a viewport meta tag or viewport metadata used in EPUB documents.
// Parsing is lenient: out-of-range values are clamped and unparsable values fall back to defaults,
// so callers should use the property values with care.
public class ViewportProperties {
    private static boolean isWhitespace(int value) {
        return value == 0x20 || value == 0x9 || value == 0xd || value == 0xa;
    }

    private static boolean isSeparator(int value) {
        return value == ',' || value == ';';
    }

    private static boolean isDelimiter(int value) {
        return isSeparator(value) || isWhitespaceOrEquals(value);
    }

    private static boolean isWhitespaceOrEquals(int value) {
        return isWhitespace(value) || value == '=';
    }

    private static double parseLength(String value) {
        if ("device-width".equalsIgnoreCase(value)) {
            return -1.0;
        } else if ("device-height".equalsIgnoreCase(value)) {
            return -2.0;
        } else {
            double parsed = 1;
            try {
                parsed = Double.parseDouble(value);
            } catch (NumberFormatException e) {
            }
            if (parsed < 0.0) {
                // A negative value is ignored.
                return Double.NaN;
            }
            return Math.min(Math.max(parsed, 1), 10000.0);
        }
    }

    private static double parseScale(String value) {
        if ("yes".equalsIgnoreCase(value)) {
            return 1.0;
        } else if ("device-width".equalsIgnoreCase(value) || "device-height".equalsIgnoreCase(value)) {
            return 10.0;
        } else {
            double parsed = 0.1;
            try {
                parsed = Double.parseDouble(value);
            } catch (NumberFormatException e) {
            }
            if (parsed < 0.0) {
                //see comments in parseLength()
                return Double.NaN;
            }
            return Math.min(Math.max(parsed, 0.1), 10.0);
        }
    }

    private static boolean parseUserScalable(String value) {
        if ("yes".equalsIgnoreCase(value) || "device-width".equalsIgnoreCase(value)
                || "device-height".equalsIgnoreCase(value)) {
            return true;
        } else if ("no".equalsIgnoreCase(value)) {
            return false;
        } else {
            double parsed = 0.0;
            try {
                parsed = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return false;
            }

            return parsed <= -1 || 1 <= parsed;
        }
    }

    /**
     * Parse content attribute of a viewport <meta> tag used in EPUB documents and return ViewportProperties instance
     * holding parsed values.
     * @param value value of the <meta viewport ...>'s content attribute
     * @return an instance of ViewportProperties that holds parsed values
     */
    public static ViewportProperties parse(String value) {
        ViewportProperties result = new ViewportProperties();
        int pos = 0;
        while (pos < value.length()) {
            while (pos < value.length() && isDelimiter(value.charAt(pos))) {
                pos++;
            }
            if (pos >= value.length()) {
                break;
            }
            int end = value.length();
            // parse name
            int nameStart = pos;
            while (pos < end && !isDelimiter(value.charAt(pos))) {
                pos++;
            }
            // This 'if' is for cases the name is directly followed by a separator or the end
            if (pos >= end || isSeparator(value.charAt(pos))) {
                pos++;
                continue;
            }
            String name = value.substring(nameStart, pos);
            // skip up to '=' but NOT past a separator
            while (pos < end) {
                char c = value.charAt(pos);
                if (isSeparator(c) || c == '=') {
                    break;
                }
                pos++;
            }
            // This check here is for cases that the name is not followed by '='
            if (pos >= end || isSeparator(value.charAt(pos))) {
                continue; // no position updating makes sure we continue at a separator here
            }
            // skip whitespace and '=' but NOT separator
            while (pos < end && isWhitespaceOrEquals(value.charAt(pos))) {
                pos++;
            }
            // This check here is for cases that '=' is not followed by a value
            if (pos >= end || isSeparator(value.charAt(pos))) {
                continue;
            }
            // parse value
            int valStart = pos;
            while (pos < end && !isDelimiter(value.charAt(pos))) {
                pos++;
            }
            String viewportVal = value.substring(valStart, pos);

            // ignore 'fullScreen', or something not viewport property
            if ("width".equalsIgnoreCase(name)) {
                double width = parseLength(viewportVal);
                if (!Double.isNaN(width)) {
                    result.width = width;
                }
            } else if ("height".equalsIgnoreCase(name)) {
                double height = parseLength(viewportVal);
                if (!Double.isNaN(height)) {
                    result.height = height;
                }
            } else if ("initial-scale".equalsIgnoreCase(name)) {
                double initialScale = parseScale(viewportVal);
                if (!Double.isNaN(initialScale)) {
                    result.initialScale = initialScale;
                }
            } else if ("minimum-scale".equalsIgnoreCase(name)) {
                double minimumScale = parseScale(viewportVal);
                if (!Double.isNaN(minimumScale)) {
                    result.minimumScale = minimumScale;
                }
            } else if ("maximum-scale".equalsIgnoreCase(name)) {
                double maximumScale = parseScale(viewportVal);
                if (!Double.isNaN(maximumScale)) {
                    result.maximumScale = maximumScale;
                }
            } else if ("user-scalable".equalsIgnoreCase(name)) {
                Boolean userScalable = parseUserScalable(viewportVal);
                if (userScalable != null) {
                    result.userScalable = userScalable;
                }
            } else if ("target-densityDpi".equalsIgnoreCase(name)) {
                // 'target-densityDpi' is recognized but ignored.
            }
        }
        return result;
    }

    private static boolean doubleEquals(double a, double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    public double width         = Double.NaN;
    public double height        = Double.NaN;
    public double initialScale  = Double.NaN;
    public double minimumScale  = Double.NaN;
    public double maximumScale  = Double.NaN;
    public Boolean userScalable = null;
    private double targetDensityDpi = Double.NaN;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ViewportProperties)) {
            return false;
        }

        ViewportProperties other = (ViewportProperties)o;
        if (!doubleEquals(this.width, other.width)) return false;
        if (!doubleEquals(this.height, other.height)) return false;
        if (!doubleEquals(this.initialScale, other.initialScale)) return false;
        if (!doubleEquals(this.minimumScale, other.minimumScale)) return false;
        if (!doubleEquals(this.maximumScale, other.maximumScale)) return false;
        if (!doubleEquals(this.targetDensityDpi, other.targetDensityDpi)) return false;

        return this.userScalable == null ? other.userScalable == null :
                this.userScalable.equals(other.userScalable);
    }

    @Override
    public int hashCode() {
        long hash = Double.doubleToLongBits(width);
        hash = hash * 31 ^ Double.doubleToLongBits(height);
        hash = hash * 31 ^ Double.doubleToLongBits(initialScale);
        hash = hash * 31 ^ Double.doubleToLongBits(minimumScale);
        hash = hash * 31 ^ Double.doubleToLongBits(maximumScale);
        hash = hash * 31 ^ Double.doubleToLongBits(targetDensityDpi);
        if (userScalable != null) {
            hash = hash * 31 ^  userScalable.hashCode();
        }
        return (int)(hash ^ (hash >>> 32));
    }
};
