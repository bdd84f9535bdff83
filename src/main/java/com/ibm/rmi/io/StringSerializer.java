/*
 * Encodes a String as a single IDL wide string. read records the decoded string in the value cache
 * and returns it, while write returns null.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a String as a wide string.
 */
public final class StringSerializer extends Serializer {
    private static final StringSerializer instance = new StringSerializer();

    private StringSerializer() {
        vTag = (byte) 0x70;
    }

    public static final StringSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_wstring((String) object);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        String value = stream.read_wstring();
        // The decoded string is recorded in the value cache before it is returned, as the other
        // single-value readers here do.
        stream.addToValueCache(value);
        return value;
    }
}
