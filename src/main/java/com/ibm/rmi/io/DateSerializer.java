/*
 * Marshals a java.util.Date as its time in milliseconds, written as a varint long. read builds a
 * new Date from it and caches that Date.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a java.util.Date as its time in milliseconds.
 */
public final class DateSerializer extends Serializer {
    private static final DateSerializer instance = new DateSerializer();

    private DateSerializer() {
        vTag = (byte) 0x4A;
    }

    public static final DateSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Only the millisecond count is sent, with no time zone. A date before 1970 has a negative
        // count, which is written and read back through the same long path.
        stream.write_longlongInVarint(((Date) object).getTime());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object value = new Date(stream.read_longlongInVarint());
        stream.addToValueCache(value);
        return value;
    }
}
