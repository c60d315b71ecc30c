/*
 * Converts an input stream into a result object of type R.
 */
package jp.quatenex.toybox.download2;

import java.io.InputStream;

/**
 *
 * @param <R> 変換後のオブジェクト
 */
public interface StreamConverter<P, R> {
    R convert(InputStream in) throws Exception, OutOfMemoryError;
}
