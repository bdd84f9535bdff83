package com.ibm.rmi.io;

import java.util.Map;
import java.util.Hashtable;

/**
 * Writes a java.util.Hashtable as its size followed by its keys and values, in iteration order.
 */
public final class HashtableSerializer extends MapSerializer {
    private static final HashtableSerializer instance = new HashtableSerializer();

    private HashtableSerializer() {
        vTag = (byte) 0x54;
    }

    public static final HashtableSerializer getInstance() {
        return instance;
    }

    Map newInstance() {
        return new Hashtable();
    }
}
