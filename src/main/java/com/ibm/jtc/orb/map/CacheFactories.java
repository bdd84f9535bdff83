/*
 * Builds six factory singletons for keyed caches that create a value on the first lookup of a key
 * and return that same value on later lookups. The values are held strongly, through soft
 * references, or through weak references. Each of these comes in a map-locked form over a
 * MapFactory map and a lock-free form over a ConcurrentMap. Each factory yields two cache kinds:
 * one fills a missing key from an ObjectFactory, the other stores a FutureEntry placeholder that a
 * caller resolves with get(Object), which writes the canonical value back into the same map. The
 * reference-based caches pair each reference with a wrapped key and drain a ReferenceQueue during
 * get, so entries whose values were collected are removed from the map.
 */
package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a number of implementations of <code>CacheFactory</code>.
 */
public class CacheFactories {
    /**
     * The <code>CacheFactory</code> that creates plain <code>Cache</code>
     * objects.
     */
    public static final CacheFactory PLAIN = Plain.INSTANCE;

    /**
     * The <code>CacheFactory</code> that creates soft <code>Cache</code>
     * objects.
     */
    public static final CacheFactory SOFT = Soft.INSTANCE;

    /**
     * The <code>CacheFactory</code> that creates weak <code>Cache</code>
     * objects.
     */
    public static final CacheFactory WEAK = Weak.INSTANCE;

    /**
     * The <code>ConcurrentCacheFactory</code> that creates plain
     * <code>ConcurrentCache</code> objects.
     */
    public static final ConcurrentCacheFactory CONCURRENT_PLAIN = Concurrent.INSTANCE;

    /**
     * The <code>ConcurrentCacheFactory</code> that creates soft
     * <code>ConcurrentCache</code> objects.
     */
    public static final ConcurrentCacheFactory CONCURRENT_SOFT = ConcurrentSoft.INSTANCE;

    /**
     * The <code>ConcurrentCacheFactory</code> that creates weak
     * <code>ConcurrentCache</code> objects.
     */
    public static final ConcurrentCacheFactory CONCURRENT_WEAK = ConcurrentWeak.INSTANCE;

    /** This class cannot be instantiated. */
    private CacheFactories() {
        // empty
    }

    /**
     * Implements a cache factory, which creates plain caches.
     */
    private static final class Plain implements CacheFactory {
        /** The singleton instance. */
        static public final Plain INSTANCE = new Plain();

