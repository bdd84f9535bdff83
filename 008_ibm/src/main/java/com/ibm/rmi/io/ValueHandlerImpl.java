/*
 * Converts Java values to and from CORBA ORB streams for RMI-IIOP. writeValue and readValue handle
 * strings and Class objects directly and send other values through an IIOP bridge stream. That
 * bridge is either a single one reused for the handler's life (one-argument constructor) or one
 * per ORB stream, kept in a Hashtable and dropped when the outermost nested call returns, as
 * tracked by the bridge's recursion depth. Arrays skip the bridge serializer and go to write_Array
 * and read_Array, which choose a per-element encoding (any, remote reference, abstract interface
 * or value) from the component type. IOException and ClassNotFoundException are rethrown as CORBA
 * MARSHAL with completion status NO.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * ValueHandler implementation that reads and writes RMI values on ORB streams
 * through IIOP bridge streams.
 */

public class ValueHandlerImpl implements ValueHandler {

    /**
     * Element kinds that write_Array and read_Array pick from the array's component type.
     * kValueType is the default whenever the component type is not an interface matching one of
     * the other cases.
     */
    public final static short kRemoteType = 0;
    public final static short kAbstractType = 1;
    public final static short kValueType = 2;

    // bridge streams kept per ORB stream when useHashtables is true
    private Hashtable inputStreamPairs = null;
    private Hashtable outputStreamPairs = null;

    /**
     * Returned by getRunTimeCodeBase, which creates it on the first call. readValue declares a
     * local variable of the same name from its sender argument and does not touch this field.
     */
    private CodeBase codeBase = null;

    // if useHashtables is set to true, then we use Hashtables
    // to get a IIOP I/O stream pair per ORB stream,
    // else, we use a single bridge stream.
    private boolean useHashtables = true;

    private boolean isInputStream = true;

    // bridge streams created lazily on first use
    private IIOPOutputStream outputStreamBridge = null;
    private IIOPInputStream inputStreamBridge = null;
    private UtilDelegate utilDelegate = null;

    public void setUtilDelegate(UtilDelegate del) {
        utilDelegate = del;
    }

    public UtilDelegate getUtilDelegate() {
        return utilDelegate;
    }

    /**
     * Single-bridge mode turns off the per-stream tables. writeValue and readValue then each reuse
     * one lazily created bridge. That bridge is bound to the first ORB stream it is used with and
     * is never rebound here, so later calls with another stream still feed non-array values to
     * that first stream.
     */
    public ValueHandlerImpl(boolean isInput) {
        this();
        this.useHashtables = false;
        this.isInputStream = isInput;
    }

    /**
     * Default mode keeps useHashtables true, so each ORB stream gets its own bridge for the
     * duration of its outermost call.
     */
    public ValueHandlerImpl() {
    }

    /**
     * Strings and Class objects are written straight to the ORB stream and never create a bridge.
     * Every other value goes through writeValueInternal with a bridge chosen by the current mode.
     * The cast requires out to be a CORBA_2_3 OutputStream; any other stream fails with
     * ClassCastException before anything is written.
     */
    public void writeValue(OutputStream out, Serializable value) {

        IIOPOutputStream iStream = null;
        // cast to an ORB stream once and pass it on to the bridge
        org.omg.CORBA_2_3.portable.OutputStream rmiOut = (org.omg.CORBA_2_3.portable.OutputStream) out;

        // Special cases first :
        if (value instanceof String) {
            // Written as a wide string, which is the form readValue expects for the WStringValue
            // repository id.
            rmiOut.write_wstring((String) value);
            return;
        } else if (value instanceof Class) {
            Utility.writeClassValue(rmiOut, (Class) value);
            return;
        }

        // Single-bridge path. The recursion depth is raised and lowered, but the bridge is kept
        // whatever the depth, so its state carries over between unrelated top-level writes.
        if (useHashtables == false) {
            if (outputStreamBridge == null) {
                outputStreamBridge = JDKBridge.createOutputStream();
                outputStreamBridge.setOrbStream(rmiOut);
            }
            iStream = outputStreamBridge;
            try {
                // Raised before writing so that nested writeValue calls made while the bridge
                // serializes fields see a depth above one. The finally block lowers it even when
                // writing fails.
                iStream.increaseRecursionDepth();
                writeValueInternal(iStream, rmiOut, value);
            } catch (IOException iex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "writeValue:124", iex);
                // Only IOException is converted to MARSHAL. Runtime exceptions from the bridge
                // pass through unchanged after the depth is lowered.
                throw new org.omg.CORBA.MARSHAL(iex.getMessage(), 1229125806, CompletionStatus.COMPLETED_NO);
            } finally {
                iStream.decreaseRecursionDepth();
            }
            return;
        }

