// Stand-in for the Realm Java API (in memory): base class of stored model objects. A stored
// object is the instance itself (no managed copy is made).
package io.realm;

public abstract class RealmObject {
    /** The store this object was copied into; null while unmanaged. */
    transient Store store;

    /** False once the object has been deleted from its Realm; unmanaged objects are valid. */
    public final boolean isValid() {
        return store == null || store.contains(this);
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.checkInTransaction();
        if (!store.remove(this)) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
    }
}
