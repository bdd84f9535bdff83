package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * An identity map for many threads: it is split into buckets by identity hash, each with its own
 * lock. Callers lock getLockObject(key) around get, put and remove of that key.
 */
public class MPIdentityHashMap {
    private final IdentityHashMap[] buckets;

    public MPIdentityHashMap(int concurrency) {
        if (concurrency < 1)
            concurrency = 1;
        buckets = new IdentityHashMap[concurrency];
        for (int i = 0; i < concurrency; i++)
            buckets[i] = new IdentityHashMap();
    }

    private IdentityHashMap bucket(Object key) {
        return buckets[(System.identityHashCode(key) & 0x7FFFFFFF) % buckets.length];
    }

    /** The lock that guards key's entry. */
    public Object getLockObject(Object key) {
        return bucket(key);
    }

    public Object get(Object key) {
        return bucket(key).get(key);
    }

    public Object put(Object key, Object value) {
        return bucket(key).put(key, value);
    }

    public Object remove(Object key) {
        return bucket(key).remove(key);
    }
}
