/*
 * Encodes and decodes boxed Long values as one varint longlong. read boxes the number, records it
 * in the stream's value cache and returns it, while write returns null.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Long as its long value.
 */
public final class LongSerializer extends Serializer {
    private static final LongSerializer instance = new LongSerializer();

    private LongSerializer() {
        vTag = (byte) 0x46;
    }

    public static final LongSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Unboxing throws ClassCastException if the object is not a Long, and NullPointerException
        // on null.
        stream.write_longlongInVarint(((Long) object).longValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Long.valueOf returns a shared instance for values from -128 to 127.
        Object value = Long.valueOf(stream.read_longlongInVarint());
        stream.addToValueCache(value);
        return value;
    }
}
