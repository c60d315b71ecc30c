/*
 * Stand-in for io.realm.RealmResults (realm-java 0.87.x, not loadable here): live results of a
 * query, evaluated again on each read, so they follow later changes as Realm's do.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final Comparator<E> order;

    RealmResults(Realm realm, RealmQuery<E> query, Comparator<E> order) {
        this.realm = realm;
        this.query = query;
        this.order = order;
    }

    private List<E> rows() {
        List<E> rows = query.evaluate();
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E first() {
        return get(0);
    }

    public E last() {
        List<E> rows = rows();
        return rows.get(rows.size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, this::rows);
    }

    /** Removes the matching objects from the Realm. */
    @Override
    public void clear() {
        for (E object : rows()) {
            object.removeFromRealm();
        }
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }
}
