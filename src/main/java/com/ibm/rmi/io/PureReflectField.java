/*
 * Gives read and write access to one reflected field. Reads go straight to the matching
 * java.lang.reflect.Field getter. Each write first calls that same getter on the target and throws
 * away the value, so reflection's checks on the object, the field type and access run first. It
 * then stores the value with sun.misc.Unsafe at the field's offset inside the object, which skips
 * Field's own setter. A single Unsafe instance is shared by every object of this class and is
 * fetched by the first constructor that finds it null.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

import sun.misc.Unsafe;

/**
* Implements ReflectField using pure Java calls and sun.misc.Unsafe,
* whether the target field is final or not
*/
public class PureReflectField implements ReflectField {
    
    private Field field;
    /**
     * Static and filled in lazily, so building later instances does no further lookup.
     */
    private static Unsafe unsafe = null;

    public PureReflectField (Field field) {
        this.field = field;
        if ( unsafe == null ) {
            try {
                // Unsafe.getUnsafe throws SecurityException when the calling class was not loaded
                // by the bootstrap loader; in that case the code calls the class's private no-arg
                // constructor through reflection instead.
                unsafe = (Unsafe) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception
                        {
                            try {
                                return Unsafe.getUnsafe();
                            } catch (SecurityException e) {
                                // caller not trusted, use the private constructor instead
                                Class unsafeClass = (PureReflectField.unsafeClass == null
                                        ? (PureReflectField.unsafeClass = classFor("sun.misc.Unsafe"))
                                        : PureReflectField.unsafeClass);

                                Constructor singleOneConstructor = unsafeClass.getDeclaredConstructor();
                                singleOneConstructor.setAccessible(true);
                                return singleOneConstructor.newInstance();
                            }
                        }
                    });
            } catch (PrivilegedActionException e) {
                // Any checked exception thrown inside run arrives here wrapped. It is logged and
                // then rethrown as a CORBA INTERNAL with COMPLETED_NO, with the wrapped exception
                // set as its cause.
                ORBRas.orbTrcLogger.exception(
                        0x00001008L,
                        this,
                        "<init>:87",
                        e.getException());

                RuntimeException exc = new INTERNAL("Cannot access sun.misc.Unsafe class", 0x4942F5BA, CompletionStatus.COMPLETED_NO);
                exc.initCause(e.getCause());
                throw exc;
            }
        }
    }

    /**
     * This is the offset of the field inside an instance, the same value each setter passes to
     * Unsafe.
     */
    public long getFieldOffset() {
        return unsafe.objectFieldOffset(field);
    }

    /**
     * The getters rely only on Field, so they keep reflection's rules: a null or wrong-class obj,
     * or a field this code cannot access, throws.
     */
    public Object get(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.get(obj);
    }

    public boolean getBoolean(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getBoolean(obj);
    }

    public byte getByte(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getByte(obj);
    }

    public char getChar(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getChar(obj);
    }

    public short getShort(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getShort(obj);
    }

    public int getInt(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getInt(obj);
    }

    public long getLong(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getLong(obj);
    }

    public float getFloat(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getFloat(obj);
    }

    public double getDouble(Object obj)
        throws IllegalArgumentException, IllegalAccessException
    {
        return field.getDouble(obj);
    }

    public void set(Object obj, Object value)
        throws IllegalArgumentException, IllegalAccessException
    {
        // The value read here is thrown away. The call exists only so that a bad obj or a blocked
        // field fails before the raw write below.
        field.get(obj);
        unsafe.putObject(obj, unsafe.objectFieldOffset(field), value);
    }

    public void setBoolean(Object obj, boolean z)
        throws IllegalArgumentException, IllegalAccessException
    {
        // A boolean getter rejects any field that is not boolean, so this method cannot be used on
        // such a field.
        field.getBoolean(obj);
        unsafe.putBoolean(obj, unsafe.objectFieldOffset(field), z);
    }

    public void setByte(Object obj, byte b)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getByte(obj);
        unsafe.putByte(obj, unsafe.objectFieldOffset(field), b);
    }

    public void setChar(Object obj, char c)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getChar(obj);
        unsafe.putChar(obj, unsafe.objectFieldOffset(field), c);
    }

    public void setShort(Object obj, short s)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getShort(obj);
        unsafe.putShort(obj, unsafe.objectFieldOffset(field), s);
    }

    public void setInt(Object obj, int i)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getInt(obj);
        // The same pattern as set: getInt throws IllegalArgumentException on fields it cannot read
        // as int, for example a long or boolean field.
        unsafe.putInt(obj, unsafe.objectFieldOffset(field), i);
    }

    public void setLong(Object obj, long l)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getLong(obj);
        unsafe.putLong(obj, unsafe.objectFieldOffset(field), l);
    }

    public void setFloat(Object obj, float f)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getFloat(obj);
        unsafe.putFloat(obj, unsafe.objectFieldOffset(field), f);
    }

    public void setDouble(Object obj, double d)
        throws IllegalArgumentException, IllegalAccessException
    {
        field.getDouble(obj);
        // The write bypasses Field's final and access rules.
        unsafe.putDouble(obj, unsafe.objectFieldOffset(field), d);
    }
    
    // Class.forName() wrapper, caching the loaded class in unsafeClass

    static Class unsafeClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. Being an Error, it is
     * not wrapped by doPrivileged, so it leaves the constructor directly rather than as INTERNAL.
     */
    static Class classFor(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
