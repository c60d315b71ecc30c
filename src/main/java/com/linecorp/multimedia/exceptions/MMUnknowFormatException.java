/*
 * A ParserException subtype that MMAdaptiveSampleSource stores when sniffing ends with result 0.
 */
package com.linecorp.multimedia.exceptions;

import com.google.android.exoplayer.ParserException;

public class MMUnknowFormatException extends ParserException {
    public MMUnknowFormatException(String message) {
        super(message);
    }
}
