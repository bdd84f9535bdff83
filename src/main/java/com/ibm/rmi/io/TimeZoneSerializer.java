package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a TimeZone in its Java serialization form. Unlike the others, a new instance is made for each use.
 */
public final class TimeZoneSerializer extends Serializer {
    private static final TimeZoneSerializer instance = new TimeZoneSerializer();

    public TimeZoneSerializer() {
        vTag = (byte) 0x5A;
    }

    public static final TimeZoneSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        RandomSerializer.writeJavaForm(stream, object);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object value = RandomSerializer.readJavaForm(stream);
        stream.addToValueCache(value);
        return value;
    }
}
