/*
 * Encodes a java.lang.Integer as a single int through write_longInVarint; read turns that int back
 * into an Integer, caches it on the stream and returns it.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Integer as its int value.
 */
public final class IntegerSerializer extends Serializer {
    private static final IntegerSerializer instance = new IntegerSerializer();

    private IntegerSerializer() {
        vTag = (byte) 0x43;
    }

    public static final IntegerSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // A null argument fails here with NullPointerException from the unboxing, since nothing
        // checks for it.
        stream.write_longInVarint(((Integer) object).intValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Integer.valueOf may return a shared boxed instance for small values such as 5, so the
        // cached object need not be a fresh one.
        Object value = Integer.valueOf(stream.read_longInVarint());
        stream.addToValueCache(value);
        return value;
    }
}
