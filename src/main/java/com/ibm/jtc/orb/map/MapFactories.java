/*
 * Supplies two ConcurrentMapFactory constants, each pairing the maps it creates with the
 * ObjectWrapper that tells caches how to keep keys. CONCURRENT_HASH gives a plain
 * ConcurrentHashMap and leaves keys as they are. CONCURRENT_WEAK wraps a ConcurrentHashMap in
 * WeakKeyMap, which stores each key as a WeakKey registered with its own reference queue, and
 * pairs it with WeakReference wrapping. Entries whose keys were collected stay in the backing map
 * until the queue is drained. That happens at the start of put, putIfAbsent, remove and size, and
 * at the end of clear.
 */
package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The map factories that caches are made over: <code>CONCURRENT_HASH</code> holds its keys
 * strongly, <code>CONCURRENT_WEAK</code> weakly (an entry goes once its key is collected).
 */
public final class MapFactories {
    private MapFactories() {
    }

    /** Keys kept as they are. */
    private static final ObjectWrapper STRONG_KEYS = new ObjectWrapper() {
        public Object wrap(Object o) {
            return o;
        }

        public Object unwrap(Object o) {
            return o;
        }
    };

    /** Keys kept by weak references. */
    private static final ObjectWrapper WEAK_KEYS = new ObjectWrapper() {
        // Each wrap makes a new reference, and WeakReference keeps identity equality, so two
        // wrappings of one key are different objects; unwrap gives null once the key is collected.
        public Object wrap(Object o) {
            return new WeakReference(o);
        }

        public Object unwrap(Object o) {
            return ((WeakReference) o).get();
        }
    };

    public static final ConcurrentMapFactory CONCURRENT_HASH = new ConcurrentMapFactory() {
        public ConcurrentMap create() {
            return new ConcurrentHashMap();
        }

        public ConcurrentMap create(int initialCapacity) {
            return new ConcurrentHashMap(initialCapacity);
        }

        public ConcurrentMap create(int initialCapacity, float loadFactor, int concurrencyLevel) {
            return new ConcurrentHashMap(initialCapacity, loadFactor, concurrencyLevel);
        }

        public ObjectWrapper getKeyWrapper() {
            return STRONG_KEYS;
        }
    };

    public static final ConcurrentMapFactory CONCURRENT_WEAK = new ConcurrentMapFactory() {
        public ConcurrentMap create() {
            return new WeakKeyMap(new ConcurrentHashMap());
        }

        public ConcurrentMap create(int initialCapacity) {
            return new WeakKeyMap(new ConcurrentHashMap(initialCapacity));
        }

        public ConcurrentMap create(int initialCapacity, float loadFactor, int concurrencyLevel) {
            return new WeakKeyMap(new ConcurrentHashMap(initialCapacity, loadFactor, concurrencyLevel));
        }

        public ObjectWrapper getKeyWrapper() {
            return WEAK_KEYS;
        }
    };

    /** A key held weakly; equal to another when their referents are equal. */
    private static final class WeakKey extends WeakReference {
        /**
         * The hash is taken once at construction so that the entry can still be found in the
         * backing map after the referent is cleared and get() returns null.
         */
        private final int hash;

        WeakKey(Object key, ReferenceQueue queue) {
            super(key, queue);
            hash = key.hashCode();
        }

        public int hashCode() {
            return hash;
        }

        /**
         * Two different WeakKeys are equal only while this one's referent is alive and equals the
         * other's. A cleared key equals only itself, which is what lets expunge remove it by the
         * queued reference.
         */
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof WeakKey)) return false;
            Object k = get();
            return k != null && k.equals(((WeakKey) o).get());
        }
    }

    /** A concurrent map with weakly held keys over a concurrent map of <code>WeakKey</code>s. */
    private static final class WeakKeyMap extends AbstractMap implements ConcurrentMap {
        private final ConcurrentMap map;
        private final ReferenceQueue queue = new ReferenceQueue();

        WeakKeyMap(ConcurrentMap map) {
            this.map = map;
        }

        /**
         * Each polled reference is a stored WeakKey whose referent is gone; it still finds its own
         * entry through the saved hash and the identity test in equals.
         */
        private void expunge() {
            for (Object ref = queue.poll(); ref != null; ref = queue.poll())
                map.remove(ref);
        }

        /**
         * Lookup keys are not registered with the queue, so they never reach expunge. A null key
         * would fail in key.hashCode(), which is why get, containsKey and both removes check for
         * null first.
         */
        private static WeakKey lookup(Object key) {
            return new WeakKey(key, null);
        }

        public Object get(Object key) {
            return key == null ? null : map.get(lookup(key));
        }

        public boolean containsKey(Object key) {
            return key != null && map.containsKey(lookup(key));
        }

        /**
         * Stored keys are registered with the queue, so when the key object is collected its
         * WeakKey is queued and the next expunge removes the entry.
         */
        public Object put(Object key, Object value) {
            expunge();
            return map.put(new WeakKey(key, queue), value);
        }

        public Object putIfAbsent(Object key, Object value) {
            expunge();
            return map.putIfAbsent(new WeakKey(key, queue), value);
        }

        public Object remove(Object key) {
            expunge();
            return key == null ? null : map.remove(lookup(key));
        }

        public boolean remove(Object key, Object value) {
            expunge();
            return key != null && map.remove(lookup(key), value);
        }

        public boolean replace(Object key, Object oldValue, Object newValue) {
            return map.replace(lookup(key), oldValue, newValue);
        }

        public Object replace(Object key, Object value) {
            return map.replace(lookup(key), value);
        }

        public int size() {
            expunge();
            return map.size();
        }

        /**
         * Goes through size so that collected keys are purged before the count is checked.
         */
        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Draining after the clear drops references queued by earlier collections; removing them
         * from the emptied map has no effect.
         */
        public void clear() {
            map.clear();
            expunge();
        }

        public Set entrySet() {
            return new AbstractSet() {
                public int size() {
                    return WeakKeyMap.this.size();
                }

                // Walks the backing map directly and skips entries whose keys were collected
                // without purging them. Each entry it yields is a SimpleEntry copy, so setValue on
                // it does not reach the map.
                public Iterator iterator() {
                    final Iterator it = map.entrySet().iterator();
                    return new Iterator() {
                        private Map.Entry next;
                        private Object nextKey;
                        private Object lastKey;

                        // Looks ahead to the next live entry. The SimpleEntry holds the key
                        // strongly, so the key cannot be collected between hasNext and next.
                        public boolean hasNext() {
                            while (next == null && it.hasNext()) {
                                Map.Entry e = (Map.Entry) it.next();
                                Object k = ((WeakKey) e.getKey()).get();
                                if (k != null) {
                                    next = new AbstractMap.SimpleEntry(k, e.getValue());
                                    nextKey = e.getKey();
                                }
                            }
                            return next != null;
                        }

                        public Object next() {
                            if (!hasNext()) throw new java.util.NoSuchElementException();
                            Map.Entry e = next;
                            next = null;
                            lastKey = nextKey;
                            nextKey = null;
                            return e;
                        }

                        // Removes by the stored WeakKey object itself, so removal still works if
                        // the key has since been collected. A second call without a next in
                        // between throws IllegalStateException.
                        public void remove() {
                            if (lastKey == null) throw new IllegalStateException();
                            map.remove(lastKey);
                            lastKey = null;
                        }
                    };
                }
            };
        }
    }
}
