package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes a java.util.LinkedList as its size followed by its elements in iteration order.
 */
public final class LinkedListSerializer extends ObjectSerializer {
    private static final LinkedListSerializer instance = new LinkedListSerializer();

    private LinkedListSerializer() {
        vTag = (byte) 0x4E;
    }

    public static final LinkedListSerializer getInstance() {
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
            c = new LinkedList();
            stream.addToValueCache(c);
        }
        for (int i = 0; i < size; i++)
            c.add(readFromLoop(stream));
        return c;
    }
}
