/*
 * Delegates both directions to RandomSerializer's Java-form helpers, so a calendar travels in its
 * Java serialization form. One shared instance, tagged in its constructor, serves every call.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a GregorianCalendar in its Java serialization form (time, zone and calendar settings).
 */
public final class GregorianCalendarSerializer extends Serializer {
    private static final GregorianCalendarSerializer instance = new GregorianCalendarSerializer();

    private GregorianCalendarSerializer() {
        vTag = (byte) 0x4B;
    }

    public static final GregorianCalendarSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        RandomSerializer.writeJavaForm(stream, object);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object value = RandomSerializer.readJavaForm(stream);
        // Unlike the array reader, this can only cache the value after readJavaForm returns the
        // finished object.
        stream.addToValueCache(value);
        return value;
    }
}
