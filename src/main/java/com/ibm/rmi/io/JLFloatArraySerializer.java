/*
 * Encodes Float[] arrays with possible nulls: write emits the length, then per slot a presence
 * flag followed by a float only when the slot is non-null; read consumes them in the same order.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Float[] as its length, then for each element a presence flag and its value.
 */
public final class JLFloatArraySerializer extends Serializer {
    private static final JLFloatArraySerializer instance = new JLFloatArraySerializer();

    private JLFloatArraySerializer() {
        vTag = (byte) 0x64;
    }

    public static final JLFloatArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Float[] array = (Float[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // Example: {null, 2.0f} is written as 2, false, then true and 2.0f.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_float(array[i].floatValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The length precedes the elements, so the array is sized and cached before its contents
        // arrive.
        Float[] array = new Float[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // When the flag is false no float follows, and the slot is left at its default null.
            if (stream.read_boolean())
                array[i] = Float.valueOf(stream.read_float());
        }
        return array;
    }
}
