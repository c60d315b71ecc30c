/* Stand-in for io.realm.Case (realm-java 0.87.x, not loadable here). */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
