package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map entry's value held by a reference. When the reference is cleared and polled from its
 * queue, <code>remove</code> takes the entry out of the map it was stored in.
 */
public interface Value {
    /** The key the value was stored under, in the form it was given. */
    Object getKey();

    /** Takes this value out of the map's entry for the key. */
    void remove(Map map, Object key);
}
