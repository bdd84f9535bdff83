/*
 * Encodes and decodes short[] values. write sends the length as a varint and then the elements as
 * one short array, and read undoes this in the same order. Both methods use the single shared
 * instance that getInstance returns.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a short[] as its length followed by its elements.
 */
public final class ShortArraySerializer extends Serializer {
    private static final ShortArraySerializer instance = new ShortArraySerializer();

    private ShortArraySerializer() {
        vTag = (byte) 0x69;
    }

    public static final ShortArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        short[] array = (short[]) object;
        stream.write_longInVarint(array.length);
        stream.write_short_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // If the length read from the stream is negative, this allocation throws
        // NegativeArraySizeException.
        short[] array = new short[stream.read_longInVarint()];
        // The array is registered in the value cache before its contents are read, matching the
        // other array serializers here.
        stream.addToValueCache(array);
        stream.read_short_array(array, 0, array.length);
        return array;
    }
}
