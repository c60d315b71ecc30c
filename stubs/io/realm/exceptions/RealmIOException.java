/*
 * Stand-in for io.realm.exceptions.RealmIOException (realm-java 0.87.x, not loadable here): a Realm
 * file could not be read or written.
 */
package io.realm.exceptions;

public class RealmIOException extends RuntimeException {

    public RealmIOException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
