// Stand-in for Realm Java's io.realm.RealmResults: the objects a RealmQuery found, read-only.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Needs a write transaction, like every change.
     */
    public boolean deleteAllFromRealm() {
        for (E item : items) {
            item.deleteFromRealm();
        }
        return !items.isEmpty();
    }
}
