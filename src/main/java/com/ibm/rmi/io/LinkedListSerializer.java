package com.ibm.rmi.io;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Writes a java.util.LinkedList as its size followed by its elements in iteration order.
 */
public final class LinkedListSerializer extends CollectionSerializer {
    private static final LinkedListSerializer instance = new LinkedListSerializer();

    private LinkedListSerializer() {
        vTag = (byte) 0x4E;
    }

    public static final LinkedListSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new LinkedList();
    }
}
