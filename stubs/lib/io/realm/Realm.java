// Stand-in for the Realm Java API (in memory): Realm cannot load its native library on a JVM.
// Every instance of one configuration shares one store (Store), so what one instance saves the
// next sees; the data lasts for the process. Transactions lock the store for the calling thread.
package io.realm;

import android.os.Looper;

public class Realm {
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private final boolean autoRefresh;

    private Realm(RealmConfiguration configuration) {
        store = Store.forPath(configuration.getPath());
        autoRefresh = Looper.myLooper() != null;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        // Each call builds a new instance, whereas Realm returns one cached, reference-counted
        // instance per thread; here every instance reaches the same shared store.
        return new Realm(defaultConfiguration);
    }

    /** Results are re-read on access, so they follow changes whether or not this is true. */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /** Nothing to do: results re-read the store whenever it changed. */
    public void refresh() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        // No thread check is made, unlike Realm, which throws IllegalStateException when an
        // instance is used from a thread other than the one that opened it.
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        store.writeLock.lock();
        store.begin();
    }

    public void commitTransaction() {
        store.checkInTransaction();
        store.commit();
        store.writeLock.unlock();
    }

    public void cancelTransaction() {
        store.checkInTransaction();
        store.cancel();
        store.writeLock.unlock();
    }

    /** Stores the object itself and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkInTransaction();
        store.add(object);
        return object;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (store.writeLock.isHeldByCurrentThread()) cancelTransaction();
            throw e;
        }
    }

    /** Runs on the calling thread, then calls back: onSuccess after the commit, else onError. */
    public void executeTransaction(Transaction transaction, Transaction.Callback callback) {
        // The transaction runs synchronously here, whereas Realm's executeTransaction(Transaction,
        // Callback) runs it on a background thread and delivers the callback on the calling Looper
        // thread.
        try {
            executeTransaction(transaction);
        } catch (RuntimeException e) {
            if (callback != null) callback.onError(e);
            return;
        }
        if (callback != null) callback.onSuccess();
    }

    /** Nothing to release: the data lives in the shared store. */
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);

        class Callback {
            public void onSuccess() {
            }

            public void onError(Exception e) {
            }
        }
    }
}