        /** Only the singleton instance is created. */
        private Plain() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory)
         */
        public final Cache create(MapFactory factory) {
            // Each call builds a new cache with its own call to factory.create(); this kind stores
            // FutureImpl placeholders for unseen keys instead of calling a value factory.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory,
         *      com.ibm.jtc.orb.map.ObjectFactory)
         */
        public final Cache create(MapFactory factory,
                                  ObjectFactory valueFactory) {
            // Each call builds a new cache that fills a missing key by calling
            // valueFactory.create() while the map lock is held.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /** This class holds a plain cache. */
        private static final class ObjectCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /**
             * A plain cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(MapFactory factory, ObjectFactory valueFactory) {
                // The map is created once and also serves as the lock object for every operation
                // of this cache, so all access goes through the synchronized blocks below.
                this.map = factory.create();
                this.valueFactory = valueFactory;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // Holding the map lock across lookup, creation and put makes check-then-create
                // atomic: two threads asking for the same absent key get the same object, and
                // valueFactory.create() runs once for that miss. A stored null counts as absent,
                // so if the factory returns null it is asked again on the next lookup.
                synchronized (this.map) {
                    Object value = this.map.get(key);
                    if (null == value) {
                        value = this.valueFactory.create();
                        this.map.put(key, value);
                    }
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Removes every entry at once, so the next get for any key calls the value factory
                // again.
                synchronized (this.map) {
                    this.map.clear();
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }
        }

        private static final class FutureCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /**
             * A plain cache creating futures.
             * 
             * @param factory
             *            The map creating factory.
             */
            FutureCacheImpl(MapFactory factory) {
                // The map is also the lock for this cache and for every FutureImpl it creates,
                // because each placeholder receives this same map object.
                this.map = factory.create();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // On a miss a new FutureImpl is stored under the key and returned. Later callers
                // for that key get the same placeholder until someone resolves it. After that the
                // map holds the canonical value itself, and that value is returned instead.
                // Example: get("k") on an empty map stores and returns F; F.get(v) replaces the
                // entry with v; a second get("k") returns v.
                synchronized (this.map) {
                    Object value = this.map.get(key);
                    if (null == value) {
                        value = new FutureImpl(key, this.map);
                        this.map.put(key, value);
                    }
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Removes only the entries whose value is not a FutureImpl. Resolved canonical
                // values are discarded, while unresolved placeholders stay in place and remain the
                // single future handed out for their keys.
                synchronized (this.map) {
                    for (Iterator iterator = this.map.entrySet().iterator(); iterator
                        .hasNext();) {
                        // Parsed as false == (value instanceof FutureImpl) because instanceof
                        // binds tighter than ==, so the test is true for any entry that is not a
                        // placeholder.
                        if (false == ((Map.Entry) iterator.next()).getValue() instanceof FutureImpl) {
                            iterator.remove();
                        }
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }

            /**
             * Placeholder for one key that records the first value offered through get(Object) and
             * publishes it into the owning map under that key.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final Map map;

                /** The canonical value. */
                private Object canonicalValue = null;

                FutureImpl(Object key, Map map) {
                    this.key = key;
                    this.map = map;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public synchronized Object get() {
                    // Returns null until get(Object) has stored a value. The method is
                    // synchronized on this placeholder so it sees a value stored by another
                    // thread.
                    return this.canonicalValue;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object canonicalValue) {
                    // The first non-null argument wins. Under this object's lock the stored value
                    // is checked and set, so later calls return the earlier value and ignore their
                    // own argument. A null argument stores null under the key, so the next cache
                    // lookup for that key creates a fresh placeholder.
                    synchronized (this) {
                        if (null != this.canonicalValue) return this.canonicalValue;
                        this.canonicalValue = canonicalValue;
                    }
                    // The map lock is taken only after this object's lock is released, so this
                    // method never holds both locks at once. FutureCacheImpl.get holds the map
                    // lock but never locks a placeholder, so neither thread waits on one lock
                    // while holding the other.
                    synchronized (this.map) {
                        // Replacing the placeholder with the value means later cache lookups
                        // return the value directly rather than this FutureImpl.
                        this.map.put(key, canonicalValue);
                    }
                    return canonicalValue;
                }
            }
        }
    }

    /**
     * Implements a cache factory, which creates soft caches.
     */
    private static final class Soft implements CacheFactory {
        /** The singleton instance. */
        static public final Soft INSTANCE = new Soft();

        /** Only the singleton instance is created. */
        private Soft() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory)
         */
        public final Cache create(MapFactory factory) {
            // Same split as the plain factory; here the placeholder cache keeps resolved values
            // behind soft references.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory,
         *      com.ibm.jtc.orb.map.ObjectFactory)
         */
        public final Cache create(MapFactory factory,
                                  ObjectFactory valueFactory) {
            // Returns a cache whose created values are held in the map only through soft
            // references registered with a queue.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /** This class holds a soft cache. */
        private static final class ObjectCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            /**
             * A soft cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(MapFactory factory, ObjectFactory valueFactory) {
                this.map = factory.create();
                // The key wrapper from the map factory produces the form stored in each Value;
                // clearQueue uses it to recover the map key once the Value's referent has been
                // collected.
                this.keyWrapper = factory.getKeyWrapper();
                this.valueFactory = valueFactory;
                // Every Value this cache creates is registered with this queue, so the collector
                // places a Value on it after clearing the soft referent.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Drains the queue without blocking; poll returns null when the queue is empty,
                // which ends the loop. Each polled reference is cast to this class's Value and its
                // wrapped key is unwrapped. When unwrap yields null, nothing is removed. The only
                // caller holds the map lock, which this unsynchronized map needs.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // The referent is read before the queue is drained. A live value is then held in a
                // local variable for the rest of the call, and a null means the value is gone or
                // was never stored.
                synchronized (this.map) {
                    Value existing = (Value) this.map.get(key);
                    Object value = null == existing ? null : existing.get();
                    // Draining under the map lock removes entries for every key whose value was
                    // collected, not only the key being asked for, so stale entries are swept as a
                    // side effect of lookups.
                    clearQueue();
                    if (null == value) {
                        // A Value whose referent was cleared is removed before the new one is
                        // stored. Example: get("k") after the value for "k" was collected finds
                        // existing non-null but value null, removes it, creates v2 through the
                        // factory, and stores a fresh Value(v2).
                        if (null != existing) {
                            this.map.remove(key);
                        }
                        // Each new Value carries its own wrapped key, built from the key passed
                        // in, so a later sweep can find this entry.
                        Object keyRef = this.keyWrapper.wrap(key);
                        value = this.valueFactory.create();
                        Value newValue = new Value(value, keyRef, this.queue);
                        this.map.put(key, newValue);
                    }
                    // The caller receives the strong reference while the map keeps only the soft
                    // Value, so the cached object can be reclaimed once no caller holds it and
                    // memory is needed.
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                synchronized (this.map) {
                    // Drops all Values; the next get for any key creates a new value through the
                    // factory.
                    this.map.clear();
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }

            /** Class for cached objects. */
            private static final class Value extends SoftReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Registering with the queue is what lets clearQueue find this entry after the
                    // referent is cleared. keyRef lives in the reference itself because the
                    // referent can no longer be reached at that point.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }

        /**
         * The map holds two kinds of entry: a SimpleReference that strongly holds an unresolved
         * FutureImpl, and, once that placeholder is resolved, a soft Value that holds the
         * canonical value.
         */
        private static final class FutureCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            FutureCacheImpl(MapFactory factory) {
                this.map = factory.create();
                // Wrapped keys from this wrapper travel into each FutureImpl and then into the
                // Value it builds, which lets clearQueue map a collected value back to its key.
                this.keyWrapper = factory.getKeyWrapper();
                // Resolved Values are registered with this queue by FutureImpl.get(Object), not by
                // this class directly.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // SimpleReference is not a java.lang.ref.Reference, so it can never appear on the
                // queue; unresolved placeholders are therefore never removed by this sweep, only
                // resolved Values whose referents were cleared.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                synchronized (this.map) {
                    // Entries are read through the local Reference interface, so one path handles
                    // both the strong SimpleReference around a placeholder and the soft Value
                    // around a canonical value.
                    Reference existing = (Reference) this.map.get(key);
                    Object value = null == existing ? null : existing.get();
                    clearQueue();
                    // Null means either no entry or a Value whose canonical value was collected;
                    // in both cases a fresh placeholder replaces it. Example: F for "k" was
                    // resolved with v and v was later collected; get("k") removes the cleared
                    // Value and returns a new placeholder F2 that must be resolved again.
                    if (null == value) {
                        if (null != existing) {
                            this.map.remove(key);
                        }
                        Object keyRef = this.keyWrapper.wrap(key);
                        // The placeholder receives the key, its wrapped form, the map and the
                        // queue, so it can later build and store the soft Value itself.
                        value = new FutureImpl(key, keyRef, this.map, this.queue);
                        // Wrapping in SimpleReference keeps the placeholder strongly reachable
                        // from the map until it is resolved, so an unresolved future is not
                        // collected.
                        SimpleReference newValue = new SimpleReference(value);
                        this.map.put(key, newValue);
                    }
                    // Returns either a placeholder or the canonical value, depending on the
                    // entry's state; the map's own wrapper objects are never returned.
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Keeps entries whose value is a SimpleReference, so unresolved placeholders
                // survive, and removes the soft Values that hold resolved values.
                synchronized (this.map) {
                    for (Iterator iterator = this.map.entrySet().iterator(); iterator
                        .hasNext();) {
                        if (false == ((Map.Entry) iterator.next()).getValue() instanceof SimpleReference) {
                            iterator.remove();
                        }
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }

            /**
             * Common view over the two entry kinds, so get can read either one without knowing
             * which is stored.
             */
            private static interface Reference {
                /**
                 * Get the value of the reference.
                 * 
                 * @return The value or <code>null</code> if gone.
                 */
                public Object get();
            }

            /**
             * Strong holder that lets a placeholder sit in the map behind the same Reference
             * interface as the soft Value.
             */
            private static final class SimpleReference implements Reference {
                private final Object object;

                SimpleReference(Object object) {
                    this.object = object;
                }

                /**
                 * @see com.ibm.jtc.orb.map.CacheFactories.Soft.FutureCacheImpl.Reference#get()
                 */
                public Object get() {
                    return this.object;
                }
            }

            /**
             * Placeholder that, once resolved, swaps its own map entry for a soft Value holding
             * the canonical value.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final Map map;

                /** The wrapped key. */
                private final Object keyRef;

                /** The queue. */
                private final ReferenceQueue queue;

                /** The canonical value. */
                private Object canonicalValue = null;

                FutureImpl(Object key, Object keyRef, Map map,
                           ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public synchronized Object get() {
                    // Null until resolved; synchronized so the value set by another thread's
                    // get(Object) is visible.
                    return this.canonicalValue;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object canonicalValue) {
                    // The first non-null value wins under this object's lock; later callers get
                    // that earlier value back and their argument is dropped.
                    synchronized (this) {
                        if (null != this.canonicalValue) return this.canonicalValue;
                        this.canonicalValue = canonicalValue;
                    }
                    // The Value is built outside both locks. It is registered with the cache's
                    // queue and carries keyRef, so clearQueue can remove the entry after the value
                    // is collected.
                    Value value = new Value(canonicalValue, keyRef,
                                            this.queue);
                    // The map is locked separately, after this object's lock is released, matching
                    // FutureCacheImpl.get, which holds the map lock but never locks a placeholder.
                    synchronized (this.map) {
                        // Overwrites the SimpleReference. From now on get returns the value while
                        // it stays softly reachable, and the map no longer holds the placeholder.
                        map.put(key, value);
                    }
                    return canonicalValue;
                }
            }

            /** Class for external entries. */
            private static final class Value extends SoftReference
                implements FutureCacheImpl.Reference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Queue registration lets clearQueue find this entry. Implementing Reference
                    // lets get read it through the same interface as SimpleReference.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }
    }

    /**
     * Implements a cache factory, which creates weak caches.
     */
    private static final class Weak implements CacheFactory {
        /** The singleton instance. */
        static public final Weak INSTANCE = new Weak();

        /** Only the singleton instance is created. */
        private Weak() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory)
         */
        public final Cache create(MapFactory factory) {
            // Placeholder cache whose resolved values are held weakly, so they last only while
            // some caller holds them strongly.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.CacheFactory#create(com.ibm.jtc.orb.map.MapFactory,
         *      com.ibm.jtc.orb.map.ObjectFactory)
         */
        public final Cache create(MapFactory factory,
                                  ObjectFactory valueFactory) {
            // Object cache whose created values are held weakly and dropped from the map once
            // collected.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /** This class holds a weak cache. */
        private static final class ObjectCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            /**
             * A weak cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(MapFactory factory, ObjectFactory valueFactory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                this.valueFactory = valueFactory;
                // Unlike the soft caches, each weak cache creates its own queue, so clearQueue
                // only ever polls Values this cache registered.
                this.queue = new ReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Polls until empty and removes each collected value's entry by its unwrapped key;
                // the only caller already holds the map lock.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // A weak Value is cleared once nothing else strongly holds the cached object, so a
                // value usually survives only while some caller keeps it. Reading it into a local
                // first keeps it alive for the rest of this call.
                synchronized (this.map) {
                    Value existing = (Value) this.map.get(key);
                    Object value = null == existing ? null : existing.get();
                    // Sweeps collected entries for all keys while the map lock is held.
                    clearQueue();
                    if (null == value) {
                        // Example: the value for "k" was dropped by every caller and collected;
                        // existing is non-null but its get() is null, so the stale Value is
                        // removed and a new one built.
                        if (null != existing) {
                            this.map.remove(key);
                        }
                        Object keyRef = this.keyWrapper.wrap(key);
                        // The factory runs under the map lock, so concurrent misses on this cache
                        // are serialized and only one object is created per miss.
                        value = this.valueFactory.create();
                        Value newValue = new Value(value, keyRef, this.queue);
                        this.map.put(key, newValue);
                    }
                    // The caller must keep this reference for the cached value to remain findable;
                    // the map alone does not keep it alive.
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                synchronized (this.map) {
                    // Drops every Value; later lookups create new objects.
                    this.map.clear();
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }

            /** Class for cached objects. */
            private static final class Value extends WeakReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // The queue passed in is this cache's own, so any Value found there by
                    // clearQueue belongs to this map.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }

        /**
         * Same two-entry scheme as the soft placeholder cache: strong SimpleReference for
         * unresolved placeholders, weak Value for resolved ones.
         */
        private static final class FutureCacheImpl implements Cache {
            /** The map. */
            private final Map map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            FutureCacheImpl(MapFactory factory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                // A new queue per cache, shared with its FutureImpl objects, which register their
                // Values on it.
                this.queue = new ReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Only resolved Values can be polled here; unresolved placeholders sit in
                // SimpleReference wrappers, which are never enqueued.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                synchronized (this.map) {
                    // A null result covers three cases: no entry, a placeholder never resolved
                    // with a non-null value, or a Value whose referent was collected.
                    Reference existing = (Reference) this.map.get(key);
                    Object value = null == existing ? null : existing.get();
                    clearQueue();
                    if (null == value) {
                        if (null != existing) {
                            this.map.remove(key);
                        }
                        Object keyRef = this.keyWrapper.wrap(key);
                        // The placeholder receives the cache's map and queue so that resolving it
                        // can store a weak Value in place of this entry.
                        value = new FutureImpl(key, keyRef, this.map, this.queue);
                        // The map holds the unresolved placeholder strongly, so it stays the
                        // single future for its key until resolved.
                        SimpleReference newValue = new SimpleReference(value);
                        this.map.put(key, newValue);
                    }
                    // Returns the placeholder or the live canonical value; wrapper objects stay
                    // inside the map.
                    return value;
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                synchronized (this.map) {
                    for (Iterator iterator = this.map.entrySet().iterator(); iterator
                        .hasNext();) {
                        // Keeps unresolved placeholders, whose values are SimpleReference objects,
                        // and removes every weak Value.
                        if (false == ((Map.Entry) iterator.next()).getValue() instanceof SimpleReference) {
                            iterator.remove();
                        }
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                synchronized (this.map) {
                    return this.map.isEmpty();
                }
            }

            /**
             * Lets get read SimpleReference and Value entries the same way.
             */
            private static interface Reference {
                /**
                 * Get the value of the reference.
                 * 
                 * @return The value or <code>null</code> if gone.
                 */
                public Object get();
            }

            /**
             * Strong wrapper; its get never returns null unless it was built with null.
             */
            private static final class SimpleReference implements Reference {
                private final Object object;

                SimpleReference(Object object) {
                    this.object = object;
                }

                /**
                 * @see com.ibm.jtc.orb.map.CacheFactories.Weak.FutureCacheImpl.Reference#get()
                 */
                public Object get() {
                    return this.object;
                }
            }

            /**
             * Resolving this placeholder replaces its map entry with a weak Value, so the map
             * stops holding the placeholder.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final Map map;

                /** The wrapped key. */
                private final Object keyRef;

                /** The queue. */
                private final ReferenceQueue queue;

                /** The canonical value. */
                private Object canonicalValue = null;

                FutureImpl(Object key, Object keyRef, Map map,
                           ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public synchronized Object get() {
                    // Null until get(Object) stores a non-null value.
                    return this.canonicalValue;
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object canonicalValue) {
                    // Check-and-set under this object's lock; only the first caller with a
                    // non-null value proceeds to publish it.
                    synchronized (this) {
                        if (null != this.canonicalValue) return this.canonicalValue;
                        this.canonicalValue = canonicalValue;
                    }
                    // Built outside both locks and registered with this cache's queue; keyRef lets
                    // the sweep find the entry later.
                    Value value = new Value(canonicalValue, keyRef,
                                            this.queue);
                    synchronized (this.map) {
                        // The map lock is taken only after this object's lock is released,
                        // matching FutureCacheImpl.get, which never locks a placeholder while
                        // holding the map.
                        map.put(key, value);
                    }
                    return canonicalValue;
                }
            }

            /** Class for external entries. */
            private static final class Value extends WeakReference
                implements FutureCacheImpl.Reference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Queue registration drives removal in clearQueue; the Reference interface
                    // lets get read this entry directly.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }
    }

    /**
     * Implements a cache factory, which creates plain caches.
     */
    private static final class Concurrent implements ConcurrentCacheFactory {
        /** The singleton instance. */
        static public final Concurrent INSTANCE = new Concurrent();

        /** Only the singleton instance is created. */
        private Concurrent() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory) {
            // Lock-free placeholder cache over a ConcurrentMap from the given factory.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory) {
            // Lock-free object cache; the value factory may run more than once for the same key
            // under contention.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity) {
            // The initial capacity is passed through to the map factory unchanged.
            return new FutureCacheImpl(factory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Capacity and concurrency level come from the caller; the constructor adds a fixed
            // 0.75F load factor.
            return new FutureCacheImpl(factory, initialCapacity, concurrencyLevel);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity) {
            // Object cache whose map is created with the given initial capacity.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory, int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Object cache whose map is created with the caller's capacity and concurrency level
            // and a fixed load factor.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity, concurrencyLevel);
        }

        /**
         * Relies on the ConcurrentMap's atomic operations instead of synchronizing, so lookups of
         * a present key take no lock in this code.
         */
        private static final class ObjectCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /**
             * A plain cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory) {
                this.map = factory.create();
                this.valueFactory = valueFactory;
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity) {
                this.map = factory.create(initialCapacity);
                this.valueFactory = valueFactory;
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             * @param concurrencyLevel
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity,
                            int concurrencyLevel) {
                // The load factor is fixed at 0.75F; only capacity and concurrency level come from
                // the caller. Example: create(f, vf, 64, 8) asks f for a map built with 64, 0.75F
                // and 8.
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
                this.valueFactory = valueFactory;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Removes all entries; the next get for each key calls the value factory again.
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // The fast path is a plain read. On a miss, several threads may each call
                // valueFactory.create(), but putIfAbsent lets only the first insert win, and the
                // others return the winner's object and discard their own. Example: threads A and
                // B both miss "k" and make a and b; A's putIfAbsent returns null so A returns a,
                // while B's returns a so B also returns a.
                Object result = this.map.get(key);
                if (null == result) {
                    result = this.valueFactory.create();
                    Object previous = this.map.putIfAbsent(key, result);
                    if (previous != null) {
                        result = previous;
                    }
                }
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Returns the removed object or null when absent; the next get for the key creates
                // a new value.
                return this.map.remove(key);
            }
        }

        /**
         * Placeholder cache without locks: the map holds the FutureImpl until it is resolved, then
         * the canonical value.
         */
        private static final class FutureCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /**
             * A plain cache creating futures.
             * 
             * @param factory
             *            The map creating factory.
             */
            FutureCacheImpl(ConcurrentMapFactory factory) {
                // Map built with the factory's defaults.
                this.map = factory.create();
            }

            /**
             * @param factory
             * @param initialCapacity
             */
            FutureCacheImpl(ConcurrentMapFactory factory, int initialCapacity) {
                // Map built with the given initial capacity.
                this.map = factory.create(initialCapacity);
            }

            /**
             * @param factory
             * @param initialCapacity
             * @param concurrencyLevel
             */
            FutureCacheImpl(ConcurrentMapFactory factory,
                            int initialCapacity,
                            int concurrencyLevel) {
                // Same fixed 0.75F load factor as the object cache.
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Clears resolved values and unresolved placeholders alike, unlike the map-locked
                // placeholder caches, which keep pending placeholders.
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // Same race handling as the object cache, but each racing thread creates only a
                // FutureImpl; a losing thread's placeholder is never stored or returned.
                Object result = this.map.get(key);
                if (null == result) {
                    result = new FutureImpl(key, this.map);
                    Object previous = this.map.putIfAbsent(key, result);
                    if (previous != null) {
                        result = previous;
                    }
                }
                // Returns either the placeholder or, once resolved, the canonical value that
                // replaced it in the map.
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * Placeholder whose resolution uses an AtomicReference instead of the locks used by
             * the map-locked versions.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final ConcurrentMap map;

                /** The canonical value. */
                private AtomicReference canonicalValue = null;

                FutureImpl(Object key, ConcurrentMap map) {
                    this.key = key;
                    this.map = map;
                    // Starts holding null, which means unresolved.
                    this.canonicalValue = new AtomicReference();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public Object get() {
                    // Null until a caller has won the compareAndSet in get(Object).
                    return this.canonicalValue.get();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object value) {
                    // compareAndSet from null lets exactly one caller install its value. Only that
                    // caller writes the value into the map, and every other caller gets the
                    // installed value back.
                    if (this.canonicalValue.compareAndSet(null, value)) {
                        // An unconditional put replaces the placeholder; if the key's entry was
                        // removed in the meantime, this inserts the value again.
                        this.map.put(this.key, value);
                        return value;
                    }
                    return this.canonicalValue.get();
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Removes whatever is stored, a placeholder or a value, and returns it.
                return this.map.remove(key);
            }
        }
    }

    /**
     * Implements a cache factory, which creates soft caches.
     */
    private static final class ConcurrentSoft implements
        ConcurrentCacheFactory {
        /** The singleton instance. */
        static public final ConcurrentSoft INSTANCE = new ConcurrentSoft();

        /** Only the singleton instance is created. */
        private ConcurrentSoft() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory)
         */
        public final ConcurrentCache create(ConcurrentMapFactory factory) {
            // Lock-free placeholder cache that keeps both placeholders and resolved values behind
            // soft references.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory)
         */
        public final ConcurrentCache create(ConcurrentMapFactory factory,
                                            ObjectFactory valueFactory) {
            // Lock-free object cache whose values are held softly and swept through a queue.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity) {
            // Placeholder cache with a map of the given initial capacity.
            return new FutureCacheImpl(factory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Placeholder cache with the caller's capacity and concurrency level and a fixed load
            // factor.
            return new FutureCacheImpl(factory, initialCapacity, concurrencyLevel);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity) {
            // Object cache with a map of the given initial capacity.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory, int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Object cache with the caller's capacity and concurrency level and a fixed load
            // factor.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity, concurrencyLevel);
        }

        /**
         * Combines the soft-reference sweep with lock-free insertion; no method here synchronizes.
         */
        private static final class ObjectCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            /**
             * A soft cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                this.valueFactory = valueFactory;
                // Values built by this cache register with this queue, which clearQueue drains
                // during get.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity) {
                // Only the map creation differs between the constructors; wrapper and queue are
                // obtained the same way.
                this.map = factory.create(initialCapacity);
                this.valueFactory = valueFactory;
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             * @param concurrencyLevel
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity,
                            int concurrencyLevel) {
                // The load factor is again fixed at 0.75F.
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
                this.valueFactory = valueFactory;
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Runs without any lock, so several threads may drain the queue at once; each
                // polled Value is handled by the thread that polled it, and removal by key is a
                // single atomic map call.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // The referent is read first so a live value stays held for the rest of the call,
                // and then the queue is swept.
                Value existing = (Value) this.map.get(key);
                Object result = null == existing ? null : existing.get();
                clearQueue();
                if (null == result) {
                    if (null != existing) {
                        // The cleared entry is removed by key; the loop below copes with another
                        // thread replacing it in between.
                        this.map.remove(key);
                    }
                    Object keyRef = this.keyWrapper.wrap(key);
                    // Created before insertion is attempted, so under contention this factory call
                    // may produce an object that is then discarded.
                    result = this.valueFactory.create();
                    Value newValue = new Value(result, keyRef, this.queue);
                    // Retry loop: putIfAbsent either installs newValue (null result, done), finds
                    // another thread's live value (use it and drop ours), or finds a Value whose
                    // referent was cleared. A cleared Value is removed only if it is still mapped
                    // to that same Value, and then the put is tried again. Example: stale S under
                    // "k"; remove("k", S) succeeds, the next putIfAbsent returns null, and our
                    // value is returned.
                    for (;;) {
                        Value current = (Value) this.map.putIfAbsent(key,
                                                                     newValue);
                        if (null == current) break;
                        Object other = current.get();
                        if (null != other) {
                            result = other;
                            break;
                        }
                        // The two-argument remove leaves a newer entry stored by another thread
                        // untouched, so the loop never deletes a live value.
                        this.map.remove(key, current);
                    }
                }
                // Returns either our new value or a live value that another thread installed
                // first.
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                // Drops every entry; later lookups create new values.
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Returns the removed soft Value, not the object it refers to.
                return this.map.remove(key);
            }

            /** Class for cached objects. */
            private static final class Value extends SoftReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Queue registration lets clearQueue remove the entry after collection; keyRef
                    // survives the referent.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }

        /**
         * Placeholders are stored inside plain SoftReference objects, which are not registered
         * with any queue, and resolved values inside Values, which are.
         */
        private static final class FutureCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            FutureCacheImpl(ConcurrentMapFactory factory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                // Only Values built by FutureImpl.get(Object) register with this queue.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             * @param initialCapacity
             */
            FutureCacheImpl(ConcurrentMapFactory factory, int initialCapacity) {
                this.map = factory.create(initialCapacity);
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             * @param initialCapacity
             * @param concurrencyLevel
             */
            FutureCacheImpl(ConcurrentMapFactory factory,
                            int initialCapacity,
                            int concurrencyLevel) {
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Only resolved Values reach the queue; a plain SoftReference wrapping a
                // placeholder has no queue and is never polled here.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // Entries are read as SoftReference, which covers both the plain wrapper around a
                // placeholder and the Value subclass around a canonical value.
                SoftReference existing = (SoftReference) this.map.get(key);
                Object result = null == existing ? null : existing.get();
                // Sweeping after the read keeps the existing referent held locally while collected
                // entries for other keys are removed.
                clearQueue();
                if (null == result) {
                    if (null != existing) {
                        // Example: the placeholder wrapper or resolved Value for "k" was cleared;
                        // the stale entry is removed and a new placeholder is offered below.
                        this.map.remove(key);
                    }
                    Object keyRef = this.keyWrapper.wrap(key);
                    result = new FutureImpl(key, keyRef, this.map, this.queue);
                    // This wrapper has no queue. Unlike the map-locked soft variant, the map holds
                    // an unresolved placeholder only softly, so a cleared wrapper is noticed only
                    // when get reads it.
                    SoftReference newValue = new SoftReference(result);
                    // Same retry loop as the object cache: a cleared wrapper or Value is removed
                    // only if still mapped, and then insertion is retried; a live placeholder or
                    // value from another thread is returned instead of ours.
                    for (;;) {
                        SoftReference current = (SoftReference) this.map.putIfAbsent(key,
                                                                                     newValue);
                        if (null == current) break;
                        Object other = current.get();
                        if (null != other) {
                            result = other;
                            break;
                        }
                        this.map.remove(key, current);
                    }
                }
                // Returns a placeholder or the canonical value, whichever the live entry holds.
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Returns the removed SoftReference wrapper or Value, not its referent.
                return this.map.remove(key);
            }

            /**
             * Resolving this placeholder installs a queued soft Value under its key in place of
             * the plain wrapper.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final Map map;

                /** The wrapped key. */
                private final Object keyRef;

                /** The queue. */
                private final ReferenceQueue queue;

                /** The canonical value. */
                private AtomicReference canonicalValue = null;

                FutureImpl(Object key, Object keyRef, Map map,
                           ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                    // Starts null, meaning unresolved.
                    this.canonicalValue = new AtomicReference();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public Object get() {
                    // Null until get(Object) has installed a value.
                    return this.canonicalValue.get();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object value) {
                    // Exactly one caller wins the compareAndSet and publishes its value; every
                    // other caller gets the installed value back.
                    if (this.canonicalValue.compareAndSet(null, value)) {
                        Value entry = new Value(value, keyRef,
                                                this.queue);
                        // The Map field holds the cache's ConcurrentMap, so this put needs no
                        // lock; it overwrites whatever is stored under the key.
                        this.map.put(this.key, entry);
                        return value;
                    }
                    return this.canonicalValue.get();
                }
            }

            /** Class for cached objects. */
            private static final class Value extends SoftReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Registered with the cache's queue, which lets clearQueue remove the entry
                    // after the value is collected.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }
    }

    /**
     * Implements a cache factory, which creates weak caches.
     */
    private static final class ConcurrentWeak implements
        ConcurrentCacheFactory {
        /** The singleton instance. */
        static public final ConcurrentWeak INSTANCE = new ConcurrentWeak();

        /** Only the singleton instance is created. */
        private ConcurrentWeak() {
            super();
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory)
         */
        public final ConcurrentCache create(ConcurrentMapFactory factory) {
            // Lock-free placeholder cache with weakly held placeholders and values.
            return new FutureCacheImpl(factory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      ObjectFactory)
         */
        public final ConcurrentCache create(ConcurrentMapFactory factory,
                                            ObjectFactory valueFactory) {
            // Lock-free object cache whose values are held weakly.
            return new ObjectCacheImpl(factory, valueFactory);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity) {
            // Placeholder cache with a map of the given initial capacity.
            return new FutureCacheImpl(factory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory,
         *      int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Placeholder cache with the caller's capacity and concurrency level and a fixed load
            // factor.
            return new FutureCacheImpl(factory, initialCapacity, concurrencyLevel);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory, ObjectFactory, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity) {
            // Object cache with a map of the given initial capacity.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity);
        }

        /**
         * @see com.ibm.jtc.orb.map.ConcurrentCacheFactory#create(ConcurrentMapFactory, ObjectFactory, int, int)
         */
        public ConcurrentCache create(ConcurrentMapFactory factory,
                                      ObjectFactory valueFactory,
                                      int initialCapacity,
                                      int concurrencyLevel) {
            // Object cache with the caller's capacity and concurrency level and a fixed load
            // factor.
            return new ObjectCacheImpl(factory, valueFactory, initialCapacity, concurrencyLevel);
        }

        
        /**
         * Weak counterpart of the concurrent soft object cache: a value stays findable only while
         * a caller holds it strongly.
         */
        private static final class ObjectCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The factory to create values. */
            private final ObjectFactory valueFactory;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            /**
             * A weak cache.
             * 
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                this.valueFactory = valueFactory;
                // Queue on which this cache's weak Values are registered.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity) {
                this.map = factory.create(initialCapacity);
                this.valueFactory = valueFactory;
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory
             *            The factory to create the map.
             * @param valueFactory
             *            The factory to create values.
             * @param initialCapacity
             * @param concurrencyLevel
             */
            ObjectCacheImpl(ConcurrentMapFactory factory,
                            ObjectFactory valueFactory,
                            int initialCapacity,
                            int concurrencyLevel) {
                // Fixed 0.75F load factor, with capacity and concurrency level from the caller.
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
                this.valueFactory = valueFactory;
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Lock-free drain; each polled Value's entry is removed by its unwrapped key, and
                // an unwrap result of null skips removal.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // A weak referent may already be cleared even while the entry is still stored, so
                // the result is read once into a local and checked.
                Value existing = (Value) this.map.get(key);
                Object result = null == existing ? null : existing.get();
                clearQueue();
                if (null == result) {
                    if (null != existing) {
                        this.map.remove(key);
                    }
                    Object keyRef = this.keyWrapper.wrap(key);
                    // May be discarded if another thread's live value is found by the loop below.
                    result = this.valueFactory.create();
                    Value newValue = new Value(result, keyRef, this.queue);
                    // Retry loop: install ours, adopt another thread's live value, or remove a
                    // cleared Value with the two-argument remove and try again. Example: B stored
                    // Value(b) and b is still held; our putIfAbsent returns it, other is b, and b
                    // is returned.
                    for (;;) {
                        Value current = (Value) this.map.putIfAbsent(key,
                                                                     newValue);
                        if (null == current) break;
                        Object other = current.get();
                        if (null != other) {
                            result = other;
                            break;
                        }
                        this.map.remove(key, current);
                    }
                }
                // The map keeps only a weak reference, so the caller's reference is what keeps
                // this value cached.
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Returns the removed weak Value, not its referent.
                return this.map.remove(key);
            }

            /** Class for cached objects. */
            private static final class Value extends WeakReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Queue registration and keyRef together let clearQueue find and remove this
                    // entry.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }

        
        /**
         * Placeholders are stored in plain WeakReference wrappers without a queue, and resolved
         * values in queued weak Values.
         */
        private static final class FutureCacheImpl implements
            ConcurrentCache {
            /** The map. */
            private final ConcurrentMap map;

            /** The key wrapper. */
            private final ObjectWrapper keyWrapper;

            /** The queue for reference objects. */
            private final ReferenceQueue queue;

            /**
             * A weak cache.
             *  
             * @param factory The factory.
             */
            FutureCacheImpl(ConcurrentMapFactory factory) {
                this.map = factory.create();
                this.keyWrapper = factory.getKeyWrapper();
                // Only Values built when a placeholder is resolved register with this queue.
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory the factory
             * @param initialCapacity the initial size 
             */
            FutureCacheImpl(ConcurrentMapFactory factory, int initialCapacity) {
                this.map = factory.create(initialCapacity);
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /**
             * @param factory the factory
             * @param initialCapacity the initial size 
             * @param concurrencyLevel the concurrencyLevel
             */
            FutureCacheImpl(ConcurrentMapFactory factory,
                            int initialCapacity,
                            int concurrencyLevel) {
                this.map = factory.create(initialCapacity,
                                          0.75F,
                                          concurrencyLevel);
                this.keyWrapper = factory.getKeyWrapper();
                this.queue = ReferenceQueueFactory.getReferenceQueue();
            }

            /** Clear unused objects from the queue. */
            private void clearQueue() {
                // Plain WeakReference wrappers around placeholders have no queue, so only resolved
                // Values reach this loop.
                for (Value value = (Value) this.queue.poll(); null != value; value = (Value) this.queue
                    .poll()) {
                    Object key = this.keyWrapper.unwrap(value.keyRef);
                    if (null != key) {
                        this.map.remove(key);
                    }
                }
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#get(Object)
             */
            public Object get(Object key) {
                // Entries are read as WeakReference, covering both the plain wrapper around a
                // placeholder and the Value subclass.
                WeakReference existing = (WeakReference) this.map.get(key);
                Object result = null == existing ? null : existing.get();
                clearQueue();
                if (null == result) {
                    if (null != existing) {
                        this.map.remove(key);
                    }
                    Object keyRef = this.keyWrapper.wrap(key);
                    // The placeholder receives the cache's map and queue so resolving it can
                    // install a weak Value under the key.
                    result = new FutureImpl(key, keyRef, this.map, this.queue);
                    // Only weakly held by the map, so the placeholder stays findable only while
                    // some caller holds it; once collected, get treats the key as missing and
                    // offers a new placeholder.
                    WeakReference newValue = new WeakReference(result);
                    // Retry loop: a cleared wrapper or Value is removed only if still mapped and
                    // insertion is retried; a live entry from another thread is returned instead
                    // of ours.
                    for (;;) {
                        WeakReference current = (WeakReference) this.map.putIfAbsent(key,
                                                                                     newValue);
                        if (null == current) break;
                        Object other = current.get();
                        if (null != other) {
                            result = other;
                            break;
                        }
                        this.map.remove(key, current);
                    }
                }
                // Returns either a placeholder or a canonical value; the caller's reference keeps
                // it alive.
                return result;
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#clear()
             */
            public void clear() {
                this.map.clear();
            }

            /**
             * @see com.ibm.jtc.orb.map.Cache#isEmpty()
             */
            public boolean isEmpty() {
                return this.map.isEmpty();
            }

            /**
             * @see com.ibm.jtc.orb.map.ConcurrentCache#remove(java.lang.Object)
             */
            public Object remove(Object key) {
                // Returns the removed wrapper or Value, not its referent.
                return this.map.remove(key);
            }

            /**
             * Resolving this placeholder replaces its weak wrapper in the map with a queued weak
             * Value holding the canonical value.
             */
            private static final class FutureImpl implements
                Cache.FutureEntry {
                /** The key. */
                private final Object key;

                /** The map. */
                private final Map map;

                /** The wrapped key. */
                private final Object keyRef;

                /** The queue. */
                private final ReferenceQueue queue;

                /** The canonical value. */
                private AtomicReference canonicalValue;

                /**
                 * @param key the key
                 * @param keyRef the reference to the key 
                 * @param map the map
                 * @param queue the reference queue
                 */
                FutureImpl(Object key, Object keyRef, Map map,
                           ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                    // Starts null, meaning unresolved.
                    this.canonicalValue = new AtomicReference();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get()
                 */
                public Object get() {
                    // Null until a caller has won the compareAndSet.
                    return this.canonicalValue.get();
                }

                /**
                 * @see com.ibm.jtc.orb.map.Cache.FutureEntry#get(java.lang.Object)
                 */
                public Object get(Object value) {
                    // Exactly one caller wins and publishes its value; later callers get the
                    // winner's value back, whatever they passed.
                    if (this.canonicalValue.compareAndSet(null, value)) {
                        Value entry = new Value(value, keyRef,
                                                this.queue);
                        // The Map field holds the cache's ConcurrentMap, so this put needs no lock
                        // and replaces the weak wrapper stored under the key.
                        this.map.put(this.key, entry);
                        return value;
                    }
                    return this.canonicalValue.get();
                }
            }

            /** Class for cached objects. */
            private static final class Value extends WeakReference {
                /** The key wrapped inside a reference. */
                final Object keyRef;

                /**
                 * Create a value.
                 * 
                 * @param referent
                 *            The object.
                 * @param keyRef
                 *            The wrapped object.
                 * @param queue
                 *            The queue to store references.
                 */
                Value(Object referent, Object keyRef, ReferenceQueue queue) {
                    // Registered with the cache's queue so clearQueue can remove the entry once
                    // the value is collected.
                    super(referent, queue);
                    this.keyRef = keyRef;
                }
            }
        }
    }
}
