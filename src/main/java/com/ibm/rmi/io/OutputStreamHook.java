package com.ibm.rmi.io;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * An ObjectOutputStream whose default-write and put-field calls record that default data was
 * written. The actual writing is left to subclasses.
 */
public abstract class OutputStreamHook extends ObjectOutputStream
{
  private HookPutFields putFields = null;
  /**
   * Set by both defaultWriteObject and writeFields, and cleared by resetHookFields.
   */
  private boolean defaultWriteObject = false;

  public OutputStreamHook() throws IOException { super(); }

  private class HookPutFields extends PutField
  {
    /**
     * Holds one value per field name, so a repeated put replaces the earlier value.
     */
    private HashMap fields = new HashMap();

    public void put(String name, boolean value) { fields.put(name, Boolean.valueOf(value)); }
    public void put(String name, char value) { fields.put(name, Character.valueOf(value)); }
    public void put(String name, byte value) { fields.put(name, Byte.valueOf(value)); }
    public void put(String name, short value) { fields.put(name, Short.valueOf(value)); }
    public void put(String name, int value) { fields.put(name, Integer.valueOf(value)); }
    public void put(String name, long value) { fields.put(name, Long.valueOf(value)); }
    public void put(String name, float value) { fields.put(name, Float.valueOf(value)); }
    public void put(String name, double value) { fields.put(name, Double.valueOf(value)); }
    public void put(String name, Object value) { fields.put(name, value); }
    /**
     * Requires out to be an IIOPOutputStream, or the cast throws ClassCastException.
     */
    public void write(ObjectOutput out) throws IOException { ((IIOPOutputStream) out).putClassFields(fields); }
  }

  public void defaultWriteObject() throws IOException
  {
    defaultWriteObject = true;
    defaultWriteObjectDelegate();
  }

  public abstract void defaultWriteObjectDelegate() throws IOException;

  public ObjectOutputStream.PutField putFields() throws IOException
  {
    // Repeated calls in one writeObject return the same HookPutFields, keeping the values already
    // put into it; each writeObject starts without one (see resetHookPutFields).
    if (putFields == null)
      putFields = new HookPutFields();
    return putFields;
  }

  public void writeFields() throws IOException
  {
    // putFields() must be called first. Otherwise putFields is null and this line throws
    // NullPointerException.
    defaultWriteObject = true;
    putFields.write(this);
  }

  public boolean getDefaultWriteObjectFlag()
  {
    return defaultWriteObject;
  }

  /**
   * Forgets the put fields and the default-write flag, for the next use of the stream.
   */
  protected void resetHookFields()
  {
    putFields = null;
    defaultWriteObject = false;
  }

  /**
   * Forgets the put fields only, so that the writeObject about to run gets a buffer of its own.
   */
  protected void resetHookPutFields()
  {
    putFields = null;
  }
}
