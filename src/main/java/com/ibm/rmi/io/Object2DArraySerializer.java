/*
 * Encodes arrays whose elements are themselves arrays, in the same layout as ObjectArraySerializer
 * but under its own vTag. The layout is the component class name as a wide string, then the length
 * as a varint, then each element through writeToLoop. Reading resolves the name through
 * ObjectArraySerializer.componentClass and rebuilds the outer array with readFromLoop.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Writes an array of arrays as its element class name, its length and its element arrays.
 */
public final class Object2DArraySerializer extends ObjectSerializer {
    private static final Object2DArraySerializer instance = new Object2DArraySerializer();

    private Object2DArraySerializer() {
        vTag = (byte) 0x83;
    }

    public static final Object2DArraySerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object[] array = (Object[]) object;
        // For a String[][] the component name is "[Ljava.lang.String;", the binary array name that
        // Class.forName accepts.
        stream.write_wstring(array.getClass().getComponentType().getName());
        stream.write_longInVarint(array.length);
        for (int i = 0; i < array.length; i++)
            writeToLoop(stream, array[i]);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Class component = ObjectArraySerializer.componentClass(stream, stream.read_wstring());
        Object[] array = (Object[]) Array.newInstance(component, stream.read_longInVarint());
        // The array is cached before its elements are read, so it is in the value cache ahead of
        // anything they add.
        stream.addToValueCache(array);
        for (int i = 0; i < array.length; i++)
            array[i] = readFromLoop(stream);
        return array;
    }
}
