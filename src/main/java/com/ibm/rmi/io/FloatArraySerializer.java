/*
 * Serializes a float[] as its length in varint form followed by its elements, and reads it back
 * into a new array of that length. A single shared instance carries the value tag set in its
 * constructor; write returns null and read returns the filled array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a float[] as its length followed by its elements.
 */
public final class FloatArraySerializer extends Serializer {
    private static final FloatArraySerializer instance = new FloatArraySerializer();

    private FloatArraySerializer() {
        vTag = (byte) 0x5E;
    }

    public static final FloatArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        float[] array = (float[]) object;
        stream.write_longInVarint(array.length);
        stream.write_float_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        float[] array = new float[stream.read_longInVarint()];
        // The new array goes into the stream's value cache before its elements are read. For
        // example, a length of 3 gives a float[3] that is cached first and then filled.
        stream.addToValueCache(array);
        stream.read_float_array(array, 0, array.length);
        return array;
    }
}
