/*
 * Encodes String arrays one slot at a time: the length, then for each slot a boolean saying
 * whether a string follows. Element text goes through writeString and comes back through
 * readString, so null slots stay distinct from real strings.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a String[] as its length, then for each element a presence flag and the string value.
 */
public final class StringArraySerializer extends Serializer {
    private static final StringArraySerializer instance = new StringArraySerializer();

    private StringArraySerializer() {
        vTag = (byte) 0x6A;
    }

    public static final StringArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        String[] array = (String[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // For {"a", null} the stream holds 2, true, "a", false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                writeString(stream, array[i]);
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        String[] array = new String[stream.read_longInVarint()];
        // The array is cached before any element is decoded.
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // A slot whose flag is false keeps the null that the new array already holds.
            if (stream.read_boolean())
                array[i] = readString(stream);
        }
        return array;
    }
}
