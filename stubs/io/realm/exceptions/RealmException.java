/* Stand-in for io.realm.exceptions.RealmException (realm-java 0.87.x, not loadable here). */
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
