package com.ibm.rmi.io;

import java.util.Collection;
import java.util.ArrayList;

/**
 * Writes a java.util.ArrayList as its size followed by its elements in iteration order.
 */
public final class ArrayListSerializer extends CollectionSerializer {
    private static final ArrayListSerializer instance = new ArrayListSerializer();

    private ArrayListSerializer() {
        vTag = (byte) 0x47;
    }

    public static final ArrayListSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new ArrayList();
    }
}
