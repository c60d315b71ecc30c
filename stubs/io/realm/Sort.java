/* Stand-in for io.realm.Sort (realm-java 0.87.x, not loadable here). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
