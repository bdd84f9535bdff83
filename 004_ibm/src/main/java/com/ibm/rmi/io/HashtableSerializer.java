package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Hashtable;

/**
 * Writes a java.util.Hashtable as its size followed by its keys and values, in iteration order.
 */
public final class HashtableSerializer extends ObjectSerializer {
    private static final HashtableSerializer instance = new HashtableSerializer();

    private HashtableSerializer() {
        vTag = (byte) 0x54;
    }

    public static final HashtableSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Map m = (Map) object;
        stream.write_longInVarint(m.size());
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            writeToLoop(stream, e.getKey());
            writeToLoop(stream, e.getValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        int size = stream.read_longInVarint();
        Map m = (Map) object;
        if (m == null) {
            m = new Hashtable();
            stream.addToValueCache(m);
        }
        for (int i = 0; i < size; i++) {
            Object key = readFromLoop(stream);
            m.put(key, readFromLoop(stream));
        }
        return m;
    }
}
