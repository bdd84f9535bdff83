/*
 * Marshals a char[] as a varint length followed by its elements written as wide chars. read
 * allocates, caches and then fills the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a char[] as its length followed by its elements.
 */
public final class CharArraySerializer extends Serializer {
    private static final CharArraySerializer instance = new CharArraySerializer();

    private CharArraySerializer() {
        vTag = (byte) 0x5C;
    }

    public static final CharArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        char[] array = (char[]) object;
        stream.write_longInVarint(array.length);
        stream.write_wchar_array(array, 0, array.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // The length counts chars, not encoded bytes. The array is cached before the wchar data is
        // read into it, so the cache holds the filled array when the read ends. A zero length
        // reads nothing further.
        char[] array = new char[stream.read_longInVarint()];
        stream.addToValueCache(array);
        stream.read_wchar_array(array, 0, array.length);
        return array;
    }
}
