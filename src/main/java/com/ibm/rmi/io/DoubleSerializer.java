/*
 * Marshals a Double as one double value. read wraps the value read and registers it in the
 * stream's value cache.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Double as its double value.
 */
public final class DoubleSerializer extends Serializer {
    private static final DoubleSerializer instance = new DoubleSerializer();

    private DoubleSerializer() {
        vTag = (byte) 0x45;
    }

    public static final DoubleSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_double(((Double) object).doubleValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Double.valueOf gives a new object on each read, so equal values read twice are cached as
        // two separate objects.
        Object value = Double.valueOf(stream.read_double());
        stream.addToValueCache(value);
        return value;
    }
}
