package com.ibm.rmi.io;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Writes a java.util.LinkedHashSet as its size followed by its elements in iteration order.
 */
public final class LinkedHashSetSerializer extends CollectionSerializer {
    private static final LinkedHashSetSerializer instance = new LinkedHashSetSerializer();

    private LinkedHashSetSerializer() {
        vTag = (byte) 0x56;
    }

    public static final LinkedHashSetSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new LinkedHashSet();
    }
}
