/*
 * Stand-in for io.realm.RealmBaseAdapter (realm-java 0.87.x, not loadable here): a list adapter
 * over RealmResults.
 */
package io.realm;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected RealmResults<T> realmResults;

    public RealmBaseAdapter(Context context, RealmResults<T> realmResults) {
        // The context is ignored here, while Realm's adapter rejects a null context and keeps it
        // with an inflater.
        this.realmResults = realmResults;
    }

    @Override
    public int getCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    @Override
    public T getItem(int i) {
        return realmResults == null ? null : realmResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void updateRealmResults(RealmResults<T> queryResults) {
        this.realmResults = queryResults;
        notifyDataSetChanged();
    }
}
