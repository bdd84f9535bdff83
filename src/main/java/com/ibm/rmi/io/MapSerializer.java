package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a map as its size followed by its keys and values, in iteration order; a subclass names
 * the map class it reads back.
 */
abstract class MapSerializer extends ObjectSerializer {
    abstract Map newInstance();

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
            m = newInstance();
            stream.addToValueCache(m);
        }
        for (int i = 0; i < size; i++) {
            Object key = readFromLoop(stream);
            m.put(key, readFromLoop(stream));
        }
        return m;
    }
}
