package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/**
 * Writes a java.util.Stack as its size followed by its elements in iteration order.
 */
public final class StackSerializer extends ObjectSerializer {
    private static final StackSerializer instance = new StackSerializer();

    private StackSerializer() {
        vTag = (byte) 0x4C;
    }

    public static final StackSerializer getInstance() {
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
            c = new Stack();
            stream.addToValueCache(c);
        }
        for (int i = 0; i < size; i++)
            c.add(readFromLoop(stream));
        return c;
    }
}
