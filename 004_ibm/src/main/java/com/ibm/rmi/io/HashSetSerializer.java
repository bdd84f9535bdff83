package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.HashSet;

/**
 * Writes a java.util.HashSet as its size followed by its elements in iteration order.
 */
public final class HashSetSerializer extends ObjectSerializer {
    private static final HashSetSerializer instance = new HashSetSerializer();

    private HashSetSerializer() {
        vTag = (byte) 0x4D;
    }

    public static final HashSetSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Collection c = (Collection) object;
        stream.write_longInVarint(c.size());
        for (Iterator i = c.iterator(); i.hasNext();)
            writeToLoop(stream, i.next());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        int size = stream.read_longInVarint();
        Collection c = (Collection) object;
        if (c == null) {
            c = new HashSet();
            stream.addToValueCache(c);
        }
        for (int i = 0; i < size; i++)
            c.add(readFromLoop(stream));
        return c;
    }
}
