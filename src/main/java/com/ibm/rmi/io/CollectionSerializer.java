package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Writes a collection as its size followed by its elements in iteration order; a subclass names
 * the collection class it reads back.
 */
abstract class CollectionSerializer extends ObjectSerializer {
    abstract Collection newInstance();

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
            c = newInstance();
            stream.addToValueCache(c);
        }
        for (int i = 0; i < size; i++)
            c.add(readFromLoop(stream));
        return c;
    }
}
