package com.ibm.jtc.orb.map;

/**
 * A cache of values by key. A cache made without a value factory hands out a
 * <code>FutureEntry</code> for a key that holds no value yet; the caller resolves it.
 */
public interface Cache {
    /** The value for the key, or the pending <code>FutureEntry</code> for it. */
    Object get(Object key);

    void clear();

    boolean isEmpty();

    /** The placeholder of a value not yet stored. */
    interface FutureEntry {
        /** The stored value, or null while none is stored. */
        Object get();

        /** Stores the value unless one is stored already; returns the stored value. */
        Object get(Object value);
    }
}
