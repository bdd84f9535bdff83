/*
 * Supplies an ObjectInputStream base whose readFields hands back a GetField view over a map of
 * already-deserialized field values, keyed by field name. readFields casts the stream to
 * IIOPInputStream, has it read the current class's fields into that map, and wraps the map in
 * HookGetFields, whose typed getters unbox the stored wrapper or fall back to the caller's
 * default. A separate static helper builds com.ibm.rmi.io.ObjectStreamField objects from java.io
 * ones by reflection, caching the String and Class objects it needs for the constructor signature.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class InputStreamHook
    extends ObjectInputStream
{
    private static final String thisClassName = "com.ibm.rmi.io.InputStreamHook";

    /**
     * Answers every query from the map it was built with, so no stream reading happens once
     * readFields has returned it.
     */
    private static class HookGetFields extends GetField
    {
        private HashMap /*<String, Object (deserialized field value)>*/ fields = null;
        private final InputStreamHook enclosingHook;

        HookGetFields( InputStreamHook hook, HashMap /*<String, Object (deserialized field value)>*/ fields )
        {
            this.enclosingHook = hook;
            this.fields = fields;
        }

	public java.io.ObjectStreamClass getObjectStreamClass() {
            //We need to do this to override the abstract method, but we don't
            //have the necessary information
            return null;
        }

	public boolean defaulted(String name) throws IOException, 
	                                             IllegalArgumentException
        {
            // A name absent from the map counts as defaulted; a name mapped to null is present, so
            // it is not defaulted.
            return !fields.containsKey( name );
        }

	public boolean get(String name, boolean val) throws IOException, 
	                                                    IllegalArgumentException
        {
            // Each typed getter follows this pattern: return the caller's default when the field
            // was not sent, otherwise unbox the wrapper stored under the name, e.g. get("count",
            // 0) gives 0 if "count" is absent and 7 if the map holds Integer 7.
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Boolean)fields.get( name )).booleanValue();
        }

	public char get(String name, char val) throws IOException, 
	                                              IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Character)fields.get( name )).charValue();
        }

	public byte get(String name, byte val) throws IOException, 
	                                              IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val;
            }
            return ((Byte)fields.get( name )).byteValue();
        }

	public short get(String name, short val) throws IOException, 
	                                                IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Short)fields.get( name )).shortValue();
        }

	public int get(String name, int val) throws IOException, 
	                                            IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Integer)fields.get( name )).intValue();
        }

	public long get(String name, long val) throws IOException, 
	                                              IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Long)fields.get( name )).longValue();
        }

	public float get(String name, float val) throws IOException,
	                                               IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Float)fields.get( name )).floatValue();
        }

	public double get(String name, double val) throws IOException,
	                                                  IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            return ((Double)fields.get( name )).doubleValue();
        }

	public Object get(String name, Object val) throws IOException,
	                                                  IllegalArgumentException
        {
            if( defaulted( name ) ) { 
                return val; 
            }
            // The stored reference is returned as is, so a field sent as null yields null here
            // rather than the default.
            return fields.get( name );
        }

        public String toString() {
            return fields.toString();
        }
    }

    /**
     * Uses ObjectInputStream's protected no-argument constructor, the one meant for subclasses
     * that do their own reading instead of wrapping an underlying stream.
     */
    public InputStreamHook()
        throws java.io.IOException
    {
        super();
    }

    public GetField readFields() 
        throws java.io.IOException, 
               ClassNotFoundException,
               java.io.NotActiveException
    {
        HashMap /*<String, Object (deserialized field value)>*/ fields = null;
        // Only works when the runtime object is an IIOPInputStream; any other subclass fails at
        // this cast with ClassCastException.
        fields = ((IIOPInputStream)this).readClassFields();
        return new HookGetFields( this, fields );
    }

    // Converts java.io.ObjectStreamField entries into com.ibm.rmi.io.ObjectStreamField instances via reflection.
    public static Object[] translateFields(Object[] fromfields)
        throws NoSuchFieldException
    {
        try
        {
            java.io.ObjectStreamField from[] = (java.io.ObjectStreamField[]) fromfields;
            Class fairyClass = Class.forName("com.ibm.rmi.io.ObjectStreamField");
            // The array's component type is the target class, so a caller can cast the result to
            // that array type even though the signature says Object[].
            Object to[] = (Object[])java.lang.reflect.Array.newInstance(fairyClass,from.length);
            // One argument array is reused for every construction; newInstance reads it afresh on
            // each call.
            Object args[] = new Object[2];
            // Looks up the (String, Class) constructor, loading and caching each Class object
            // through loadClass the first time it is needed.
            Constructor fairyCon = fairyClass.getDeclaredConstructor(new Class[] {stringClass==null?(stringClass = loadClass("java.lang.String")):stringClass,
                                                                                  classClass==null?(classClass=loadClass("java.lang.Class")):classClass});

            // Each slot is filled on its own, so the backward walk changes nothing in the result;
            // an empty input yields an empty array.
            for ( int i = from.length - 1; i >= 0; i--)
            {
                args[0]=from[i].getName();
                args[1]=from[i].getType();
                to[i] = fairyCon.newInstance( args);

            }
            return (Object[])to;
        }
        catch (ThreadDeath t)
        {
            // ThreadDeath is rethrown unchanged so that stopping the thread is not swallowed by
            // the catch-all below.
            throw t;
        }
        catch (Throwable t)
        {
            // Any other failure, such as a bad cast of fromfields, a missing class or a throwing
            // constructor, is logged, exceptions through the exception logger and errors as a
            // trace, then reported as a bare NoSuchFieldException that carries no cause.
            if (t instanceof java.lang.Exception)
            {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "translateFields:230", (Exception)t);
            }
            else
            {
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "translateFields:238", t.toString(), t);
            }
            throw new NoSuchFieldException();
        }
    }

    /**
     * Filled on first use by translateFields without locking; two threads racing just load the
     * same class twice.
     */
    static Class stringClass;
    static Class classClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
     * it can be called inside an expression without a throws clause.
     */
    static Class loadClass( String analyzeString )
    {
        try
        {
            return Class.forName( analyzeString );
        }
        catch( ClassNotFoundException ex )
        {
            Error noclass = new NoClassDefFoundError(ex.getMessage());
            throw noclass;
        }
    }
}
