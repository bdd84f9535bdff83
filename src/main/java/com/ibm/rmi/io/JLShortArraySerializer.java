/*
 * Encodes Short[] arrays with possible nulls: write emits the length, then per slot a presence
 * flag followed by a short only when the slot is non-null; read consumes the same sequence to
 * rebuild the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Short[] as its length, then for each element a presence flag and its value.
 */
public final class JLShortArraySerializer extends Serializer {
    private static final JLShortArraySerializer instance = new JLShortArraySerializer();

    private JLShortArraySerializer() {
        vTag = (byte) 0x67;
    }

    public static final JLShortArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Short[] array = (Short[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // Example: {null, null} costs only the length 2 and two false flags, with no short
            // values written.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_short(array[i].shortValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The array is cached right after allocation and before its elements are read, so the
        // cached and returned objects are the same.
        Short[] array = new Short[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // The flag decides whether a short follows; skipping this check would misread every
            // later field.
            if (stream.read_boolean())
                array[i] = Short.valueOf(stream.read_short());
        }
        return array;
    }
}
