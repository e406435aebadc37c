// Stand-in for the Realm Java API (in memory): live query results. The query runs again on access
// whenever the store changed since the last run, so the list follows commits like Realm's.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Store store;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(Store store, Supplier<List<E>> query) {
        this.store = store;
        this.query = query;
    }

    private synchronized List<E> rows() {
        long current = store.version();
        if (rows == null || current != version) {
            rows = query.get();
            version = current;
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

    public E first() {
        List<E> list = rows();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(0);
    }

    public boolean deleteLastFromRealm() {
        store.checkInTransaction();
        List<E> list = rows();
        return !list.isEmpty() && store.remove(list.get(list.size() - 1));
    }

    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        boolean deleted = false;
        for (E row : rows()) {
            deleted |= store.remove(row);
        }
        return deleted;
    }

    /** As in Realm before 0.89: clearing the results deletes their objects from the Realm. */
    @Override
    public void clear() {
        deleteAllFromRealm();
    }
}
