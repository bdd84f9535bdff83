/*
 * Encodes java.util.Random arrays one slot at a time, with a boolean before each slot so that a
 * null element takes no further space. Non-null elements go out through writeRandom and come back
 * through readRandom, in slot order.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Random;

/**
 * Writes a java.util.Random[] as its length, then for each element a presence flag and the Random value.
 */
public final class RandomArraySerializer extends Serializer {
    private static final RandomArraySerializer instance = new RandomArraySerializer();

    private RandomArraySerializer() {
        vTag = (byte) 0x6D;
    }

    public static final RandomArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Random[] array = (Random[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // For {r, null} the stream holds 2, true, r's encoding, false.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                writeRandom(stream, array[i]);
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Random[] array = new Random[stream.read_longInVarint()];
        // The array is cached before any element is decoded.
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // A slot whose flag is false keeps the null that the new array already holds.
            if (stream.read_boolean())
                array[i] = (Random) readRandom(stream);
        }
        return array;
    }
}
