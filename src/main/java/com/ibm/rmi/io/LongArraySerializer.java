/*
 * Encodes and decodes long[] values. write sends the length as a varint and then the elements as
 * one longlong array, and read undoes this in the same order. Both methods use the single shared
 * instance that getInstance returns.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a long[] as its length followed by its elements.
 */
public final class LongArraySerializer extends Serializer {
    private static final LongArraySerializer instance = new LongArraySerializer();

    private LongArraySerializer() {
        vTag = (byte) 0x68;
    }

    public static final LongArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        long[] array = (long[]) object;
        stream.write_longInVarint(array.length);
        stream.write_longlong_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // If the length read from the stream is negative, this allocation throws
        // NegativeArraySizeException.
        long[] array = new long[stream.read_longInVarint()];
        // The array is registered in the value cache before its contents are read, so it enters
        // the cache ahead of any later value.
        stream.addToValueCache(array);
        stream.read_longlong_array(array, 0, array.length);
        return array;
    }
}
