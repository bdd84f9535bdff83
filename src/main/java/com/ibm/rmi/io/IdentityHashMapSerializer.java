package com.ibm.rmi.io;

import java.util.Map;
import java.util.IdentityHashMap;

/**
 * Writes a java.util.IdentityHashMap as its size followed by its keys and values, in iteration order.
 */
public final class IdentityHashMapSerializer extends MapSerializer {
    private static final IdentityHashMapSerializer instance = new IdentityHashMapSerializer();

    private IdentityHashMapSerializer() {
        vTag = (byte) 0x53;
    }

    public static final IdentityHashMapSerializer getInstance() {
        return instance;
    }

    Map newInstance() {
        return new IdentityHashMap();
    }
}
