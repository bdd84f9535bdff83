/*
 * Encodes Character[] arrays with possible nulls: write emits the length, then for each slot a
 * presence flag followed by a wide char only when the slot is non-null; read mirrors that order to
 * rebuild the array.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Character[] as its length, then for each element a presence flag and its value.
 */
public final class JLCharacterArraySerializer extends Serializer {
    private static final JLCharacterArraySerializer instance = new JLCharacterArraySerializer();

    private JLCharacterArraySerializer() {
        vTag = (byte) 0x62;
    }

    public static final JLCharacterArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Character[] array = (Character[]) object;
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++) {
            stream.write_boolean(array[i] != null);
            // Characters go out through write_wchar, so read must use read_wchar to stay in step
            // with this layout.
            if (array[i] != null)
                stream.write_wchar(array[i].charValue());
        }
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // A zero length yields an empty array that is still cached and returned; a negative length
        // throws NegativeArraySizeException.
        Character[] array = new Character[stream.read_longInVarint()];
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++) {
            // Only slots whose flag reads true receive a value; the rest stay null, as they were
            // when written.
            if (stream.read_boolean())
                array[i] = Character.valueOf(stream.read_wchar());
        }
        return array;
    }
}
