/*
 * Stand-in for io.realm.RealmList (realm-java 0.87.x, not loadable here): a list field of a model,
 * linking to stored objects in its order.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    public RealmQuery<E> where() {
        return new RealmQuery<>(null, () -> this);
    }

    /** The object at oldPos is taken out, then put in at newPos. */
    public void move(int oldPos, int newPos) {
        add(newPos, remove(oldPos));
    }
}
