package com.ibm.rmi.io;

import java.util.Map;
import java.util.LinkedHashMap;

/**
 * Writes a java.util.LinkedHashMap as its size followed by its keys and values, in iteration order.
 */
public final class LinkedHashMapSerializer extends MapSerializer {
    private static final LinkedHashMapSerializer instance = new LinkedHashMapSerializer();

    private LinkedHashMapSerializer() {
        vTag = (byte) 0x4F;
    }

    public static final LinkedHashMapSerializer getInstance() {
        return instance;
    }

    Map newInstance() {
        return new LinkedHashMap();
    }
}
