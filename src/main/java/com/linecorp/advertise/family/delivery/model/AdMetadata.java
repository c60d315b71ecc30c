/*
 * Holds display metadata for one ad keyed by the given id; every field is final and set once
 * except hidden, which callers may change, and flag, which is always null.
 */
package com.linecorp.advertise.family.delivery.model;

public class AdMetadata {
    public final String key;
    public final Boolean flag;
    public final String label;
    public final int priority;
    public final boolean enabled;
    public final int rank;

    public boolean hidden;
    public AdMetadata(String id, String label, int priority, boolean enabled, int rank) {
        assert id != null;
        this.key = id;
        this.flag = null;
        this.label = label;
        this.priority = priority;
        this.enabled = enabled;
        this.rank = rank;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
