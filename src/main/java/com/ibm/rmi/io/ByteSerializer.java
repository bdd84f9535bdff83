/*
 * Marshals a Byte as one octet. read wraps the octet and registers the result in the stream's
 * value cache.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Byte as its byte value.
 */
public final class ByteSerializer extends Serializer {
    private static final ByteSerializer instance = new ByteSerializer();

    private ByteSerializer() {
        vTag = (byte) 0x40;
    }

    public static final ByteSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_octet(((Byte) object).byteValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Byte.valueOf returns a cached instance for each of the 256 byte values, so the same byte
        // always comes back as the same object.
        Object value = Byte.valueOf(stream.read_octet());
        stream.addToValueCache(value);
        return value;
    }
}
