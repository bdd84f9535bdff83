package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.FastPathForCollocated;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

import sun.util.calendar.ZoneInfo;

/**
 * Object output stream that writes Java objects to an IIOP ORB output
 * stream, using the CDRWriter fast path where it is available.
 *
 * Methods in this class marked "public API" correspond to
 * ObjectOutputStream public API.  Methods marked "OutputStreamHook" correspond
 * to ObjectOutputStream protected OutputStreamHook methods.
 **/
public class IIOPOutputStream
    extends OutputStreamHook
    implements com.ibm.CORBA.iiop.IOOutputStream
{
    private static final String CLASS = IIOPOutputStream.class.getName();

    // When true, only the portable ORB stream interface is used and the
    // CDRWriter fast path and partner version are ignored.
    public static boolean usePortableInterface = false;

    /**
     * The stream which this class delegates its method calls to.
     */
    private OutputStream orbStream;

    /**
     * The stream for java fastpath which this class delegates some method
     * calls to.
     */
    private CDRWriter orbStream2;

    /* A handle to the stream in case it is a value stream */
    private ValueOutputStream vStream;

    /** The value of the partner ORB version. */
    private PartnerVersion pv = PartnerVersion.UNKNOWN;

    /**
     * The stream format version.
     */
    private byte formatVersion = 1;

    /** The object which is currently being written,
        bridges calls to put_fields, defaultWriteObject */
    private Object currentObject = null;

    /** The class whose writeObject method is currently being invoked.
        Bridges calls to put_fields, defaultWriteObject. */
    private ObjectStreamClass currentClassDesc = null;

    /**
     * Stream offset at the start of the current custom writeObject call.
     */
    private int index = -1;

    /**
     * A flag to indicate whether the boolean marking the start of the
     * custom data still has to be written.
     */
    private boolean writeObjectStart = false;

    /**
     * An ENCLOSE_x variable that shows whether to start or end a custom
     * wrapper.  This is used from the os.writeObject call where the
     * start and end are done around the external or userwriteobject
     * call.  If the user inserts a block data then we need to end the
     * custom wrapper then restart the wrapper.  stream_format_version_2
     */
    private int currentEnclose = ENCLOSE_NONE;

    // Interoperability settings of the partner ORB.
    private Interop interop = Interop.NO_IBM_ORB;

    // Collocation support.
    private boolean isCollocated;
    private IdentityHashMap deepCopyMap;
    private Object destObject = null;
    private ClassLoader targetCL = null;
    private ObjectStreamClass destOSC = null;

    // Avoid the creation of a new object for every call to ObjectOutputStream
    // writeObject.
    private final Object[] writeObjectArglist =
        new Object[]{this};

    // Used to iteratively serialize objects.
    private final PendingWriteStack pendingWriteStack =
        new PendingWriteStack();

    /**
     * Provides an OutputStream which the IIOPOutputStream delegates all
     * methods to.
     */
    public final void setOrbStream(OutputStream o) {
        // The stream is inspected once here for three things: a partner version source, the
        // CDRWriter fast path with its interop settings, and the value stream that format version
        // 2 needs.
        orbStream = o;
        pv = (o instanceof PartnerVersion)
                 ? (PartnerVersion) o : PartnerVersion.UNKNOWN;

        // For Java fastpath, also keep the stream as a CDRWriter.
        if (o instanceof CDRWriter) {
            orbStream2 = (CDRWriter) o;
            vStream = (ValueOutputStream) o;
            interop = orbStream2.interop;
        } else if (o instanceof ValueOutputStream) {
            vStream = (ValueOutputStream) o;
        }

        // Applied after the casts so the flag takes effect whatever the stream type. interop and
        // vStream are still taken from the stream.
        if (usePortableInterface) {
            orbStream2 = null;
            pv = PartnerVersion.UNKNOWN;
        }
    }


    public void setCurrentObjectAndClassDesc(Object obj,
                                             ObjectStreamClass osc)
    {
        currentObject = obj;
        currentClassDesc = osc;
    }


    public final void setDeepCopyMap(IdentityHashMap m) {
        deepCopyMap = m;
    }


    public final void setDestObjectClassDescAndClassLoader(Object obj,
                                                           ObjectStreamClass osc,
                                                           ClassLoader l)
    {
        destObject = obj;
        destOSC = osc;
        targetCL = l;
    }


     /**
     * Sets the format version - the version of the message format,
     * not the configuration of the ORB it is talking to.
     */
    public final void setFormatVersion(byte ver) {
        formatVersion = ver;

        if (1 == formatVersion) {
            Trc.info("This GIOP message has a custom format version 1", 
                    CLASS, "setFormatVersion:177");
        }

        // Values above 2 are rejected. The field has already been set by the time the check runs.
        if (ver > 2) {
            throw new org.omg.CORBA.BAD_PARAM("Requested stream format "
                                              + "not supported",
                                              1330446375,
                                          CompletionStatus.COMPLETED_MAYBE);
        }

        // Must be called after setOrbStream, which supplies vStream. Format 2 calls start_value
        // and end_value on it.
        if ((ver > 1) && (vStream == null)) {
            throw new org.omg.CORBA.BAD_PARAM("ORB stream does not support "
                                              + "format version",
                                              1330446376,
                                          CompletionStatus.COMPLETED_MAYBE);
        }
    }


    // --- public API methods.  No need to comment these methods.


    public IIOPOutputStream()
        throws IOException
    {
        // Do nothing...
    }


    public final void writeObjectDelegate(Object obj)
        throws IOException
    {
        // Need to start the message if using format version 2.
        startEnclosure();

        // Keep a copy of the current setting just in case there
        // are nested writeObject calls
        int autoEnclose = currentEnclose;

        // Don't enclose again in this case so 0 out so it won't
        // be done on the writeInt calls or defaultWriteObjects
        // i.e. AutoPutField.
        currentEnclose = ENCLOSE_NONE;

        if (orbStream2 == null) {
            // Use Util public API method instead of orbStream public API
            // method.  The Util method handles remote objects correctly.
            javax.rmi.CORBA.Util.writeAbstractObject(orbStream, obj);

        } else {
            obj = Utility.autoConnect(obj, orbStream.orb(), false);

            // Use orbStream2 method instead of orbStream public API
            // method for faster performance.
            if (orbStream2.fast_write_abstract_interface(obj) ==
                CDRWriter.PENDING_WRITE)
            {
                // Marks where this nested loop's entries begin. The loop below then stops after
                // its own work and leaves the caller's pending writes for the caller. Without the
                // break, the inner loop would pop and resume an enclosing write's entries out of
                // order.
                if (!pendingWriteStack.isEmpty()) {
                    pendingWriteStack.addRecursionBreak();
                }

                // The value must be written by this stream's loop. The chunk state is captured
                // before the loop and handed back after it.
                boolean prevMustChunk = orbStream2.getPrevMustChunk();
                simpleWriteObjectLoop(orbStream2.getCurrentObject());
                orbStream2.postFastWriteVal(prevMustChunk);
            }
        }

        currentEnclose = autoEnclose; // restore to previous setting
    }


    /**
     * Replaces the default ObjectOutputStream serialization by
     * delegating to writeObjectDelegate.
     */
    public final void writeObjectOverride (Object obj)
        throws IOException
    {
        writeObjectDelegate(obj);
    }


    // --- internal methods.  No need to comment these methods.


    /** Writes the length and elements of an array of primitives or
        objects.  If writing an object element recurses, the object
        which caused the recursion is returned. */
    private Object writeArray(Object array, Class arrayType)
        throws IOException
    {
        if (arrayType.isPrimitive()) {
            writePrimArray(array, arrayType);
            return null;
        } else {
            Object[] arrayWithObjs = (Object[])array;
            int arrayLength = arrayWithObjs.length;
            // Object arrays, like primitive arrays, write the length before any element.
            orbStream.write_ulong(arrayLength);
            ObjectStreamClass arrayType_OSC =
                ObjectStreamClass.lookup(arrayType,
                                         pv.getPartnerMajor(),
                                         pv.getPartnerMinor());
            // Writing starts at element 0. A paused array resumes from the saved index plus one
            // through continueSimpleWriteObject.
            return writeArray(arrayWithObjs, arrayType_OSC, 0);
        }
    }


    /**
     * Iteratively writes the elements of arrayWithObjs,
     * in case any of the elements recurses.
     *
     * If an element recurses, the object which caused the recursion
     * is returned and the position is kept on the pending write stack.
     *
     * If null is returned, writing the array completed normally.
     */
    private Object writeArray(Object[] arrayWithObjs,
                              ObjectStreamClass arrayType_OSC,
                              int startIndex) {
        if (arrayType_OSC.isValueType(orbStream2)) {
            return writeValueArray(arrayWithObjs, arrayType_OSC,
                                   startIndex);
        } else if (arrayType_OSC.isRemoteInterface()) {
            return writeRemoteInterfaceArray(arrayWithObjs, startIndex);
        } else if (arrayType_OSC.isAny()) {
            return writeObjectArray(arrayWithObjs, arrayType_OSC,
                                    startIndex);
        } else if (arrayType_OSC.isAbstractInterface(orbStream2)) {
            return writeAbstractInterfaceArray(arrayWithObjs,
                                               arrayType_OSC,
                                               startIndex);
        } else {
           throw new org.omg.CORBA.MARSHAL("Unknown array type " +
               arrayType_OSC.forClass().getName(),
                1229125817,
                CompletionStatus.COMPLETED_NO);
        }
    }


    private Object writeValueArray(Object[] arrayWithObjs,
                                   ObjectStreamClass arrayType_OSC,
                                   int startIndex)
    {
        for (int i = startIndex; i < arrayWithObjs.length; i++) {
            if (writeValueType(arrayWithObjs[i])
                == CDRWriter.PENDING_WRITE) {
                boolean prevMustChunk = orbStream2.getPrevMustChunk();
                // Saves the index of the element that paused. Once that element's value is
                // written, writing resumes at the next element, so a pause at 3 resumes at 4.
                pendingWriteStack.addResumeArray(arrayWithObjs, arrayType_OSC, i,
                                     prevMustChunk);
                return orbStream2.getCurrentObject();
            }
        }
        return null;
    }


    private Object writeAbstractInterfaceArray(Object[] arrayWithObjs,
                                               ObjectStreamClass arrayType_OSC,
                                               int startIndex) {
        for (int i = startIndex; i < arrayWithObjs.length; i++) {
            if (writeAbstractInterface(arrayWithObjs[i])
                == CDRWriter.PENDING_WRITE) {
                boolean prevMustChunk = orbStream2.getPrevMustChunk();
                pendingWriteStack.addResumeArray(arrayWithObjs, arrayType_OSC, i,
                                     prevMustChunk);
                return orbStream2.getCurrentObject();
            }
        }
        return null;
    }


    private Object writeRemoteInterfaceArray(Object[] arrayWithObjs,
                                             int startIndex)
    {
        // Remote objects are written in place and never pause, so this loop always runs to the end
        // and returns null.
        for (int i = startIndex; i < arrayWithObjs.length; i++) {
            Object remoteObj = arrayWithObjs[i];
            // Use Util public API method instead of orbStream public API
            // method.
            javax.rmi.CORBA.Util.writeRemoteObject(orbStream, remoteObj);
        }
        return null;
    }


    private Object writeObjectArray(Object[] arrayWithObjs,
                                    ObjectStreamClass arrayType_OSC,
                                    int startIndex) {
        for (int i = startIndex; i < arrayWithObjs.length; i++) {
            Object obj = arrayWithObjs[i];
            // Without the fast path writeAny completes in place and nothing is pushed.
            if (orbStream2 == null) {
                // Util public API method delegates to orbStream method.
                javax.rmi.CORBA.Util.writeAny(orbStream, obj);
            } else {
                // Uses orbStream2 method instead of orbStream public API
                // method for faster writing.
                if (orbStream2.fast_writeAnyOpt(obj) ==
                        CDRWriter.PENDING_WRITE) {
                    boolean prevMustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeArray(arrayWithObjs, arrayType_OSC, i,
                                         prevMustChunk);
                    return orbStream2.getCurrentObject();
                }
            }
        }
        return null;
    }


    private void writePrimArray(Object array,
                                Class arrayType)
    {
        // Every primitive array is written as a ulong length followed by the elements, using the
        // IDL type of matching width.
        if (arrayType == Integer.TYPE) {
            int[] arrayWithInts = (int[])array;
            final int arrayLength = arrayWithInts.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_long_array(arrayWithInts, 0, arrayLength);
        } else if (arrayType == Byte.TYPE) {
            byte[] arrayWithBytes = (byte[])array;
            final int arrayLength = arrayWithBytes.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_octet_array(arrayWithBytes, 0, arrayLength);
        } else if (arrayType == Boolean.TYPE) {
            boolean[] arrayWithBooleans = (boolean[])array;
            final int arrayLength = arrayWithBooleans.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_boolean_array(arrayWithBooleans, 0, arrayLength);
        } else if (arrayType == Long.TYPE) {
            long[] arrayWithLongs = (long[])array;
            final int arrayLength = arrayWithLongs.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_longlong_array(arrayWithLongs, 0, arrayLength);

        } else if (arrayType == Float.TYPE) {
            float[] arrayWithFloats = (float[])array;
            final int arrayLength = arrayWithFloats.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_float_array(arrayWithFloats, 0, arrayLength);
        } else if (arrayType == Double.TYPE) {
            double[] arrayWithDoubles = (double[])array;
            final int arrayLength = arrayWithDoubles.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_double_array(arrayWithDoubles, 0, arrayLength);
        } else if (arrayType == Short.TYPE) {
            short[] arrayWithShorts = (short[])array;
            final int arrayLength = arrayWithShorts.length;
            orbStream.write_ulong(arrayLength);
            orbStream.write_short_array(arrayWithShorts, 0, arrayLength);
        } else if (arrayType == Character.TYPE) {
            char[] arrayWithChars = (char[])array;
            final int arrayLength = arrayWithChars.length;
            orbStream.write_ulong(arrayLength);
            // Partners flagged by useOldChar get IDL char; all others get wchar.
            if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(),
                                              pv.getPartnerMinor())) {
                orbStream.write_char_array(arrayWithChars, 0, arrayLength);
            } else {
                orbStream.write_wchar_array(arrayWithChars, 0, arrayLength);
            }
        } else {
            throw new org.omg.CORBA.MARSHAL("Invalid primitive type : " +
                                                array.getClass().getName(),
                                            1229125812,
                                      CompletionStatus.COMPLETED_NO);
        }
    }


    /** We know obj is externalizable, as it was previously checked
        in simpleWriteObjectInternal. */
    private void writeExternalizable(Object obj)
        throws IOException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,
                                      this,
                                      "writeExternalizable:418",
                                      obj.getClass());
        }

        // Block data is not allowed when writing externalizables.
        int tmpEnclosureState = currentEnclose;
        // writeExternal's writes go through the same write methods. With enclosure off, they
        // cannot open a custom value for an enclosing class.
        currentEnclose = ENCLOSE_NONE;

        // The format version byte always leads the external data.
        this.writeByte(formatVersion);

        Externalizable object = (Externalizable)obj;
        object.writeExternal(this);

        // Turn enclosure back on if needed
        currentEnclose = tmpEnclosureState;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,
                                     this,
                                     "writeExternalizable:433",
                                     obj.getClass());
        }
    }


    /**
     * Performs the simple writeObjectInternal logic for one object.
     * If the object recurses, then the object which caused the
     * recursion is returned.
     *
     * If null is returned, then the object has been written completely.
     */
    private Object simpleWriteObjectInternal(Object obj)
        throws IOException
    {
        Class objClass = obj.getClass();
        if (objClass.isArray()) {
            return writeArray(obj, objClass.getComponentType());
        }

        // Arrays are handled before the descriptor lookup. A null descriptor, or one that is
        // neither externalizable nor serializable, gives NotSerializableException. Externalizable
        // is checked first, so it wins when a class is both.
        ObjectStreamClass osc = ObjectStreamClass.lookup(objClass,
                                                         pv.getPartnerMajor(),
                                                         pv.getPartnerMinor());

        if (osc == null) {
            throw new NotSerializableException(objClass.getName());
        }

        if (osc.isExternalizable()) {
            writeExternalizable(obj);
            return null;
        } else if (osc.isSerializable()) {
            return writeSerializable(obj, osc);
        } else {
            throw new NotSerializableException(objClass.getName());
        }
    }


    private void simpleWriteObjectLoop(Object firstObject)
        throws IOException
    {
        Object recurser = firstObject;

        // Drains the pending write stack in a loop instead of recursing. A non-null recurser is
        // written next; when a write completes (null), the most recent pending entry is popped and
        // resumed. The loop stops when the stack is empty or when it pops a recursion break. A
        // break marks where an enclosing loop's entries begin, so a nested loop never resumes its
        // caller's work.
        while (true) {
            if (recurser == null) {
                PendingWrite nextWrite = pendingWriteStack.getNextPendingWrite();
                if (nextWrite != null && !nextWrite.isRecursionBreak()) {
                    recurser = continueSimpleWriteObject(nextWrite);
                } else {
                    break;
                }
            } else {
                recurser = simpleWriteObjectInternal(recurser);
            }
        }
    }


    private Object continueSimpleWriteObject(PendingWrite prevWrite)
        throws IOException
    {
        // Read into locals first because the popped entry stays in its slot, and the next push
        // reuses and overwrites that slot.
        Object obj = prevWrite.obj;
        ObjectStreamClass objOSC = prevWrite.classDesc;

        if (prevWrite.isSubclass()) {
            return outputObject(obj, objOSC);
        } else if (prevWrite.isBeginFields()) {
            return outputClassFields(obj, objOSC, 0);
        } else {
            // Only resume entries carry a saved mustChunk. It is handed back to the CDRWriter
            // before writing continues, as writeObjectDelegate does after its own loop. Subclass
            // and begin-fields entries skip this because they were queued before any nested write
            // started.
            orbStream2.postFastWriteVal(prevWrite.mustChunk);
            if (prevWrite.isResumeFields()) {
                // At this point, the field which recursed
                // wrote all beginning chunk(s) around it.
                return outputClassFields(obj, objOSC, prevWrite.index + 1);
            } else if (prevWrite.isResumeArray()) {
                // At this point, the element which recursed
                // wrote all beginning chunk(s) around it.
                Object[] arrayWithObjs = (Object[])obj;
                int nextIndex = prevWrite.index + 1;
                return writeArray(arrayWithObjs, objOSC, nextIndex);
            } else {
                throw new org.omg.CORBA.MARSHAL("Unknown PendingWrite type",
                                                1229125827,
                                          CompletionStatus.COMPLETED_NO);
            }
        }
    }


    /** Optimized iiop implementation of writeObjectInternal.  Just does the
        simple cases. */
    public final void simpleWriteObject(Object obj)
    {
        try {
            // Strings and Class objects never reach the pending write loop.
            if (obj instanceof String) {
                // Strings are always written as wide strings.
                orbStream.write_wstring((String)obj);
            } else if (obj instanceof Class) {
                // Class objects are written as class values.
                Utility.writeClassValue(orbStream, (Class)obj);
            } else {
                // Create a reset spot if there is something pending
                if (!pendingWriteStack.isEmpty()) {
                    pendingWriteStack.addRecursionBreak();
                }
                simpleWriteObjectLoop(obj);
            }
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "simpleWriteObject:548",
                                          e);
            // This method declares no checked exceptions, so an IOException is reported as
            // MARSHAL.
            throw new org.omg.CORBA.MARSHAL(e.getMessage(),
                                            1229125806,
                                      CompletionStatus.COMPLETED_NO);
        }
    }


    // --- OutputStreamHook


    /**
     * Write the non-static and non-transient fields of the current class to
     * this stream.  This may only be called from a writeObject()
     * method of the class being serialized. It will throw the NotActiveException
     * otherwise.
     * @exception NotActiveException Thrown if this method is called whilst the stream is not
     *            currently writing an object.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void defaultWriteObjectDelegate()
        throws IOException
    {
        // Collocated calls copy the fields straight into destObject and skip the active check, the
        // boolean and the enclosure handling below.
        if ( isCollocated ) {
            // For collocated calls, copy the fields straight into
            // the destination object.
            FastPathForCollocated.writeNonStaticNonTransientFields(currentObject,
                                                                   destObject,
                                                                   targetCL,
                                                                   orbStream2.orb(),
                                                                   deepCopyMap,
                                                                   currentObject.getClass(),
                                                                   currentClassDesc,
                                                                   destOSC);
            return;
        }
        // Both are null outside a writeObject call; clearStream also resets them.
        if ( currentObject == null || currentClassDesc == null ) {
            throw new NotActiveException("defaultWriteObjectDelegate");
        }

        // Suspend automatic nested end tags
        int autoEnclose = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        // Make sure the boolean is written for valuetypes.
        if (writeObjectStart) {
            orbStream.write_boolean(true);
            writeObjectStart = false;
        }

        // Without the CDRWriter no field write returns PENDING_WRITE, so the result can be ignored
        // and all fields go out in one pass.
        if (orbStream2 == null) {
            outputClassFields(currentObject, currentClassDesc, 0);
        } else {
            if (!pendingWriteStack.isEmpty()) {
                pendingWriteStack.addRecursionBreak();
            }
            // The fields are queued above a break and drained at once. Any pauses inside them are
            // resumed here before control returns to the user's writeObject.
            pendingWriteStack.addBeginFields(currentObject, currentClassDesc);
            simpleWriteObjectLoop(null);
        }

        // Restore enclosure flag
        currentEnclose = autoEnclose;
    }


    /**
     * @exception IOException The method annotateClass is not supported by
     * this implementation and thus cannot be invoked.
     **/
    protected final void annotateClass(Class cl)
        throws IOException
    {
        throw new IOException("Method annotateClass not supported");
    }


    /**
     * Closes this stream.
     * @exception IOException If an I/O error occurs.
     **/
    public final void close()
        throws IOException
    {
        // No-op.
    }


    /**
     * Drains buffered data; nothing is buffered by this stream.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    protected final void drain()
        throws IOException
    {
        // No-op.
    }


    /**
     * Replacement of objects is not supported by this stream.
     * @param enable - Enable or disable replacement of objects.
     * @return Always false.
     **/
    public final boolean enableReplaceObjectDelegate(boolean enable)
    {
        return false;
    }


    /**
     * Flush the stream.  This will write to the underlying output stream any
     * buffered data this stream is holding.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void flush()
        throws IOException
    {
        try {
            orbStream.flush();
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "flush:634",
                                      error.toString(),
                                      error);
            // Only the message is carried over. The Error itself is traced but not chained to the
            // IOException.
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Replacement of objects is not supported by this stream.
     * @param obj - Object to be replaced with different one.
     * @exception IOException Always thrown.
     **/
    protected final Object replaceObject(java.lang.Object obj)
        throws IOException
    {
        throw new IOException("Method replaceObject not supported");
    }


    /**
     * Resetting is not supported by this stream.
     * @exception IOException Always thrown.
     **/
    public final void reset()
        throws IOException
    {
        throw new IOException("Method reset not supported");
    }


    /**
     * Write an array of bytes.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void write(byte[] data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_octet_array(data, 0, data.length);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "write (byte[]):657",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a sub array of bytes.
     * @param data - Data to be written.
     * @param start - Start position in the data buffer.
     * @param length - Length of data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void write(byte[] data, int start, int length)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_octet_array( data, start, length );
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "write (byte[], int, int):672",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write an integer.  The integer is actually a byte.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void write(int data)
        throws IOException
    {
        try {
            startEnclosure();
            // Only the low 8 bits go out, so 0x1FF and -1 are both written as 0xFF.
            orbStream.write_octet( ( byte )( data & 255 ) );
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "write (int):687",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a boolean.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeBoolean(boolean data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_boolean(data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeBoolean:703",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


     /**
     * Write a byte.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeByte(int data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_octet( ( byte )data );
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeByte:720",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


     /**
     * Write a sub array of bytes, where the byte values to be written are
     * taken from the passed String.
     * @param data - String data to be converted into byte values.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeBytes(String data)
        throws IOException
    {
        try {
            startEnclosure();
            int length = data.length();
            byte[] result;

            if (interop.omg4591.inUse()) {
                // Keep only the low byte of each character.
                result = new byte [ length ];
                // Each char is cut to its low byte, so U+0141 becomes 0x41. The other branch uses
                // the platform default charset, so the byte count can differ from the character
                // count.
                for ( int i = 0; i != result.length; i++ )
                {
                    result [ i ] = ( byte )data.charAt ( i );
                }
            } else {
                result = data.getBytes();
            }

            orbStream.write_octet_array( result, 0, result.length );
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeBytes:750",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a character.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeChar(int data)
        throws IOException
    {
        try {
            startEnclosure();
            if ( interop.omg4591.inUse() )
            {
                // Write the character as two bytes, high byte first.
                byte[] result = new byte [ 2 ];
                // Two bytes, high byte first: U+00E9 becomes 0x00, 0xE9.
                result [ 0 ] = ( byte ) ( data >> 8 );
                result [ 1 ] = ( byte ) data;

                orbStream.write_octet_array( result, 0, result.length );
            }
            else
            {
                orbStream.write_wchar( ( char )data );
            }
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeChar:774",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a sub array of characters.
     * @param data - String data to be converted into character values.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeChars(String data)
        throws IOException
    {
        try {
            startEnclosure();
            if ( interop.omg4591.inUse() )
            {
                // Write each character as two bytes, high byte first.
                int len = data.length();
                // Two bytes per char, high byte first: "Ab" becomes 0x00 0x41 0x00 0x62.
                byte[] result = new byte [ len * 2 ];
                int j = 0;
                for ( int i=0; i != len; i++ )
                {
                    char ch = data.charAt ( i );
                    result [ j++ ] = ( byte ) ( ch >> 8 );
                    result [ j++ ] = ( byte ) ch;
                }

                orbStream.write_octet_array( result, 0, result.length );
            }
            else
            {
                char[] result = data.toCharArray();
                orbStream.write_wchar_array( result, 0, result.length );
            }
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeChars:804",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


     /**
     * Write a double.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeDouble(double data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_double(data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeDouble:819",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a float.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeFloat(float data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_float(data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeFloat:834",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write an integer.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeInt(int data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_long(data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeInt:849",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a long.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeLong(long data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_longlong(data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeLong:864",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Write a short.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeShort(int data)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_short((short)data);
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeShort:879",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    /**
     * Writes the stream header; this stream has none.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    protected final void writeStreamHeader()
        throws IOException
    {
        // No-op.
    }


    /**
     * Write a string, as an IDL string or wstring depending on the partner.
     * @param data - Data to be written.
     * @exception IOException Any of the usual Input-Output exceptions.
     **/
    public final void writeUTF(String data)
        throws IOException
    {
        try {
            startEnclosure();
            // The partner version decides between a narrow string and a wstring for the same Java
            // String.
            if (PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(),
                                                         pv.getPartnerMinor()))
            {
                orbStream.write_string(data);
            } else {
                orbStream.write_wstring(data);
            }
        } catch ( Error error ) {
            ORBRas.orbTrcLogger.trace(4104,
                                      this,
                                      "writeUTF:904",
                                      error.toString(),
                                      error);
            throw new IOException(error.getMessage());
        }
    }


    private void invokeObjectWriter(ObjectStreamClass osc, Object obj)
        throws IOException
    {
        // Matches Calendar's own class descriptor. The check applies when the Calendar level of
        // any subclass is written.
        if (osc.getName().equals("java.util.Calendar") &&
            orbStream != null)
        {
            short major = pv.getPartnerMajor();
            short minor = pv.getPartnerMinor();

            if (PartnerVersionUtil.needAnOldCalendar(major, minor)) {
                // Partners that need an old Calendar get the time zone
                // as a SimpleTimeZone, and only the default fields.
                Calendar priceless = (Calendar)obj;
                TimeZone tz = priceless.getTimeZone();
                if (tz instanceof ZoneInfo) {
                    SimpleTimeZone lastSTZ =
                        ((ZoneInfo)tz).getLastRuleInstance();
                    if (lastSTZ == null) {
                        lastSTZ = new SimpleTimeZone(tz.getRawOffset(),
                                                     tz.getID());
                    }
                    // Replaces the time zone of the Calendar being serialized in place, so the
                    // caller's object keeps the SimpleTimeZone afterward. With no last rule
                    // instance, a zone with only the raw offset and ID is used, which has no
                    // daylight saving.
                    priceless.setTimeZone(lastSTZ);
                }
                
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112,
                        this,
                        "invokeObjectWriter:954",
                        "WARNING: IBM partner version major=" + major +
                        " and minor=" + minor +
                        ": Only default fields of java.util.Calendar were written");
                }

                // Writes only the default fields and skips Calendar's own writeObject. It returns
                // before the format version byte, so no custom data header is written for this
                // class.
                defaultWriteObjectDelegate();
                return;
            }
        }

        try
        {
            // Write the format version of the custom data
            writeByte(formatVersion);
            // Defers the boolean that follows the version byte. It is written as false by
            // startEnclosure or endCustomData, or as true by defaultWriteObject or put fields,
            // whichever comes first. Exactly one boolean is written per writeObject call.
            writeObjectStart = true;

            if ( orbStream2 != null )
            {
                index = orbStream2.get_offset();
            }

            // If format 2 then auto enclose on first i/o action
            if ( formatVersion >= 2 )
            {
                // Format 2 wraps the custom data in a value that startEnclosure opens on the first
                // write. outputObject cleared currentEnclose before this call, so format 1 gets no
                // wrapper.
                currentEnclose = ENCLOSE_START;
            }

            // The user's writeObject calls back into this stream. Each primitive write goes
            // through startEnclosure, which writes the pending boolean and, for format 2, opens
            // the value.
            osc.writeObjectMethod.invoke (obj, writeObjectArglist);
            // Must run after the user's writeObject. It writes the boolean if nothing was written,
            // then either ends the value opened for format 2 or writes a zero long when format 2
            // opened none.
            endCustomData();
        }
        catch ( InvocationTargetException targetException )
        {
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "invokeObjectWriter:990",
                                          targetException);
            // The cause is rethrown unwrapped so callers see the exception from the user's
            // writeObject. Any other checked cause becomes an Error.
            Throwable target = targetException.getTargetException();
            if ( target instanceof IOException )
                throw ( IOException )target;
            if ( target instanceof RuntimeException )
                throw ( RuntimeException )target;
            if ( target instanceof Error )
                throw ( Error )target;

            throw new Error ("invokeObjectWriter internal error");
        }
        catch ( IllegalAccessException illegalAccessException    )
        {
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "invokeObjectWriter:1003",
                                          illegalAccessException);
        }
    }


    /** Write the fields of classDesc. */
    private Object outputObject(Object obj, ObjectStreamClass osc)
        throws IOException
    {
        Object next = null;

        // With a writeObject method, user code writes the class data, and nested objects go
        // through writeObjectDelegate's own loop, so null is returned. Without one, a field may
        // pause and its object is returned for the loop to write.
        if (osc.hasWriteObject()) {
            currentClassDesc = osc;
            currentObject = obj;

            // Reset the enclosure before calling user code
            currentEnclose = ENCLOSE_NONE;
            invokeObjectWriter(osc, obj);
        } else {
            next = outputClassFields(obj, osc, 0);
        }

        return next;
    }



    /**
     * Writes the fields from startIndex on.  If a field recurses, the
     * object which caused the recursion is returned, else null.
     */
    private Object outputClassFields(Object obj,
                                     ObjectStreamClass osc,
                                     int startIndex)
        throws InvalidClassException
    {
        ObjectStreamField[] fields = osc.getFieldsNoCopy();

        for (int i = startIndex; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            if (field.isPrimitive()) {
                writePrimField(obj, field);
            } else {
                Object fieldObject = getObjectField(obj, field);
                fieldObject = writeObjectField(fieldObject, field);
                // i is the field whose value paused. The resume entry continues with the field
                // after it.
                if (fieldObject == CDRWriter.PENDING_WRITE) {
                    boolean prevMustChunk = orbStream2.getPrevMustChunk();

                    pendingWriteStack.addResumeFields(obj, osc, i,
                                          prevMustChunk);
                    return orbStream2.getCurrentObject();
                }
            }
        }

        return null;
    }


    /** This method assumes that there is at least one serializable
        class being written.

        Subclasses are pushed on the pending write stack and the topmost
        serializable superclass is written first.  If this recurses, the
        object which caused the recursion is returned. */
    private Object writeSerializable(Object obj, ObjectStreamClass osc)
        throws IOException
    {
        // Precondition: osc is itself serializable, as checked by simpleWriteObjectInternal.
        ObjectStreamClass nextToWrite = osc;
        osc = osc.getSuperclass();

        // Walks up to the topmost serializable superclass, pushing each subclass on the way. The
        // stack is LIFO, so fields go out superclass first. For C extends B extends A, all
        // serializable, A is written now, then B and then C are popped.
        while (osc != null && osc.isSerializable()) {
            pendingWriteStack.addSubclass(obj, nextToWrite);
            nextToWrite = osc;
            osc = nextToWrite.getSuperclass();
        }

        return outputObject(obj, nextToWrite);
    }


    /**
     * Throws InvalidClassException if field does not exist in
     * obj's class.
     */
    private Object getObjectField(Object obj, ObjectStreamField field)
        throws InvalidClassException
    {
        ReflectField reflectField = field.getReflectField();

        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                                            "Nonexistent field " +
                                            field.getName());
        }

        try {
            return reflectField.get(obj);
        } catch (IllegalAccessException ex) {
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "getObjectField:1088",
                                          ex);
            throw new InvalidClassException(field.getClazz().getName(),
                                            "IllegalAccessException " +
                                            field.getName());
        }
    }


    private Object writeObjectField(Object obj,
                                    ObjectStreamField field)
    {
        ObjectStreamClass fieldType_OSC = field.getObjectStreamClass();
        if (fieldType_OSC.isValueType(orbStream2)) {
            obj = writeValueType(obj);
        } else if (fieldType_OSC.isRemoteInterface()) {
            javax.rmi.CORBA.Util.writeRemoteObject(orbStream, obj);
        } else if (fieldType_OSC.isAbstractInterface(orbStream2)) {
            obj = writeAbstractInterface(obj);
        } else if (fieldType_OSC.isAny()) {
            if (orbStream2 == null) {
                javax.rmi.CORBA.Util.writeAny(orbStream, obj);
            } else {
                obj = orbStream2.fast_writeAnyOpt(obj);
            }
        } else {
            throw new org.omg.CORBA.MARSHAL("Unknown field type " +
                fieldType_OSC.forClass().getName(),
                1229125816,
                CompletionStatus.COMPLETED_NO);
        }

        return obj;
    }


    private Object writeAbstractInterface(Object obj) {
        if (orbStream2 == null) {
            javax.rmi.CORBA.Util.writeAbstractObject(orbStream, obj);
        } else {
            try {
                // Connect stubs to the ORB before writing them.
                obj = Utility.autoConnect(obj, orbStream.orb(), false);
            } catch (org.omg.CORBA.INV_OBJREF ex) {
                // The object cannot be connected; it is traced and
                // written as it is.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112,
                                              this,
                                              "writeAbstractInterface:1143",
                                              ex.toString());
                }
            }
            return orbStream2.fast_write_abstract_interface(obj);
        }

        return obj;
    }


    private Object writeValueType(Object obj) {
        try {
            if (orbStream2 == null) {
                orbStream.write_value((Serializable)obj);
                return obj;
            } else {
                return orbStream2.fastWriteVal((Serializable)obj);
            }
        } catch (ClassCastException ex) {
            // If the value is Serializable, the cast failure came from inside the write and is
            // rethrown unchanged. Only a value that is not Serializable is reported as not
            // serializable.
            if (obj instanceof Serializable)
                throw ex;

            // Else, report the ClassCastException as a
            // NotSerializableException.
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "writeValueType:1164",
                                          ex);
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }

        return obj;
    }


    private void writePrimPutField(Object obj,
                                   ObjectStreamField field)
    {
        switch (field.getTypeCode()) {
            case 'Z':
                // null means the field was never put, and the zero value of its type is written.
                boolean booleanValue =
                    (obj == null) ? false : ((Boolean)obj).booleanValue();
                orbStream.write_boolean(booleanValue);
                break;
            case 'B':
                byte byteValue =
                    (obj == null) ? 0 : ((Byte)obj).byteValue();
                orbStream.write_octet(byteValue);
                break;
            case 'S':
                short shortValue =
                    (obj == null) ? 0 : ((Short)obj).shortValue();
                orbStream.write_short(shortValue);
                break;
            case 'C':
                char charValue =
                    (obj == null) ? 0 : ((Character)obj).charValue();
                // Char fields always go as wchar, unlike char arrays, which depend on the partner
                // version.
                orbStream.write_wchar(charValue);
                break;
            case 'I':
                int intValue =
                    (obj == null) ? 0 : ((Integer)obj).intValue();
                orbStream.write_long(intValue);
                break;
            case 'F':
                float floatValue =
                    (obj == null) ? 0 : ((Float)obj).floatValue();
                orbStream.write_float(floatValue);
                break;
            case 'D':
                double doubleValue =
                    (obj == null) ? 0 : ((Double)obj).doubleValue();
                orbStream.write_double(doubleValue);
                break;
            case 'J':
                long longValue =
                    (obj == null) ? 0 : ((Long)obj).longValue();
                orbStream.write_longlong(longValue);
                break;
            default:
                throw new IllegalArgumentException("field is not a primitive");
        }
    }


    /** Only called for primitive fields. */
    private void writePrimField(Object obj,
                                ObjectStreamField field)
        throws InvalidClassException
    {
        ReflectField reflectField = field.getReflectField();

        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                                            "Nonexistent field " +
                                            field.getName());
        }

        try {
            switch (field.getTypeCode()) {
                case 'Z':
                    boolean booleanField =
                        reflectField.getBoolean(obj);
                    orbStream.write_boolean(booleanField);
                    break;
                case 'B':
                    byte byteField = reflectField.getByte(obj);
                    orbStream.write_octet(byteField);
                    break;
                case 'S':
                    short shortField =
                        reflectField.getShort(obj);
                    orbStream.write_short(shortField);
                    break;
                case 'C':
                    char charField = reflectField.getChar(obj);
                    orbStream.write_wchar(charField);
                    break;
                case 'I':
                    int intField = reflectField.getInt(obj);
                    orbStream.write_long(intField);
                    break;
                case 'F':
                    float floatField =
                        reflectField.getFloat(obj);
                    orbStream.write_float(floatField);
                    break;
                case 'D':
                    double doubleField =
                        reflectField.getDouble(obj);
                    orbStream.write_double(doubleField);
                    break;
                case 'J':
                    long longField =
                        reflectField.getLong(obj);
                    orbStream.write_longlong(longField);
                    break;
                default:
                    throw new IllegalArgumentException("field is not a "
                                                       + "primitive");
            }
        } catch (IllegalAccessException ex) {
            ORBRas.orbTrcLogger.exception(4104,
                                          this,
                                          "writePrimField:1275",
                                          ex);
            throw new InvalidClassException(field.getClazz().getName(),
                                            "IllegalAccessException " +
                                            field.getName());
        }
    }


    protected void putClassFields(java.util.HashMap fields)
        throws IOException
    {
        // Suspend automatic nested end tags
        int autoEnclose = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        // Make sure the boolean is written for valuetypes.
        if (writeObjectStart) {
            orbStream.write_boolean(true);
            writeObjectStart = false;
        }

        ObjectStreamField[] myFields = currentClassDesc.getFieldsNoCopy();

        for (int i = 0; i < myFields.length; i++) {
            ObjectStreamField field = myFields[i];
            // A name missing from the map gives null. A primitive is then written as zero or
            // false, and an object field as null.
            Object value = fields.get(field.getName());

            if (field.isPrimitive()) {
                writePrimPutField(value, field);
            } else {
                value = writeObjectField(value, field);
                if (value == CDRWriter.PENDING_WRITE) {
                    value = orbStream2.getCurrentObject();
                    // Same break-and-drain as in writeObjectDelegate. putClassFields cannot hand a
                    // pause back to an outer loop, so the nested value is finished here before the
                    // next field.
                    if (!pendingWriteStack.isEmpty()) {
                        pendingWriteStack.addRecursionBreak();
                    }

                    boolean prevMustChunk = orbStream2.getPrevMustChunk();
                    simpleWriteObjectLoop(orbStream2.getCurrentObject());
                    orbStream2.postFastWriteVal(prevMustChunk);
                }
            }
        }

        // Restore enclosure flag
        currentEnclose = autoEnclose;
    }


    /**
     * Returns the stream to its starting state for reuse. Pending entries are released, stream
     * references dropped and the format version set back to 1. The collocation fields keep their
     * values until set again.
     */
    protected void clearStream()
    {
        pendingWriteStack.reset();

        orbStream = null;
        orbStream2 = null;
        pv = PartnerVersion.UNKNOWN;
        // The partner version held for this thread by ValueHandlerImpl is removed as well.
        ValueHandlerImpl.THREAD_LOCAL_PV.remove();

        vStream = null;
        formatVersion = 1;
        currentObject = null;
        currentClassDesc = null;
        index = -1;
        writeObjectStart = false;
        currentEnclose = ENCLOSE_NONE;

        interop = Interop.NO_IBM_ORB;
    }


    // --- internal methods.  No need to comment these methods.


    /*************************** custom data methods *************************/

    private static final int ENCLOSE_NONE = 0;
    /**
     * NONE means no wrapper. START means a wrapper is to be opened on the first write. END means
     * the wrapper is open and endCustomData must close it.
     */
    private static final int ENCLOSE_START = 1;
    private static final int ENCLOSE_END = 2;

    /** Start a custom data block */
    private void startEnclosure()
    {
        // Data written before any defaultWriteObject or put fields call is preceded by false.
        if (writeObjectStart) {
            // no class annotations
            orbStream.write_boolean(false);
            writeObjectStart = false;
        }

        // START turns into END after one start_value, so only the first write in a writeObject
        // call opens the value. Later writes go into that same value.
        if (currentEnclose == ENCLOSE_START) {
            // get the repository id of the class
            String repid;
            // currentClassDesc must be set here; the repository id is built for the class whose
            // writeObject is running.
            repid = RepositoryId.createForCustomJavaType(currentClassDesc.forClass(),
                                                         pv.getPartnerMajor(),
                                                         pv.getPartnerMinor());
            vStream.start_value(repid);
            currentEnclose = ENCLOSE_END;
        }
    }


    /** Send a marker from userwritefields if needed to signal the end of the
        custom data */
    private void endCustomData()
    {
        if (writeObjectStart) {
            // Write out the boolean indicating class annotations
            orbStream.write_boolean(false);
            writeObjectStart = false;
        }

        // END means start_value was called and must be matched by end_value. START means the
        // writeObject method wrote nothing, so a zero long is written instead of a value.
        if (currentEnclose == ENCLOSE_END) {
            vStream.end_value();
        } else if (currentEnclose == ENCLOSE_START) {
            // This state will occur if there is nothing in the userwrite fields
            orbStream.write_long(0);
        }
    }


    /** Sets whether the stream is used for a collocated call. */
    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated=isCollocated;
    }


     /**
      * Explicit stack of paused and queued writes. Nesting in an object graph costs array slots
      * here rather than Java call frames.
      */
     private class PendingWriteStack {
        private static final int INIT_SIZE = 8;
        private static final int SIZE_STEP = 50;

        private int size;
        private int maxDepth;
        private PendingWrite[] pendingWrites;


        PendingWriteStack() {
            pendingWrites = new PendingWrite[INIT_SIZE];
            size = 0;
            maxDepth = 0;
        }


        /**
         * Reset stack before starting first object, or after
         * finished with an object graph.
         */
        protected void reset() {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112,
                    this,
                    "reset:1425",
                    "max recursion was " + maxDepth);
            }
            // maxDepth bounds the slots ever used, so only those are cleared. This releases
            // written objects while the stack itself is kept for the next stream.
            for (int i = 0; i < maxDepth; i++) {
                if (pendingWrites[i] != null)
                    pendingWrites[i].reset();
            }

            // After a deep graph the array is cut back to INIT_SIZE, keeping the first INIT_SIZE
            // entries for reuse.
            if (maxDepth > INIT_SIZE) {
                PendingWrite[] oldPendingWrites = pendingWrites;
                pendingWrites = new PendingWrite[INIT_SIZE];
                System.arraycopy(oldPendingWrites, 0, pendingWrites, 0,
                    INIT_SIZE);
            }

            size = 0;
            maxDepth = 0;
        }


        protected boolean isEmpty() {
            return size == 0;
        }


        /**
         * Adds a pending write for a recursion break.
         */
        protected void addRecursionBreak() {
            // A break carries no object. reset drops references left in a reused slot by an
            // earlier write.
            PendingWrite newWrite = createPendingWrite();
            newWrite.reset();
            newWrite.type = PendingWrite.RECURSION_BREAK;
        }


        /**
         * Adds a pending write for writing the fields of
         * newOSC after those of its superclass.
         */
        protected void addSubclass(Object object,
                                   ObjectStreamClass newOSC)
        {
            PendingWrite newWrite = createPendingWrite();
            newWrite.type = PendingWrite.SUBCLASS;
            newWrite.obj = object;
            newWrite.classDesc = newOSC;
        }


        /**
         * Adds a pending write for writing the fields of newOSC.
         */
        protected void addBeginFields(Object object,
                                      ObjectStreamClass newOSC)
        {
            PendingWrite newWrite = createPendingWrite();
            newWrite.type = PendingWrite.BEGIN_FIELDS;
            newWrite.obj = object;
            newWrite.classDesc = newOSC;
        }


        /**
         * Adds a pending write for continuing to write the fields of
         * previously started recursion.
         */
        protected void addResumeFields(Object object,
                                       ObjectStreamClass newOSC,
                                       int fieldIndex,
                                       boolean mustChunk)
        {
            PendingWrite newWrite = createPendingWrite();
            newWrite.type = PendingWrite.RESUME_FIELDS;
            newWrite.obj = object;
            newWrite.classDesc = newOSC;
            newWrite.index = fieldIndex;
            newWrite.mustChunk = mustChunk;
        }


        /**
         * Adds a pending write for continuing to write the array
         * at the point of previously started recursion.
         */
        protected void addResumeArray(Object object,
                                      ObjectStreamClass newOSC,
                                      int arrayIndex,
                                      boolean mustChunk)
        {
            PendingWrite newWrite = createPendingWrite();
            newWrite.type = PendingWrite.RESUME_ARRAY;
            newWrite.obj = object;
            newWrite.classDesc = newOSC;
            newWrite.index = arrayIndex;
            newWrite.mustChunk = mustChunk;
        }


        /**
         * Creates and returns a PendingWrite for the caller to populate.
         * Reuses old PendingWrites in general.
         */
        private PendingWrite createPendingWrite() {
            if (size == pendingWrites.length) {
                int oldSize = pendingWrites.length;
                // Capacity doubles while small, then grows by SIZE_STEP. Starting from 8 it goes
                // 16, 32, 64, 114, 164.
                int newSize = Math.min(oldSize * 2, oldSize + SIZE_STEP);
                PendingWrite[] oldPendingWrites = pendingWrites;
                pendingWrites = new PendingWrite[newSize];
                System.arraycopy(oldPendingWrites, 0, pendingWrites, 0,
                    oldSize);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112,
                        this,
                        "createPendingWrite:1522",
                        "grew from " + oldSize + " to " + newSize);
                }
            }

            // Popped entries stay in their slots and are reused on the next push. Only a slot
            // above the previous high-water mark allocates a new PendingWrite.
            PendingWrite newWrite = pendingWrites[size];
            if (null == newWrite) {
                newWrite = new PendingWrite();
                pendingWrites[size] = newWrite;
            }
            size++;

            if (size > maxDepth) {
                maxDepth = size;
            }

            return newWrite;
        }


        /**
         * Returns most recent PendingWrite on the stack.
         */
        protected PendingWrite getNextPendingWrite() {
            if (size == 0)
                return null;
            // The entry stays in its slot after the pop, so callers must read it before the next
            // push.
            PendingWrite nextWrite = pendingWrites[--size];
            return nextWrite;
        }
    }


    /**
     * One paused or queued unit of work. type selects how continueSimpleWriteObject resumes it.
     * index and mustChunk are only used for RESUME_FIELDS and RESUME_ARRAY.
     */
    private class PendingWrite {
        protected static final byte RECURSION_BREAK = 0;
        protected static final byte SUBCLASS = 1;
        protected static final byte BEGIN_FIELDS = 2;
        protected static final byte RESUME_FIELDS = 3;
        protected static final byte RESUME_ARRAY = 4;

        protected byte type;
        protected java.lang.Object obj;
        protected ObjectStreamClass classDesc;
        protected int index;
        protected boolean mustChunk;


        protected boolean isRecursionBreak() {
            return type == RECURSION_BREAK;
        }


        protected boolean isSubclass() {
            return type == SUBCLASS;
        }


        protected boolean isBeginFields() {
            return type == BEGIN_FIELDS;
        }


        protected boolean isResumeFields() {
            return type == RESUME_FIELDS;
        }


        protected boolean isResumeArray() {
            return type == RESUME_ARRAY;
        }


        /**
         * Only references are cleared. type, index and mustChunk are overwritten by the add
         * methods.
         */
        protected void reset() {
            obj = null;
            classDesc = null;
        }
    }
}
