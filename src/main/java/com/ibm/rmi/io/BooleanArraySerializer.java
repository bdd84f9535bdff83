/*
 * Marshals a boolean[] as a varint length followed by its elements. read allocates the array,
 * registers it in the value cache and then fills it.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a boolean[] as its length followed by its elements.
 */
public final class BooleanArraySerializer extends Serializer {
    private static final BooleanArraySerializer instance = new BooleanArraySerializer();

    private BooleanArraySerializer() {
        vTag = (byte) 0x60;
    }

    public static final BooleanArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        boolean[] array = (boolean[]) object;
        stream.write_longInVarint(array.length);
        stream.write_boolean_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The array is allocated from the length read and is cached before its elements are read.
        // The cached object is the one that is then filled, so after the read the cache refers to
        // the complete array. An empty array carries only the length 0.
        boolean[] array = new boolean[stream.read_longInVarint()];
        stream.addToValueCache(array);
        stream.read_boolean_array(array, 0, array.length);
        return array;
    }
}
