/*
 * Marshals a BigInteger as a varint byte count followed by its two's-complement bytes. read
 * rebuilds the number from those bytes and registers it in the stream's value cache.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes a BigInteger as the length and bytes of its two's-complement form.
 */
public final class BigIntegerSerializer extends Serializer {
    private static final BigIntegerSerializer instance = new BigIntegerSerializer();

    private BigIntegerSerializer() {
        vTag = (byte) 0x50;
    }

    public static final BigIntegerSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // toByteArray always gives at least one byte: zero gives one byte, and 255 gives 0x00 0xFF
        // (length 2), since the sign bit must stay clear.
        byte[] bytes = ((BigInteger) object).toByteArray();
        stream.write_longInVarint(bytes.length);
        stream.write_octet_array(bytes, 0, bytes.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        byte[] bytes = new byte[stream.read_longInVarint()];
        stream.read_octet_array(bytes, 0, bytes.length);
        // The value is cached only after construction, because a BigInteger is made from the
        // complete byte array.
        Object value = new BigInteger(bytes);
        stream.addToValueCache(value);
        return value;
    }
}
