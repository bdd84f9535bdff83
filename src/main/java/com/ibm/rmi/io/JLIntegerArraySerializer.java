/*
 * Encodes Integer[] arrays with possible nulls: write emits the length, then per slot a presence
 * flag and, only for non-null slots, the int value through write_longInVarint; read follows the
 * same sequence to rebuild the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Integer[] as its length, then for each element a presence flag and its value.
 */
public final class JLIntegerArraySerializer extends Serializer {
    private static final JLIntegerArraySerializer instance = new JLIntegerArraySerializer();

    private JLIntegerArraySerializer() {
        vTag = (byte) 0x6B;
    }

    public static final JLIntegerArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Integer[] array = (Integer[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // Both the length and each present value use the same int writer, e.g. {3, null}
            // becomes 2, true, 3, false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_longInVarint(array[i].intValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // A negative length read from the stream throws NegativeArraySizeException; a zero length
        // gives an empty cached array.
        Integer[] array = new Integer[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // Integer.valueOf may reuse shared boxed instances for small values, so slots can
            // share objects.
            if (stream.read_boolean())
                array[i] = Integer.valueOf(stream.read_longInVarint());
        }
        return array;
    }
}
