/*
 * Writes a boxed Float as a single float value and reads it back as a Float, through one shared
 * instance tagged in its constructor.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Float as its float value.
 */
public final class FloatSerializer extends Serializer {
    private static final FloatSerializer instance = new FloatSerializer();

    private FloatSerializer() {
        vTag = (byte) 0x44;
    }

    public static final FloatSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_float(((Float) object).floatValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object value = Float.valueOf(stream.read_float());
        // The boxed value is registered in the stream's value cache before it is returned, the
        // same way the float array reader registers its array.
        stream.addToValueCache(value);
        return value;
    }
}
