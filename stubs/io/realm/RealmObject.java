/*
 * Stand-in for io.realm.RealmObject (realm-java 0.87.x, not loadable here): the base of the app's
 * models. A stored ("managed") object is the instance held by its Realm file's store.
 */
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    transient Realm.Store store;

    public void removeFromRealm() {
        if (store != null) {
            store.remove(this);
        }
    }
}
