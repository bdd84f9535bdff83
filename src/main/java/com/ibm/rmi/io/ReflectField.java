/*
 * Declares the typed field access used to move one field's value between an object and a stream:
 * one getter and one setter per primitive type, plus the Object forms. ObjectStreamField hands out
 * a PureReflectField built on its bound java.lang.reflect.Field.
 */
package com.ibm.rmi.io;

/**
 * Reads and writes one field of an object, final fields included.
 */
public interface ReflectField {
    /**
     * The primitive getters and setters let a caller copy, say, an int field as an int without
     * boxing it through get and set.
     */
    Object get(Object obj) throws IllegalArgumentException, IllegalAccessException;
    boolean getBoolean(Object obj) throws IllegalArgumentException, IllegalAccessException;
    byte getByte(Object obj) throws IllegalArgumentException, IllegalAccessException;
    char getChar(Object obj) throws IllegalArgumentException, IllegalAccessException;
    short getShort(Object obj) throws IllegalArgumentException, IllegalAccessException;
    int getInt(Object obj) throws IllegalArgumentException, IllegalAccessException;
    long getLong(Object obj) throws IllegalArgumentException, IllegalAccessException;
    float getFloat(Object obj) throws IllegalArgumentException, IllegalAccessException;
    double getDouble(Object obj) throws IllegalArgumentException, IllegalAccessException;

    /**
     * The exceptions are declared as on java.lang.reflect.Field, so callers handle
     * IllegalArgumentException and IllegalAccessException the same way for either.
     */
    void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException;
    void setBoolean(Object obj, boolean z) throws IllegalArgumentException, IllegalAccessException;
    void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException;
    void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException;
    void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException;
    void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException;
    void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException;
    void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException;
    void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException;

    /** The field's offset in its object, for direct access through sun.misc.Unsafe. */
    long getFieldOffset();
}
