package com.ibm.rmi.io;

import java.util.Collection;
import java.util.Vector;

/**
 * Writes a java.util.Vector as its size followed by its elements in iteration order.
 */
public final class VectorSerializer extends CollectionSerializer {
    private static final VectorSerializer instance = new VectorSerializer();

    private VectorSerializer() {
        vTag = (byte) 0x48;
    }

    public static final VectorSerializer getInstance() {
        return instance;
    }

    Collection newInstance() {
        return new Vector();
    }
}
