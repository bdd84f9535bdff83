/*
 * Encodes Boolean[] arrays that may hold nulls: write emits the length, then for each slot a
 * presence flag, followed by the value only when the slot is non-null; read consumes the same
 * sequence in the same order.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Boolean[] as its length, then for each element a presence flag and its value.
 */
public final class JLBooleanArraySerializer extends Serializer {
    private static final JLBooleanArraySerializer instance = new JLBooleanArraySerializer();

    private JLBooleanArraySerializer() {
        vTag = (byte) 0x65;
    }

    public static final JLBooleanArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Boolean[] array = (Boolean[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // The flag lets null slots survive the trip, e.g. {TRUE, null, FALSE} goes out as 3,
            // then true,true, false, then true,false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_boolean(array[i].booleanValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Boolean[] array = new Boolean[stream.read_longInVarint()];
        // The array is cached as soon as it is allocated, before any slot is filled, so the cached
        // object is the same instance returned below.
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // A false flag means no value follows, so that slot is left at its default null; a
            // length of 0 skips the loop entirely.
            if (stream.read_boolean())
                array[i] = Boolean.valueOf(stream.read_boolean());
        }
        return array;
    }
}
