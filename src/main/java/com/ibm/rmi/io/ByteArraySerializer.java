/*
 * Marshals a byte[] as a varint length followed by its bytes as an octet array. read allocates the
 * array, caches it and then fills it.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a byte[] as its length followed by its elements.
 */
public final class ByteArraySerializer extends Serializer {
    private static final ByteArraySerializer instance = new ByteArraySerializer();

    private ByteArraySerializer() {
        vTag = (byte) 0x5B;
    }

    public static final ByteArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        byte[] array = (byte[]) object;
        stream.write_longInVarint(array.length);
        stream.write_octet_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The array enters the value cache as soon as it is allocated, before its bytes are read
        // into it. The cached reference is therefore the filled array once the read returns. A
        // zero length reads no octets.
        byte[] array = new byte[stream.read_longInVarint()];
        stream.addToValueCache(array);
        stream.read_octet_array(array, 0, array.length);
        return array;
    }
}
