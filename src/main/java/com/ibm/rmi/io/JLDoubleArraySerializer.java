/*
 * Encodes Double[] arrays with possible nulls: write emits the length, then per slot a presence
 * flag and, only for non-null slots, a double; read walks the same sequence to rebuild the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Double[] as its length, then for each element a presence flag and its value.
 */
public final class JLDoubleArraySerializer extends Serializer {
    private static final JLDoubleArraySerializer instance = new JLDoubleArraySerializer();

    private JLDoubleArraySerializer() {
        vTag = (byte) 0x63;
    }

    public static final JLDoubleArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Double[] array = (Double[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // A null slot costs only its flag, e.g. {1.5, null} becomes 2, true, 1.5, false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_double(array[i].doubleValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The array is cached immediately after allocation, before its elements are read, so the
        // cached object and the returned one are the same instance.
        Double[] array = new Double[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // Reading the flag first is required because a null slot has no double after it on the
            // wire.
            if (stream.read_boolean())
                array[i] = Double.valueOf(stream.read_double());
        }
        return array;
    }
}
