/*
 * Encodes Byte[] arrays with possible nulls: write emits the length, then per slot a presence flag
 * and, for non-null slots only, one octet; read follows the same sequence to rebuild the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Byte[] as its length, then for each element a presence flag and its value.
 */
public final class JLByteArraySerializer extends Serializer {
    private static final JLByteArraySerializer instance = new JLByteArraySerializer();

    private JLByteArraySerializer() {
        vTag = (byte) 0x61;
    }

    public static final JLByteArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Byte[] array = (Byte[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            // Example: {1, null} is written as length 2, then true and octet 1, then false with no
            // octet.
            stream.write_boolean(array[i] != null);
            if (array[i] != null)
                stream.write_octet(array[i].byteValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The length comes first on the wire, so the array can be allocated and cached before any
        // element is read.
        Byte[] array = new Byte[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // The flag must be read before deciding whether an octet follows; reading an octet
            // unconditionally would misalign every later field.
            if (stream.read_boolean())
                array[i] = Byte.valueOf(stream.read_octet());
        }
        return array;
    }
}
