/*
 * Encodes int[] values: write sends the length and then every element in one bulk call, and read
 * rebuilds an array of that length, caches it on the stream, and fills it the same way.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a int[] as its length followed by its elements.
 */
public final class IntArraySerializer extends Serializer {
    private static final IntArraySerializer instance = new IntArraySerializer();

    private IntArraySerializer() {
        vTag = (byte) 0x5F;
    }

    public static final IntArraySerializer getInstance() {
        return instance;
    }

    /**
     * Always returns null; the count goes out before the block so the reader can size the array
     * first, e.g. {7, 8} becomes length 2 followed by both ints.
     */
    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        int[] array = (int[]) object;
        stream.write_longInVarint(array.length);
        stream.write_long_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // A negative length read from the stream makes this allocation throw
        // NegativeArraySizeException before anything is cached.
        int[] array = new int[stream.read_longInVarint()];
        stream.addToValueCache(array);
        stream.read_long_array(array, 0, array.length);
        return array;
    }
}
