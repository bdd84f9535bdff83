/*
 * Encodes and decodes boxed Short values as one IDL short. read boxes the number, records it in
 * the stream's value cache and returns it, while write returns null.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Short as its short value.
 */
public final class ShortSerializer extends Serializer {
    private static final ShortSerializer instance = new ShortSerializer();

    private ShortSerializer() {
        vTag = (byte) 0x41;
    }

    public static final ShortSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Unboxing throws ClassCastException if the object is not a Short, and
        // NullPointerException on null.
        stream.write_short(((Short) object).shortValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Short.valueOf returns a shared instance for values from -128 to 127.
        Object value = Short.valueOf(stream.read_short());
        stream.addToValueCache(value);
        return value;
    }
}
