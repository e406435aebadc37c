// Stand-in for the Realm Java API (in memory): the data of one Realm file, shared by every Realm
// instance opened with a configuration of that path. Not part of Realm's API.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();

    static synchronized Store forPath(String path) {
        return STORES.computeIfAbsent(path, p -> new Store());
    }

    /** Held by the thread that is inside a write transaction; other writers wait, as in Realm. */
    final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    /** Table contents at beginTransaction, restored by cancelTransaction (field values are not). */
    private Map<Class<?>, List<RealmObject>> snapshot;
    private long version;

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized long version() {
        return version;
    }

    synchronized List<RealmObject> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    synchronized boolean contains(RealmObject object) {
        return indexOf(table(object.getClass()), object) >= 0;
    }

    synchronized void add(RealmObject object) {
        List<RealmObject> table = table(object.getClass());
        if (indexOf(table, object) < 0) {
            table.add(object);
            version++;
        }
        object.store = this;
    }

    synchronized boolean remove(RealmObject object) {
        List<RealmObject> table = table(object.getClass());
        int index = indexOf(table, object);
        if (index < 0) return false;
        table.remove(index);
        version++;
        return true;
    }

    synchronized void begin() {
        snapshot = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /** Every commit counts as a change, since fields of stored objects may have been set. */
    synchronized void commit() {
        snapshot = null;
        version++;
    }

    synchronized void cancel() {
        // Realm's cancelTransaction also reverts field writes made during the transaction; here
        // only which objects are in each table is rolled back.
        tables = snapshot;
        snapshot = null;
        version++;
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static int indexOf(List<RealmObject> table, RealmObject object) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) return i;
        }
        return -1;
    }
}
