/*
 * Marshals a double[] as a varint length followed by its elements. read allocates the array,
 * registers it in the value cache and then fills it.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a double[] as its length followed by its elements.
 */
public final class DoubleArraySerializer extends Serializer {
    private static final DoubleArraySerializer instance = new DoubleArraySerializer();

    private DoubleArraySerializer() {
        vTag = (byte) 0x5D;
    }

    public static final DoubleArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        double[] array = (double[]) object;
        stream.write_longInVarint(array.length);
        stream.write_double_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The array is cached right after allocation and before its elements are read. The cached
        // reference is the array that read_double_array then fills. For length 0 only the length
        // is read.
        double[] array = new double[stream.read_longInVarint()];
        stream.addToValueCache(array);
        stream.read_double_array(array, 0, array.length);
        return array;
    }
}
