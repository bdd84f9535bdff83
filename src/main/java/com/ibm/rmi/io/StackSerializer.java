package com.ibm.rmi.io;

import java.util.Collection;
import java.util.Stack;

/**
 * Writes a java.util.Stack as its size followed by its elements in iteration order.
 */
public final class StackSerializer extends CollectionSerializer {
    private static final StackSerializer instance = new StackSerializer();

    private StackSerializer() {
        vTag = (byte) 0x4C;
    }

    public static final StackSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new Stack();
    }
}