        if (outputStreamPairs == null) {
            outputStreamPairs = new Hashtable();
        }

        // Keyed by the ORB stream object. Nested writes to the same stream therefore share one
        // bridge and its state, and different streams never share a bridge.
        iStream = (IIOPOutputStream) outputStreamPairs.get(out);
        if (iStream == null) {
            iStream = JDKBridge.createOutputStream();
            iStream.setOrbStream(rmiOut);
            outputStreamPairs.put(out, iStream);
        }

        try {
            iStream.increaseRecursionDepth();
            writeValueInternal(iStream, rmiOut, value);
        } catch (IOException iex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writeValue:157", iex);
            throw new org.omg.CORBA.MARSHAL(iex.getMessage(), 1229125807, CompletionStatus.COMPLETED_NO);
        } finally {
            // Example: a top-level value whose field holds another value raises the depth to 1,
            // then 2, then it falls back to 1 and finally to 0. Only at 0 is the entry removed, so
            // the next write to the same stream starts with a fresh bridge.
            if (iStream.decreaseRecursionDepth() == 0) {
                // Outermost call finished; drop the bridge for this stream.
                outputStreamPairs.remove(out);
            }
        }
        return;
    }

    /**
     * The value must be non-null, since getClass is called on it first. Arrays are written element
     * by element on the ORB stream by write_Array. Anything else is handed to the bridge's
     * simpleWriteObject.
     */
    private void writeValueInternal(IIOPOutputStream iStream, org.omg.CORBA_2_3.portable.OutputStream rmiOut, Serializable value) throws IOException {

        Class clz = value.getClass();
        if (clz.isArray()) {
            write_Array(rmiOut, value, clz
                    .getComponentType());
        } else {
            iStream.simpleWriteObject(value);
        }
    }

    /**
     * The repository id is checked before any bridge work, so a String or Class never reaches the
     * bridge. sender is cast to CodeBase, so it must be a CodeBase or null. The cast of in
     * requires a CORBA_2_3 InputStream.
     */
    public Serializable readValue(InputStream in, int offset, Class clz, String repositoryID, RunTime sender) {

        IIOPInputStream iStream = null;
        CodeBase codeBase = (CodeBase) sender;
        // cast to an ORB stream once and pass it on to the bridge
        org.omg.CORBA_2_3.portable.InputStream rmiIn = (org.omg.CORBA_2_3.portable.InputStream) in;

        // Special cases first :
        if (repositoryID.equals("IDL:omg.org/CORBA/WStringValue:1.0")) { // String
            // Matches writeValue, which writes every String as a wstring.
            return rmiIn.read_wstring();
        } else if (repositoryID.equals(RepositoryId.kClassDescValueRepID)) { // Class Object
            return Utility.readClassValue(rmiIn);
        }

        // In single-bridge mode the sender is recorded only when the bridge is first created. A
        // different sender passed on a later call is not applied.
        if (useHashtables == false) {

            if (inputStreamBridge == null) {
                inputStreamBridge = JDKBridge.createInputStream();
                inputStreamBridge.setOrbStream(rmiIn);
                inputStreamBridge.setSender(codeBase);
            }
            iStream = inputStreamBridge;
            Serializable retVal = null;
            // Raised before the try block. The finally block still lowers it on any failure inside
            // readValueInternal.
            iStream.increaseRecursionDepth();
            try {
                retVal = readValueInternal(iStream, rmiIn, offset, clz, repositoryID, codeBase);
            } catch (ClassNotFoundException cnfe) {
                ORBRas.orbTrcLogger.exception(4104L, this, "readValue:234", cnfe);
                throw new org.omg.CORBA.MARSHAL(cnfe.getMessage(), 1229125808, CompletionStatus.COMPLETED_NO);
            } catch (IOException iex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "readValue:243", iex);
                throw new org.omg.CORBA.MARSHAL(iex.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            } finally {
                iStream.decreaseRecursionDepth();
            }
            return retVal;
        }

        Serializable retVal = null;
        if (inputStreamPairs == null) {
            inputStreamPairs = new Hashtable();
        }
        // Keyed by the ORB input stream. A newly created bridge takes this call's sender as its
        // codebase; an existing one keeps the sender it was created with.
        iStream = (IIOPInputStream) inputStreamPairs.get(in);
        if (iStream == null) {
            iStream = JDKBridge.createInputStream();
            iStream.setOrbStream(rmiIn);
            iStream.setSender(codeBase);
            inputStreamPairs.put(in, iStream);
        }
        try {
            iStream.increaseRecursionDepth();
            retVal = readValueInternal(iStream, rmiIn, offset, clz, repositoryID, codeBase);
        } catch (ClassNotFoundException cnfe) {
            ORBRas.orbTrcLogger.exception(4104L, this, "readValue:277", cnfe);
            throw new org.omg.CORBA.MARSHAL(cnfe.getMessage(), 1229125810, CompletionStatus.COMPLETED_NO);

        } catch (IOException iex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "readValue:286", iex);
            throw new org.omg.CORBA.MARSHAL(iex.getMessage(), 1229125811, CompletionStatus.COMPLETED_NO);
        } finally {
            // Depth 0 marks the end of the outermost read on this stream, so the bridge and its
            // table of already-read objects are discarded.
            if (iStream.decreaseRecursionDepth() == 0) {
                inputStreamPairs.remove(in);
            }
        }
        return retVal;
    }

    /**
     * A null class means the value cannot be built locally. Its bytes are consumed, either as an
     * array if the repository id names a sequence or through simpleSkipObject, and null is
     * returned. offset is the value's stream position and is passed down so that read_Array can
     * register the new array under it.
     */
    public Serializable readValueInternal(IIOPInputStream iStream, org.omg.CORBA_2_3.portable.InputStream rmiIn, int offset, Class clz, String repositoryID, CodeBase codeBase)
            throws ClassNotFoundException, IOException {
        Serializable retVal = null;
        if (clz == null) {
            // No class available: skip the value on the stream.
            if (isArray(repositoryID)) {
                // With a null class, read_Array reads the length and then reads each element as a
                // value only to advance the stream.
                read_Array(iStream, rmiIn, null, codeBase, offset);
            } else {
                iStream.simpleSkipObject(repositoryID, codeBase, offset);
            }
            retVal = null;
            return retVal;
        }

        if (clz.isArray()) {
            retVal = (Serializable) read_Array(iStream, rmiIn, clz, codeBase, offset);
        } else {
            retVal = (Serializable) iStream.simpleReadObject(clz, repositoryID, codeBase, offset);
        }
        return retVal;
    }

    //
    // get the RepositoryId to be used on the Stream
    //
    public String getRMIRepositoryID(Class clz) {
        // Delegates to RepositoryId, which builds the id written on the stream for this Java type.
        return RepositoryId.createForJavaType(clz);
    }

    //
    // is the class custom marshaled ?
    //
    public boolean isCustomMarshaled(Class clz) {
        // Answered from the class's ObjectStreamClass descriptor.
        return ObjectStreamClass.lookup(clz).isCustomMarshaled();
    }

    public RunTime getRunTimeCodeBase() {
        // Created on the first call and kept in the field, so later calls return the same
        // instance.
        if (codeBase != null) {
            return codeBase;
        }
        codeBase = new FVDCodeBaseImpl();
        return codeBase;
    }

    public Serializable writeReplace(Serializable value) {
        // Uses the descriptor of the value's runtime class to find the object that should actually
        // be written in its place.
        return ObjectStreamClass.lookup(value.getClass()).writeReplace(value);
    }

    /**
     * Writes the length as a ulong, then the elements. Primitive arrays go out with one bulk call.
     * Object[] elements are written as anys, and other reference arrays are written per element
     * according to the component type.
     */
    private void write_Array(org.omg.CORBA_2_3.portable.OutputStream output, Serializable value, Class componentType) {

        boolean usePre12BidiFix = false;

        /**
         * Older partners (major version 1 to 12, 13 below minor 3,
         * 4865 below minor 2) get char arrays as narrow chars.
         */
        if (output instanceof com.ibm.rmi.util.PartnerVersion) {
            // Partner version is only available when the stream implements PartnerVersion.
            // Otherwise the flag stays false and chars go out wide.
            int bidiGIOP_major = ((com.ibm.rmi.util.PartnerVersion) output).getPartnerMajor();
            int bidiGIOP_minor = ((com.ibm.rmi.util.PartnerVersion) output).getPartnerMinor();

            // Examples: partner 12.9 gives true, 13.2 gives true, 13.3 gives false, 4865.1 gives
            // true, 14.0 gives false. A major of 0 never sets the flag.
            if (((bidiGIOP_major != 0) && (bidiGIOP_major <= 12)) || ((bidiGIOP_major == 13) && (bidiGIOP_minor < 3))
                    || ((bidiGIOP_major == 4865) && (bidiGIOP_minor < 2))) {
                usePre12BidiFix = true;
            }
        }

        if (componentType.isPrimitive()) {

            // Java int maps to CORBA long, Java long to longlong and byte to octet. read_Array
            // uses the same mapping to read them back.
            if (componentType == Integer.TYPE) {
                // write primitive arrays here
                int[] ary = (int[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_long_array(ary, 0, iLoop);

            } else if (componentType == Byte.TYPE) {

                byte[] ary = (byte[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_octet_array(ary, 0, iLoop);

            } else if (componentType == Long.TYPE) {

                long[] ary = (long[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_longlong_array(ary, 0, iLoop);

            } else if (componentType == Float.TYPE) {
                // write primitive arrays here
                float[] ary = (float[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_float_array(ary, 0, iLoop);

            } else if (componentType == Double.TYPE) {
                // write primitive arrays here
                double[] ary = (double[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_double_array(ary, 0, iLoop);

            } else if (componentType == Short.TYPE) {
                // write primitive arrays here
                short[] ary = (short[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_short_array(ary, 0, iLoop);

            } else if (componentType == Character.TYPE) {
                // write primitive arrays here
                char[] ary = (char[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);

                // read_Array applies the same version test, so both sides agree on narrow or wide
                // chars for the same partner.
                if (usePre12BidiFix) {
                    output.write_char_array(ary, 0, iLoop);
                } else {
                    output.write_wchar_array(ary, 0, iLoop);
                }

            } else if (componentType == Boolean.TYPE) {
                // write primitive arrays here
                boolean[] ary = (boolean[]) value;
                int iLoop = ary.length;
                output.write_ulong(iLoop);
                output.write_boolean_array(ary, 0, iLoop);

            } else {
                throw new org.omg.CORBA.MARSHAL(new StringBuffer().append("Invalid primitive type : ").append(value.getClass().getName()).toString(),
                        1229125812, CompletionStatus.COMPLETED_NO);
            }
        } else { // it is a RMI object array
            // Resolves the Object class once and caches it in a static field. Only an exact
            // Object[] takes this path, so a String[] or any other subtype array does not.
            if (componentType == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
                // If it's object, then this is the special case.
                // In this case serialize using anys and not repositoryIds.

                Object[] objVal = (Object[]) value;
                int arrayLength = objVal.length;
                output.write_ulong(arrayLength);

                for (int i = 0; i < arrayLength; i++) {
                    Util.writeAny(output, objVal[i]);
                }

                return;
            }

            // Reference arrays other than Object[] are written as length followed by one encoding
            // per element. The choice of encoding is made once for the whole array.
            Object[] objVal = (Object[]) value;
            int arrayLength = objVal.length;
            output.write_ulong(arrayLength);

            Class compType = componentType;

            ObjectStreamClass descriptor = ObjectStreamClass.lookup(compType);

            // We have to determine the type to do some extra work
            // in the various writeXXX methods.
            short type = kValueType;
            // Only interfaces can change the kind, and the checks run in order. An interface
            // extending java.rmi.Remote is therefore remote even if it would also pass a later
            // test. Concrete classes always stay kValueType.
            if (compType.isInterface()) {
                String cName = compType.getName();
                if ((remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass).isAssignableFrom(compType))
                    type = kRemoteType;
                else if (descriptor.isAbstractInterface())
                    type = kAbstractType;
                else if ((corbaObjectClass == null ? (corbaObjectClass = classForName("org.omg.CORBA.Object")) : corbaObjectClass).isAssignableFrom(compType))
                    type = kRemoteType;
                else if (RepositoryId.isAbstractBase(compType))
                    type = kAbstractType;
            }

            // Here offset is simply the element index, not a stream position.
            for (int offset = 0; offset < arrayLength; offset++) {
                switch (type) {
                case kRemoteType: {
                    Util.writeRemoteObject(output, objVal[offset]);
                }
                    break;
                case kAbstractType: {
                    Util.writeAbstractObject(output, objVal[offset]);
                }
                    break;
                case kValueType: {
                    try {
                        output.write_value((Serializable) objVal[offset]);
                        // If the value sent was not really a value,
                        // a ClassCastException will be thrown here.
                    } catch (ClassCastException cce) {
                        // Rethrow if the element was serializable, otherwise
                        // report it as not serializable
                        if (objVal[offset] instanceof Serializable)
                            throw cce;

                        // A non-serializable element is traced and then reported by its class name
                        // through Utility.throwNotSerializableForCorba.
                        ORBRas.orbTrcLogger.exception(4104L, this, "write_Array:504", cce);
                        Utility.throwNotSerializableForCorba((objVal[offset].getClass()).getName());
                    }
                }
                    break; // not a valuetype
                default:
                    break;
                }
            }
        }
        return;
    }

    /**
     * Mirrors write_Array. offset is the stream position of the array value. The new array is
     * stored under that key in the bridge's marshalledObjectTable, so that indirections pointing
     * back to it resolve to the same object.
     */
    private Object read_Array(IIOPInputStream iStream, org.omg.CORBA_2_3.portable.InputStream istream, Class clz, CodeBase codeBase, int offset) {

        boolean usePre12BidiFix = false;

        /**
         * Older partners (major version 1 to 12, 13 below minor 3,
         * 4865 below minor 2) send char arrays as narrow chars.
         */
        if (istream instanceof com.ibm.rmi.util.PartnerVersion) {
            // Same partner-version test as write_Array, so char arrays are read in the width the
            // partner used to write them.
            int bidiGIOP_major = ((com.ibm.rmi.util.PartnerVersion) istream).getPartnerMajor();
            int bidiGIOP_minor = ((com.ibm.rmi.util.PartnerVersion) istream).getPartnerMinor();

            if (((bidiGIOP_major != 0) && (bidiGIOP_major <= 12)) || ((bidiGIOP_major == 13) && (bidiGIOP_minor < 3))
                    || ((bidiGIOP_major == 4865) && (bidiGIOP_minor < 2))) {
                usePre12BidiFix = true;
            }
        }

        try {
            Object objValue = null;
            // read_ulong returns a Java int. Example: a length of 0x80000000 comes back as
            // -2147483648, and the message below reports it as 2147483648 by masking to an
            // unsigned long.
            int arrayLength = istream.read_ulong();
            if (arrayLength < 0) {
                // An unsigned length above Integer.MAX_VALUE cannot be held by a Java array.
                throw new org.omg.CORBA.MARSHAL(new StringBuffer().append("Invalid array length : ").append(arrayLength & 0xFFFFFFFFL).toString(),
                        0, CompletionStatus.COMPLETED_NO);
            }
            Class arrayType = clz;
            Class elementType;
            if (arrayType == null) {
                // No array class: read and discard the elements.
                elementType = null;
                for (int offset1 = 0; offset1 < arrayLength; offset1++) {
                    // Each element is consumed as a value with no expected class.
                    istream.read_value(elementType);
                }
                return null;
            }

            // Compute the component type of the array.
            elementType = arrayType.getComponentType();

            if (elementType.isPrimitive()) { // is it a primitive ?

                // Each primitive array is allocated at the read length and filled with one bulk
                // call matching write_Array's mapping.
                if (elementType == Integer.TYPE) {
                    // allocate an integer array
                    int[] ary = new int[arrayLength];
                    istream.read_long_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Byte.TYPE) {
                    // allocate a byte array here
                    byte[] ary = new byte[arrayLength];
                    istream.read_octet_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Long.TYPE) {
                    // allocate a long array here
                    long[] ary = new long[arrayLength];
                    istream.read_longlong_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Float.TYPE) {
                    // allocate an float array
                    float[] ary = new float[arrayLength];
                    istream.read_float_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Double.TYPE) {
                    // allocate an double array
                    double[] ary = new double[arrayLength];
                    istream.read_double_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Short.TYPE) {
                    // allocate a short array
                    short[] ary = new short[arrayLength];
                    istream.read_short_array(ary, 0, arrayLength);
                    objValue = ary;

                } else if (elementType == Character.TYPE) {
                    // allocate an character array
                    char[] ary = new char[arrayLength];

                    if (usePre12BidiFix) {
                        istream.read_char_array(ary, 0, arrayLength);
                    } else {
                        istream.read_wchar_array(ary, 0, arrayLength);
                    }
                    objValue = ary;

                } else if (elementType == Boolean.TYPE) {
                    // allocate an boolean array
                    boolean[] ary = new boolean[arrayLength];
                    istream.read_boolean_array(ary, 0, arrayLength);
                    objValue = ary;

                } else {
                    // This Error is caught by the handler at the end of the method, traced, and
                    // rethrown.
                    throw new Error(new StringBuffer().append("Invalid primitive type : ").append(clz.getName()).toString());
                }
            } else { // it is a RMI object array
                // The Object[] case from write_Array, where each element arrives as an any.
                if (elementType == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
                    // If it's object, then this is the special case.
                    // In this case serialize using anys and not repositoryIds.

                    Object[] objAry = (Object[]) java.lang.reflect.Array.newInstance(elementType, arrayLength);
                    IIOPInputStream localStream = iStream;
                    // Registered before any element is read, so that an element referring back to
                    // this array through an indirection finds it in the table.
                    localStream.marshalledObjectTable.put(new Integer(offset), objAry);
                    for (int offset1 = 0; offset1 < arrayLength; offset1++) {
                        try {
                            objAry[offset1] = Util.readAny(istream);
                        } catch (org.omg.CORBA.portable.IndirectionException ine) {
                            // An indirection element is replaced by the object already read at
                            // that stream offset. If nothing was registered there, the slot gets
                            // null.
                            java.lang.reflect.Array.set(objAry, offset1, localStream.marshalledObjectTable.get(new Integer(ine.offset)));
                        }
                    }
                    objValue = objAry;
                    return objValue;
                }

                ObjectStreamClass descriptor = ObjectStreamClass.lookup(elementType);
                // The array is created with the declared element type before elementType may be
                // replaced by a stub class below. It is registered at once for the same
                // indirection reason as above.
                Object[] objAry = (Object[]) java.lang.reflect.Array.newInstance(elementType, arrayLength);
                iStream.marshalledObjectTable.put(new Integer(offset), objAry);
                short type = kValueType;
                // true: read with the (stub) class directly, false: read and narrow
                boolean isActive = true;
                // Classifies the element type in the same order as write_Array. Remote, CORBA
                // Object and abstract-base interfaces also ask for a stub class. An interface that
                // is abstract by its descriptor is read and narrowed without a stub lookup.
                if (elementType.isInterface()) {
                    boolean doNarrow = false;
                    if ((remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass).isAssignableFrom(elementType)) {
                        type = kRemoteType;
                        doNarrow = true;
                    } else if (descriptor.isAbstractInterface()) {
                        type = kAbstractType;
                    } else if ((corbaObjectClass == null ? (corbaObjectClass = classForName("org.omg.CORBA.Object")) : corbaObjectClass).isAssignableFrom(elementType)) {
                        type = kRemoteType;
                        doNarrow = true;
                    } else if (RepositoryId.isAbstractBase(elementType)) {
                        type = kAbstractType;
                        doNarrow = true;
                    }
                    if (doNarrow) {
                        try {
                            String codebaseURL = Util.getCodebase(elementType);
                            // On success, elements are read directly with the stub class. If the
                            // stub class is not found, isActive becomes false and each element is
                            // read and then narrowed to the interface instead.
                            elementType = Utility.loadStubClass(RepositoryId.createForAnyType(elementType), codebaseURL, elementType);
                        } catch (ClassNotFoundException ex) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "read_Array:663", ex);
                            isActive = false;
                        }
                    } else {
                        // For a value-type interface this flag has no effect, because the
                        // kValueType case ignores it.
                        isActive = false;
                    }
                }
                for (int offset1 = 0; offset1 < arrayLength; offset1++) {
                    try {
                        switch (type) {
                        case kRemoteType: {
                            if (isActive) {
                                objAry[offset1] = istream.read_Object(elementType);
                            } else {
                                objAry[offset1] = Utility.readObjectAndNarrow(istream, elementType);
                            }
                        }
                            break;
                        case kAbstractType: {
                            if (isActive) {
                                objAry[offset1] = istream.read_abstract_interface(elementType);
                            } else {
                                objAry[offset1] = Utility.readAbstractAndNarrow(istream, elementType);
                            }
                        }
                            break;
                        case kValueType: {
                            objAry[offset1] = istream.read_value(elementType);
                        }
                            break;
                        }
                    } catch (org.omg.CORBA.portable.IndirectionException ine) {
                        // Same indirection handling as for Object[]: the slot takes whatever
                        // object was registered at the referenced offset.
                        java.lang.reflect.Array.set(objAry, offset1, iStream.marshalledObjectTable.get(new Integer(ine.offset)));
                    }
                }
                objValue = objAry;
            }
            return objValue;
        } catch (Error error) {
            // Only Errors are caught here. They are traced and rethrown unchanged; MARSHAL and
            // other runtime exceptions pass through without tracing.
            ORBRas.orbTrcLogger.trace(4104L, this, "read_Array:715", error.toString(), error);
            throw error;
        }
    }

    private boolean isArray(String repId) {
        // Looks the id up in the shared RepositoryId cache. A sequence id means the skipped value
        // is an array.
        RepositoryId id = RepositoryId.cache.getId(repId);
        return id.isSequence();
    }

    /** Utility to avoid checked class not found */
    static Class classForName(String s) {

        try {

            // Converts the checked ClassNotFoundException into NoClassDefFoundError, so the lazy
            // field initializers in the array methods can call this inside expressions.
            return Class.forName(s);

        } catch (ClassNotFoundException cnfex) {

            throw new java.lang.NoClassDefFoundError(cnfex.getMessage());

        }

    }

    /**
     * These three fields are filled on first use by the conditional expressions in write_Array and
     * read_Array, then reused by every instance.
     */
    static Class objectClass; // initialized on first access

    static Class remoteClass; // initialized on first access

    static Class corbaObjectClass; // initialized on first access
}
