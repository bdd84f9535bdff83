/*
 * Marshals a Character as one wide char. read wraps the char read and registers it in the stream's
 * value cache.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.lang.Character as its char value.
 */
public final class CharacterSerializer extends Serializer {
    private static final CharacterSerializer instance = new CharacterSerializer();

    private CharacterSerializer() {
        vTag = (byte) 0x42;
    }

    public static final CharacterSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        stream.write_wchar(((Character) object).charValue());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        // Character.valueOf returns shared instances for chars 0 to 127. Other chars may give a
        // new object on each read, and each such object is the one cached.
        Object value = Character.valueOf(stream.read_wchar());
        stream.addToValueCache(value);
        return value;
    }
}
