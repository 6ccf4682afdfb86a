/*
 * Serves every named collection, lock, semaphore and limiter from one concurrent map in this JVM.
 * The map is keyed by kind and name and filled lazily, so each pair is made once and shared by all
 * later callers. Most types are thin subclasses of JDK concurrent classes. The read/write lock
 * wraps a single ReentrantReadWriteLock, and its read and write views exclude each other.
 */
package com.fr.collections.standalone;

import com.fr.collections.api.FineAtomicInteger;
import com.fr.collections.api.FineCacheMap;
import com.fr.collections.api.FineCollectionsClient;
import com.fr.collections.api.FineList;
import com.fr.collections.api.FineLock;
import com.fr.collections.api.FineMap;
import com.fr.collections.api.FineReadWriteLock;
import com.fr.collections.api.FineSemaphore;
import com.fr.collections.api.FineSet;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.standalone.map.StandaloneCacheMap;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * The collections of a node that runs alone, kept in this JVM: the same name gives the same object.
 */
public class StandaloneCollectionsClient implements FineCollectionsClient {

    /**
     * Keys take the form "kind:name", so a map and a list named "a" are stored as "map:a" and
     * "list:a" and are separate objects.
     */
    private final ConcurrentMap<String, Object> objects = new ConcurrentHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    private <T> T get(String kind, String name, Supplier<T> maker) {
        // computeIfAbsent runs the maker at most once per key. The unchecked cast means a second
        // request with other type parameters gets the object made by the first.
        return (T) objects.computeIfAbsent(kind + ":" + name, k -> maker.get());
    }

    @Override
    public <K, V> FineMap<K, V> getMap(String name) {
        // Both getMap and getCacheMap use the "map" kind, so the same name returns one shared
        // cache map.
        return getCacheMap(name);
    }

    @Override
    public <K, V> FineCacheMap<K, V> getCacheMap(String name) {
        return get("map", name, () -> new StandaloneCacheMap<K, V>(name));
    }

    @Override
    public <E> FineList<E> getList(String name) {
        return get("list", name, StandaloneList::new);
    }

    @Override
    public <V> FineSet<V> getSet(String name) {
        return get("set", name, StandaloneSet::new);
    }

    @Override
    public FineAtomicInteger getAtomicInteger(String name) {
        return get("atomic", name, StandaloneAtomicInteger::new);
    }

    @Override
    public FineSemaphore getSemaphore(String name) {
        return get("semaphore", name, StandaloneSemaphore::new);
    }

    @Override
    public FineReadWriteLock getReadWriteLock(String name) {
        return get("rwlock", name, StandaloneReadWriteLock::new);
    }

    @Override
    public FineTokenLimiter getTokenLimiter(String name) {
        return get("limiter", name, () -> new StandaloneTokenLimiter(name));
    }

    private static class StandaloneList<E> extends CopyOnWriteArrayList<E> implements FineList<E> {
    }

    private static class StandaloneSet<V> extends CopyOnWriteArraySet<V> implements FineSet<V> {
    }

    private static class StandaloneAtomicInteger extends AtomicInteger implements FineAtomicInteger {
    }

    /**
     * Starts with no permits until trySetPermits or release gives some.
     */
    private static class StandaloneSemaphore extends Semaphore implements FineSemaphore {

        /**
         * This is read and written only inside the synchronized trySetPermits.
         */
        private boolean set;

        StandaloneSemaphore() {
            super(0);
        }

        @Override
        public synchronized boolean trySetPermits(int permits) {
            // Only the first call sets permits, and every later call returns false.
            if (set) {
                return false;
            }
            set = true;
            // release adds to the current count rather than replacing it: after release(2),
            // trySetPermits(5) leaves 7 permits.
            release(permits);
            return true;
        }

        @Override
        public void reducePermits(int permits) {
            // This widens the protected method of Semaphore to public so it can satisfy the
            // interface.
            super.reducePermits(permits);
        }
    }

    private static class StandaloneReadWriteLock implements FineReadWriteLock {

        /**
         * Both views wrap this one lock, so a writer excludes readers obtained from any readLock
         * call on this object.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        @Override
        public FineLock readLock() {
            // Each call makes a new wrapper, but every wrapper shares the same underlying lock.
            return new LocalLock(lock.readLock(), false);
        }

        @Override
        public FineLock writeLock() {
            return new LocalLock(lock.writeLock(), true);
        }

        /**
         * Force unlock can only let go of what the current thread holds: a lock of this JVM has no
         * way to take it from another thread.
         */
        private class LocalLock implements FineLock {

            private final Lock delegate;
            private final boolean write;

            LocalLock(Lock delegate, boolean write) {
                this.delegate = delegate;
                this.write = write;
            }

            @Override
            public boolean forceUnlock() {
                // Hold counts are those of the current thread only. A thread that took the read
                // lock twice unlocks twice and gets true, while a thread holding nothing gets
                // false.
                int holds = write ? lock.getWriteHoldCount() : lock.getReadHoldCount();
                for (int i = 0; i < holds; i++) {
                    delegate.unlock();
                }
                return holds > 0;
            }

            @Override
            public boolean isLocked() {
                // Write mode reports a hold by any thread; read mode counts the read holds of all
                // threads.
                return write ? lock.isWriteLocked() : lock.getReadLockCount() > 0;
            }

            @Override
            public void lock() {
                delegate.lock();
            }

            @Override
            public void lockInterruptibly() throws InterruptedException {
                delegate.lockInterruptibly();
            }

            @Override
            public boolean tryLock() {
                return delegate.tryLock();
            }

            @Override
            public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
                return delegate.tryLock(time, unit);
            }

            @Override
            public void unlock() {
                delegate.unlock();
            }

            @Override
            public Condition newCondition() {
                // Conditions come from the JDK lock, so a write view returns one while a read view
                // throws UnsupportedOperationException.
                return delegate.newCondition();
            }
        }
    }
}
