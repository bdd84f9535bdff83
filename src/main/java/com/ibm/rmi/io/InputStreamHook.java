/*
 * Lets the stream return the fields of a readFields() call as a GetField backed by a map from
 * names to values. readFields wraps the map read between a recomputation of the cached class
 * loader and a pop that restores the previous one, and the pop sits in a finally so it runs even
 * when reading fails. HookGetFields answers each typed get by looking up the name: an absent key
 * counts as defaulted and yields the caller's default, and otherwise the stored boxed value is
 * unwrapped. translateFields separately converts JDK ObjectStreamField arrays into this package's
 * ObjectStreamField, giving all of them one shared unshared flag.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * InputStreamHook as extended by the ObjectInputStream.
 * This extension allows the client to access the fields read by
 * readFields() by name.
 */
public abstract class InputStreamHook extends ObjectInputStream {

    private static final String CLASS = InputStreamHook.class.getName();

    /**
     * Constructor for subclasses.
     */
    public InputStreamHook() throws IOException {
    }

    /**
     * Holds the fields read by readFields() and makes them
     * accessible to the client by name.
     */

    private class HookGetFields extends ObjectInputStream.GetField {
        private HashMap fields = null;

        /**
         * The map is stored as given, not copied, so later changes to it show through this view.
         */
        HookGetFields(HashMap _fields) {
            fields = _fields;
        }

        /**
         * Get the class descriptor for this object; not provided.
         */
        public java.io.ObjectStreamClass getObjectStreamClass() {
            // Callers always get null here, so nothing can obtain a class descriptor from this
            // view.
            return null;
        }

        public boolean defaulted(String name)
            throws IOException, IllegalArgumentException {
                // A name is defaulted exactly when the map has no entry for it, so a key present
                // with a null value counts as read.
                return (!fields.containsKey(name));
        }

        public boolean get(String name, boolean val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            // The stored value must be a Boolean, and a different wrapper type under the same name
            // throws ClassCastException. The other typed getters follow the same pattern, each
            // with its own wrapper type.
            return ((Boolean)fields.get(name)).booleanValue();
        }

        public char get(String name, char val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Character)fields.get(name)).charValue();
        }

        public byte get(String name, byte val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Byte)fields.get(name)).byteValue();
        }

        public short get(String name, short val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Short)fields.get(name)).shortValue();
        }

        public int get(String name, int val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Integer)fields.get(name)).intValue();
        }

        public long get(String name, long val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Long)fields.get(name)).longValue();
        }

        public float get(String name, float val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Float)fields.get(name)).floatValue();
        }

        public double get(String name, double val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            return ((Double)fields.get(name)).doubleValue();
        }

        public Object get(String name, Object val)
            throws IOException, IllegalArgumentException {
            if (defaulted(name))
                return val;
            // Object values are returned as stored, with no cast, so a boxed primitive can also
            // come back through this getter.
            return fields.get(name);
        }

        public String toString() {
            return fields.toString();
        }
    }

    public ObjectInputStream.GetField readFields()
        throws IOException, ClassNotFoundException, NotActiveException {

        // Stays null when this is not an IIOPInputStream, and the finally block passes it back
        // unchanged.
        Object previousLUDCL = null;

        try {

            /* Recompute and cache the last user defined class loader.
               */
            if (this instanceof IIOPInputStream) {
               previousLUDCL = ((IIOPInputStream)this).reComputeAndCacheLUDCL();
            }

            HashMap fields = ((IIOPInputStream)this).readClassFields();
            return new HookGetFields(fields);

        } finally {

            /* Pop the class loader that was pushed during the computation
               above.
               */
            if (this instanceof IIOPInputStream) {
                ((IIOPInputStream)this).popCachedLUDCL(previousLUDCL);
            }

        }

    }

    /**
     * Translates an array of java.io.ObjectStreamFields to an array
     * of com.ibm.rmi.io.ObjectStreamFields.
     */
    static Object[] translateFields(Object[] jdk_fields,
                                    boolean unshared)
        throws NoSuchFieldException
    {
        try {
            ObjectStreamField[] fields = null;
            java.io.ObjectStreamField[] jdk_fields_ = null;
            // The output keeps the input's length and order, copying each JDK field's name and
            // type, and every entry gets the same unshared flag.
            fields = new ObjectStreamField[
                         (jdk_fields_ =
                             (java.io.ObjectStreamField[])jdk_fields).length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new ObjectStreamField(jdk_fields_[i].getName(),
                                                  jdk_fields_[i].getType(),
                                                  unshared);
            }
            return fields;
        } catch (ThreadDeath d) {
            // ThreadDeath is rethrown as it is, so stopping a thread is not turned into a
            // NoSuchFieldException.
            throw d;
        } catch (Throwable t) {
            // Any other failure, such as an array that does not hold java.io.ObjectStreamField,
            // ends as a NoSuchFieldException. Exceptions are always reported through ffdc, and
            // errors are reported only when tracing is on.
            if (t instanceof java.lang.Exception) {
                Trc.ffdc((java.lang.Exception)t, CLASS, "translateFields215");
            } else { // Not an exception; report the error when tracing.
                if (Trc.enabled()) {
                   Trc.warn(t.toString(), t, CLASS, "translateFields218");
                }
            }
            throw new NoSuchFieldException();
        }
    }
}
