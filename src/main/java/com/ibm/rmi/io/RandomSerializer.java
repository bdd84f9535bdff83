/*
 * Moves java.util.Random values by running standard Java serialization into a byte array and
 * sending those bytes as a length-prefixed octet sequence. writeJavaForm and readJavaForm are
 * static, so TimeZoneSerializer shares the same encoding. read registers the decoded object in the
 * value cache, and decoding accepts only a short list of classes.
 */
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
        // close flushes the ObjectOutputStream's buffered data into bytes, so the array taken next
        // holds the whole form.
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        byte[] data = bytes.toByteArray();
        // The byte count goes first so readJavaForm can allocate exactly that many bytes before
        // reading them.
        stream.write_longInVarint(data.length);
        stream.write_octet_array(data, 0, data.length);
    }

    /** Reads a Java form written by writeJavaForm: a Random, a TimeZone or a Calendar (GregorianCalendarSerializer). */
    static Object readJavaForm(EncoderInputStream stream) throws IOException {
        // A negative count read here throws NegativeArraySizeException.
        byte[] data = new byte[stream.read_longInVarint()];
        stream.read_octet_array(data, 0, data.length);
        // The stream is subclassed so that every class descriptor in the bytes is checked as it is
        // resolved.
        java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data)) {
            protected Class resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is loaded first and then tested. Subclasses of Random, TimeZone and
                // Calendar pass, as do arrays of primitives such as int[]. Any other class, an
                // Object[] included, stops the read with InvalidClassException.
                Class c = super.resolveClass(desc);
                if (java.util.Random.class.isAssignableFrom(c) || java.util.TimeZone.class.isAssignableFrom(c)
                        || java.util.Calendar.class.isAssignableFrom(c)
                        || (c.isArray() && c.getComponentType().isPrimitive())) {
                    return c;
                }
                throw new java.io.InvalidClassException(desc.getName(), "class not permitted in Java form");
            }

            protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxy descriptors are rejected outright, whatever interfaces they list.
                throw new java.io.InvalidClassException("proxy class not permitted in Java form");
            }
        };
        try {
            // readObject's own stream errors already pass through as IOExceptions; only
            // ClassNotFoundException needs converting below.
            return in.readObject();
        } catch (ClassNotFoundException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
}
