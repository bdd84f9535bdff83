/*
 * Encodes Long[] arrays with possible nulls: write emits the length as an int, then per slot a
 * presence flag and, for non-null slots, the 64-bit value through write_longlongInVarint; read
 * mirrors that order.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Long[] as its length, then for each element a presence flag and its value.
 */
public final class JLLongArraySerializer extends Serializer {
    private static final JLLongArraySerializer instance = new JLLongArraySerializer();

    private JLLongArraySerializer() {
        vTag = (byte) 0x66;
    }

    public static final JLLongArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Long[] array = (Long[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // Example: {10L, null} goes out as int 2, true, longlong 10, false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_longlongInVarint(array[i].longValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The length uses the int reader while the elements use the longlong reader, matching the
        // two writers used in write.
        Long[] array = new Long[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // A false flag leaves the slot null and reads nothing further for it.
            if (stream.read_boolean())
                array[i] = Long.valueOf(stream.read_longlongInVarint());
        }
        return array;
    }
}
