/*
 * Marshals a Boolean as a single boolean. read wraps the value read and registers it in the
 * stream's value cache.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Boolean as its boolean value.
 */
public final class BooleanSerializer extends Serializer {
    private static final BooleanSerializer instance = new BooleanSerializer();

    private BooleanSerializer() {
        vTag = (byte) 0x59;
    }

    public static final BooleanSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_boolean(((Boolean) object).booleanValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Boolean.valueOf returns the shared TRUE or FALSE, so each read of the same value yields
        // the same object, and that object is what enters the cache.
        Object value = Boolean.valueOf(stream.read_boolean());
        stream.addToValueCache(value);
        return value;
    }
}
