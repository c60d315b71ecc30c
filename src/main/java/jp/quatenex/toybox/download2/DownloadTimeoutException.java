/*
 * An IOException subtype that adds no fields or constructors.
 */
package jp.quatenex.toybox.download2;

import java.io.IOException;

public final class DownloadTimeoutException extends IOException {

}
