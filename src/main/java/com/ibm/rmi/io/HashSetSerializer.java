package com.ibm.rmi.io;

import java.util.Collection;
import java.util.HashSet;

/**
 * Writes a java.util.HashSet as its size followed by its elements in iteration order.
 */
public final class HashSetSerializer extends CollectionSerializer {
    private static final HashSetSerializer instance = new HashSetSerializer();

    private HashSetSerializer() {
        vTag = (byte) 0x4D;
    }

    public static final HashSetSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new HashSet();
    }
}
