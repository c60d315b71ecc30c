/*
 * An IOException subtype with an optional detail message, so it passes through methods declared to
 * throw IOException.
 */
package com.linecorp.multimedia.exceptions;

import java.io.IOException;

public class MMBrokenTrackException extends IOException {
    public MMBrokenTrackException() {
        super();
    }

    public MMBrokenTrackException(String detailMessage) {
        super(detailMessage);
    }
}
