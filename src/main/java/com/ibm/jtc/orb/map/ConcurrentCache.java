package com.ibm.jtc.orb.map;

/** A cache that may be used by many threads at once without locking. */
public interface ConcurrentCache extends Cache {
    /** Removes the entry of the key; returns what it held. */
    Object remove(Object key);
}
