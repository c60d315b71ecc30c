package jp.quatenex.toybox.drawablefactory;

/**
 * The error that drawables waiting on a holder receive when the holder leaves the cache before its
 * image was delivered.
 */
public class ByteSource extends Exception {

    public ByteSource() {
        super("The bitmap holder was removed from the cache.");
    }
}
