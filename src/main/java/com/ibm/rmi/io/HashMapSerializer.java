package com.ibm.rmi.io;

import java.util.Map;
import java.util.HashMap;

/**
 * Writes a java.util.HashMap as its size followed by its keys and values, in iteration order.
 */
public final class HashMapSerializer extends MapSerializer {
    private static final HashMapSerializer instance = new HashMapSerializer();

    private HashMapSerializer() {
        vTag = (byte) 0x49;
    }

    public static final HashMapSerializer getInstance() {
        return instance;
    }

    Map newInstance() {
        return new HashMap();
    }
}
