package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes a java.util.Random in its Java serialization form (seed and gaussian state), whose fields are private to java.util.
 */
public final class RandomSerializer extends Serializer {
    private static final RandomSerializer instance = new RandomSerializer();

    private RandomSerializer() {
        vTag = (byte) 0x6C;
    }

    public static final RandomSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        writeJavaForm(stream, object);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Object value = readJavaForm(stream);
        stream.addToValueCache(value);
        return value;
    }

    /** The Java serialization form of the object, as an octet sequence. */
    static void writeJavaForm(EncoderOutputStream stream, Object object) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        byte[] data = bytes.toByteArray();
        stream.write_longInVarint(data.length);
        stream.write_octet_array(data, 0, data.length);
    }

    static Object readJavaForm(EncoderInputStream stream) throws IOException {
        byte[] data = new byte[stream.read_longInVarint()];
        stream.read_octet_array(data, 0, data.length);
        java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
}
