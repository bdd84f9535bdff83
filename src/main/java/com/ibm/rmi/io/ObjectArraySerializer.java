/*
 * Encodes Object[] and other reference arrays. It writes the component class's binary name as a
 * wide string, the length as a varint, then every element through writeToLoop, and read matches
 * these element by element with readFromLoop. On read, componentClass turns the name back into a
 * class, and an array of exactly that component type is built; Object2DArraySerializer uses
 * componentClass as well.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Writes an array of objects as its element class name, its length and its elements.
 */
public final class ObjectArraySerializer extends ObjectSerializer {
    private static final ObjectArraySerializer instance = new ObjectArraySerializer();

    private ObjectArraySerializer() {
        vTag = (byte) 0x82;
    }

    public static final ObjectArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object[] array = (Object[]) object;
        // The real component type is sent, not just Object, so a String[] comes back as a String[]
        // and casts on the receiving side hold.
        stream.write_wstring(array.getClass().getComponentType().getName());
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++)
            writeToLoop(stream, array[i]);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Class component = componentClass(stream, stream.read_wstring());
        // Array.newInstance gives e.g. a String[3] for component String and length 3; a negative
        // length throws NegativeArraySizeException.
        Object[] array = (Object[]) Array.newInstance(component, stream.read_longInVarint());
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++)
            array[i] = readFromLoop(stream);
        return array;
    }

    /** The element class named on the wire, through the stream's class loader. */
    static Class componentClass(EncoderInputStream stream, String name) throws IOException {
        ClassLoader loader = stream.getClassLoader();
        try {
            // With initialize false, the element class's static initializers do not run just to
            // build the array; a null loader means the bootstrap loader.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            try {
                // The second attempt goes through the RMI-IIOP Util.loadClass with no codebase. If
                // it fails, its ClassNotFoundException becomes an IOException carrying the
                // original as cause.
                return javax.rmi.CORBA.Util.loadClass(name, null, loader);
            } catch (ClassNotFoundException e2) {
                IOException ioe = new IOException(e2.getMessage());
                ioe.initCause(e2);
                throw ioe;
            }
        }
    }
}
