/*
 * Serializes Java objects, arrays and primitive data onto a CORBA output stream in the RMI-IIOP
 * value format, acting as the ObjectOutputStream handed to classes' writeObject and writeExternal
 * methods. setOrbStream binds the target stream and partner version, and simpleWriteObject or
 * writeObjectDelegate then classify each value through its ObjectStreamClass and write arrays,
 * externalizable data, default fields or custom writeObject data. When an EncoderOutputStream
 * answers PENDING_WRITE, the writer pushes a PendingWrite recording where it stopped and returns
 * the nested object, so simpleWriteObjectLoop walks the graph with an explicit stack instead of
 * Java recursion. Custom data is framed by a format byte, a boolean marker and, for format version
 * 2, an enclosure value tracked in currentEnclose. In collocated mode fields may be copied
 * straight to a destination object while cross references are recorded.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOOutputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.PackedObjectSupport;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;


/**
 * The stream binding, partner version and enclosure state below are reset by clearStream so an
 * instance can be reused; the collocation fields are set only through their own setters.
 */
public class IIOPOutputStream extends OutputStreamHook implements IOOutputStream {

    private final static String CLASS = IIOPOutputStream.class.getName();

    /**
     * Read only in setOrbStream: when true, a newly bound stream gets no encoder fast path and an
     * unknown partner version; being static, it affects every instance bound afterwards.
     */
    static public boolean usePortableInterface = false;

    /**
     * Enclosure states: NONE means no enclosure is pending, START means format 2 custom data has
     * begun but its enclosure value is not yet open, END means startEnclosure opened it and
     * endCustomData must end it.
     */
    private static final int ENCLOSE_NONE = 0;
    private static final int ENCLOSE_START = 1;
    private static final int ENCLOSE_END = 2;

    //
    // We create this Object[] once to avoid the unnecessary creation and
    // garbage collection every time a writeObject method is invoked
    //
    private final Object[] writeObjectArglist = new Object[] { this };

    private final PendingWriteStack pendingWriteStack = new PendingWriteStack();

    private OutputStream /* ~ ORB */ orbStream;
    /**
     * Same object as orbStream when it is an EncoderOutputStream and the portable interface is
     * off, else null; schema encoding, fast value writes and PENDING_WRITE suspension all require
     * it to be non-null.
     */
    private EncoderOutputStream orbStream2;

    // This will be the original stream when it supports values, or will be
    // null.
    private ValueOutputStream vStream;

    /**
     * Used for descriptor lookup, char encoding and repository ids; stays UNKNOWN unless the bound
     * stream implements PartnerVersion.
     */
    private PartnerVersion /* ~ Sender */ pv = PartnerVersion.UNKNOWN;

    /**
     * Written ahead of custom writeObject and writeExternal data; setFormatVersion rejects values
     * above 2.
     */
    private byte formatVersion = 1;
    /**
     * Object and descriptor whose writeObject is running; defaultWriteObjectDelegate,
     * putClassFields and the format 2 repository id in startEnclosure read them.
     */
    private Object currentObject = null;
    private ObjectStreamClass currentClassDesc = null;
    private int index = -1;
    /**
     * True from the format byte until the first custom data: defaultWriteObjectDelegate and
     * putClassFields then write boolean true, any other path writes false, and the flag clears.
     */
    private boolean writeObjectStart = false;
    private int currentEnclose = ENCLOSE_NONE;
    /**
     * Supplies the omg4591 switch that selects the octet layout in writeBytes, writeChar and
     * writeChars; only an encoder stream replaces the default.
     */
    private Interop interop = Interop.NO_IBM_ORB;

    /**
     * When set, writeObjectOverride records markers, defaultWriteObjectDelegate may copy fields
     * directly, and writeIntoCrossReferenceMapIfCopied reads deepCopyMap, which must then have
     * been set.
     */
    private boolean isCollocated;
    /**
     * Maps originals to their copies by identity, so equal but distinct objects are separate
     * entries.
     */
    private IdentityHashMap deepCopyMap;

    private Object destObject = null;
    private ClassLoader targetCL = null;
    private ObjectStreamClass destOSC = null;
    private boolean fieldsDeepCopied = false;

    /**
     * Objects seen by writeObjectOverride in collocated mode, keyed by an Integer counter that
     * starts at 1.
     */
    private HashMap markers = new HashMap();

    private int currPointer;

    private CustomByteArrayOutputStream bos = null;

    private boolean isWriteFieldsInvoked;
    private boolean writeObjectOnlyPresent;

    /**
     * Objects met during collocated writes, keyed 1, 2, 3 and so on by crossReferencePointer.
     */
    private HashMap crossReferenceMap = new HashMap();
    private int crossReferencePointer;

    private boolean usingORB;

    public IIOPOutputStream() throws IOException {
    }

    public final void setOrbStream(OutputStream /* ~ ORB */ out) {

        orbStream = out;

        pv = (out instanceof PartnerVersion) ? (PartnerVersion)out : PartnerVersion.UNKNOWN;

        // An EncoderOutputStream also serves as the ValueOutputStream and supplies the interop
        // settings; a plain ValueOutputStream only sets vStream, leaving interop at its default.
        if (out instanceof EncoderOutputStream) {
            orbStream2 = (EncoderOutputStream)out;
            vStream = (ValueOutputStream)out;
            interop = orbStream2.getInterop();
        } else if (out instanceof ValueOutputStream)
            vStream = (ValueOutputStream)out;

        // With the portable interface, treat this like a stream of unknown
        // partner version and don't use the encoder stream.
        if (usePortableInterface) {
            // Cleared after the instanceof checks, so vStream stays set in portable mode and
            // format 2 remains possible.
            orbStream2 = null;
            pv = PartnerVersion.UNKNOWN;
        }

        // Derived from the final partner version, so portable mode decides packed-object support
        // from UNKNOWN.
        doesPartnerSupportPackedObjects = isPackedObjectsSupported(pv);
    }

    /**
     * The value is stored before it is checked; version 2 additionally needs a value-capable
     * stream because format 2 opens its enclosure through vStream.
     */
    public final void setFormatVersion(byte version) {
        formatVersion = version;

        if (1 == version && Trc.enabled())
            Trc.info(Trc.FINEST, "This GIOP message has a custom format version 1", CLASS, "setFormatVersion:231");

        if (version > 2)
            throw new BAD_PARAM("Requested stream format not supported", 1330446375,
                                CompletionStatus.COMPLETED_MAYBE);

        if (formatVersion > 1 && null == vStream)
            throw new BAD_PARAM("ORB stream does not support format version", 1330446376,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Writes a nested object from inside a class's writeObject: closes or marks the current custom
     * data, writes the object as an abstract interface and, if the encoder defers it, drains the
     * resulting work in a nested loop.
     */
    public final void writeObjectDelegate(Object obj) throws IOException {

        // On the schema path the first nested object writes the false marker in place of custom
        // data, or else ends the current block; otherwise startEnclosure emits the marker and
        // opens any pending format 2 enclosure.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            // if we get here, starting a new value
            // before returning control back to RMI-IIOP,
            // end this block of custom data.
            if (writeObjectStart) {
                orbStream.write_boolean(false);
                writeObjectStart = false;
            } else {
                orbStream2.end_block(0);
            }
        } else
            startEnclosure();

        // Save 'currentEnclose' environment.
        int savedCurrentEnclose = currentEnclose;

        // Start out fresh
        currentEnclose = ENCLOSE_NONE;

        // PENDING_WRITE means the encoder started the value and left its contents to this class;
        // getCurrentObject returns that object.
        if (writeAbstractInterface(obj) == EncoderOutputStream.PENDING_WRITE) {
            // The break stops the nested loop at this frame and leaves entries of enclosing writes
            // to the outer loop; with an empty stack the loop already stops when it runs out.
            if (!pendingWriteStack.isEmpty())
                pendingWriteStack.addRecursionBreak();

            // Read before the nested writes change it and handed back to postFastWriteVal
            // afterwards.
            boolean mustChunk = orbStream2.getPrevMustChunk();
            simpleWriteObjectLoop(orbStream2.getCurrentObject());
            orbStream2.postFastWriteVal(mustChunk);
        }

        // Restore 'currentEnclose' environment.
        currentEnclose = savedCurrentEnclose;
    }

    /**
     * In collocated mode without the ORB and before putFields, each object gets the next marker
     * number, and only Remote objects or Remote arrays are then written; others stay only in
     * markers. Example: a String then a Remote stub get keys 1 and 2, and only the stub is
     * written.
     */
    public final void writeObjectOverride(Object obj) throws IOException {

        if (isCollocated && !usingORB && !isWriteFieldsInvoked) {
            currPointer++;
            if ((obj instanceof Remote) || (obj instanceof Remote[]))
                markers.put(currPointer, obj);
            else {
                markers.put(currPointer, obj);
                return;
            }
        }
        writeObjectDelegate(obj);

    }

    /**
     * arrayClass is the component class. Primitive components go to writePrimArray; object arrays
     * get a length prefix and then element writes chosen by the component's descriptor. Returns
     * the next object to write, or null.
     */
    private Object writeArray(Object arrayRef, Class arrayClass) throws IOException {
        if (arrayClass.isPrimitive()) {
            writePrimArray(arrayRef, arrayClass);
            return null;
        } else {
            Object array[] = (Object[])arrayRef;
            int arrayLength = array.length;
            // The length is a varint on the schema path and a 32-bit IDL unsigned long otherwise;
            // writePrimArray makes the same choice.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(arrayLength);
            else
                orbStream.write_ulong(arrayLength);
            return writeArray(array, ObjectStreamClass.lookup(arrayClass, pv.getPartnerMajor(), pv.getPartnerMinor()), 0);
        }
    }

    /**
     * Element category is tested in a fixed order: value type, remote interface, any, abstract
     * interface. startIdx lets a resumed write continue after the suspended element.
     */
    private Object writeArray(Object[] arrayRef, ObjectStreamClass arrayType, int startIdx) {
        Object result;
        if (arrayType.isValueType(orbStream2))
            result = writeValueArray(arrayRef, arrayType, startIdx);
        else if (arrayType.isRemoteInterface())
            result = writeRemoteInterfaceArray(arrayRef, startIdx);
        else if (arrayType.isAny())
            result = writeObjectArray(arrayRef, arrayType, startIdx);
        else if (arrayType.isAbstractInterface(orbStream2))
            result = writeAbstractInterfaceArray(arrayRef, arrayType, startIdx);
        else
            throw new MARSHAL("Unknown array type " + arrayType.forClass().getName(), 1229125817, CompletionStatus.COMPLETED_NO);
        return result;
    }

    /**
     * Writes elements from startIdx; if one is deferred, pushes RESUME_ARRAY with its index and
     * returns the deferred object. Example: five elements with element 2 deferred record index 2,
     * and the resume continues at element 3.
     */
    private Object writeValueArray(Object[] array, ObjectStreamClass arrayType, int startIdx) {
        for (int i = startIdx; i < array.length; i++) {
            Object arrayItem = array[i];
            // Null elements are still written but never recorded as cross references.
            if (arrayItem != null)
                writeIntoCrossReferenceMapIfCopied(arrayItem);

            Object status = writeValueType(arrayItem);
            if (status == EncoderOutputStream.PENDING_WRITE) {
                boolean mustChunk = orbStream2.getPrevMustChunk();
                pendingWriteStack.addResumeArray(array, arrayType, i, mustChunk);
                return orbStream2.getCurrentObject();
            }
        }
        return null;
    }

    private Object writeAbstractInterfaceArray(Object[] array, ObjectStreamClass arrayType, int startIdx) {
        for (int i = startIdx; i < array.length; i++) {
            Object arrayItem = array[i];
            Object status = writeAbstractInterface(arrayItem);
            if (status == EncoderOutputStream.PENDING_WRITE) {
                boolean mustChunk = orbStream2.getPrevMustChunk();
                pendingWriteStack.addResumeArray(array, arrayType, i, mustChunk);
                return orbStream2.getCurrentObject();
            }
        }
        return null;
    }

    /**
     * Remote references are written in one call each, so this writer never suspends and always
     * returns null.
     */
    private Object writeRemoteInterfaceArray(Object[] array, int startIdx) {
        for (int i = startIdx; i < array.length; i++) {
            Object arrayItem = array[i];
            Util.writeRemoteObject(orbStream, arrayItem);
        }
        return null;
    }

    /**
     * Without an encoder each element is written as a CORBA any in one call; with one,
     * fast_writeAnyOpt may defer an element, handled as in writeValueArray.
     */
    private Object writeObjectArray(Object[] array, ObjectStreamClass arrayType, int startIdx) {
        for (int i = startIdx; i < array.length; i++) {
            Object arrayItem = array[i];
            if (orbStream2 == null)
                Util.writeAny(orbStream, arrayItem);
            else {
                // fastCopy has to deal with crossReferences
                if (arrayItem != null)
                    writeIntoCrossReferenceMapIfCopied(arrayItem);

                Object status = orbStream2.fast_writeAnyOpt(arrayItem);
                if (status == EncoderOutputStream.PENDING_WRITE) {
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeArray(array, arrayType, i, mustChunk);
                    return orbStream2.getCurrentObject();
                }
            }
        }
        return null;
    }

    /**
     * Writes the element count, then the whole array with the matching bulk CORBA writer: int maps
     * to IDL long, long to IDL long long, byte to octet.
     */
    private void writePrimArray(Object arrayRef, Class arrayClass) {
        if (arrayClass == Integer.TYPE) {
            int intArray[] = (int[])arrayRef;
            int intLength = intArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(intLength);
            else
                orbStream.write_ulong(intLength);
            orbStream.write_long_array(intArray, 0, intLength);
        } else if (arrayClass == Byte.TYPE) {
            byte byteArray[] = (byte[])arrayRef;
            int byteLength = byteArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(byteLength);
            else
                orbStream.write_ulong(byteLength);
            orbStream.write_octet_array(byteArray, 0, byteLength);
        } else if (arrayClass == Boolean.TYPE) {
            boolean booleanArray[] = (boolean[])arrayRef;
            int booleanLength = booleanArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(booleanLength);
            else
                orbStream.write_ulong(booleanLength);
            orbStream.write_boolean_array(booleanArray, 0, booleanLength);
        } else if (arrayClass == Long.TYPE) {
            long longArray[] = (long[])arrayRef;
            int longLength = longArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(longLength);
            else
                orbStream.write_ulong(longLength);
            orbStream.write_longlong_array(longArray, 0, longLength);
        } else if (arrayClass == Float.TYPE) {
            float floatArray[] = (float[])arrayRef;
            int floatLength = floatArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(floatLength);
            else
                orbStream.write_ulong(floatLength);
            orbStream.write_float_array(floatArray, 0, floatLength);
        } else if (arrayClass == Double.TYPE) {
            double doubleArray[] = (double[])arrayRef;
            int doubleLength = doubleArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(doubleLength);
            else
                orbStream.write_ulong(doubleLength);
            orbStream.write_double_array(doubleArray, 0, doubleLength);
        } else if (arrayClass == Short.TYPE) {
            short shortArray[] = (short[])arrayRef;
            int shortLength = shortArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(shortLength);
            else
                orbStream.write_ulong(shortLength);
            orbStream.write_short_array(shortArray, 0, shortLength);
        } else if (arrayClass == Character.TYPE) {
            char charArray[] = (char[])arrayRef;
            int charLength = charArray.length;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(charLength);
            else
                orbStream.write_ulong(charLength);

            // Partners flagged by useOldChar get narrow IDL chars, others wide chars.
            if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                orbStream.write_char_array(charArray, 0, charLength);
            else
                orbStream.write_wchar_array(charArray, 0, charLength);

        } else
            throw new MARSHAL("Invalid primitive type : " + arrayRef.getClass().getName(), 1229125812, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Writes the format byte, then calls writeExternal with this stream as its output; on the
     * schema path the value is ended afterwards.
     */
    void writeExternalizable(Object obj) throws IOException {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, obj.getClass(), CLASS, "writeExternalizable529");

        // Disable enclosure for external data.
        // Save 'currentEnclose' environment.
        int savedCurrentEnclose = currentEnclose;

        // Start out fresh
        currentEnclose = ENCLOSE_NONE;

        // On the schema path the byte goes straight to the encoder; otherwise writeByte passes
        // through startEnclosure, which with currentEnclose at NONE opens no enclosure.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
            orbStream2.write_octet(formatVersion);
        else
            writeByte(formatVersion);
        ((Externalizable)obj).writeExternal(this);

        // if we get here, we're done with a block of
        // external data, so end it.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
            vStream.end_value();

        // Restore 'currentEnclose' environment.
        currentEnclose = savedCurrentEnclose;

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, obj.getClass(), CLASS, "writeExternalizable550");
    }

    // is packed object classes supported by the partner VM?
    private boolean doesPartnerSupportPackedObjects = false;

    /**
     * Writes one object and returns the next object the loop should write, or null when nothing
     * was deferred; obj must be non-null because its class is read first.
     */
    private Object simpleWriteObjectInternal(Object obj) throws IOException {

        Class type = obj.getClass();

        // packed object
        if (PackedObjectSupportCheck.isPackedObject(type)) {
            // Packed objects are written only when the partner reported support; otherwise MARSHAL
            // is thrown before any data is written.
            if (doesPartnerSupportPackedObjects) {
                // Cleared so endCustomData, run by completePackedObjectWrite, emits no marker
                // unless the packed write itself set the flag.
                writeObjectStart = false; // reset each time

                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Attempting to serialize PackedObject ", type, CLASS, "simpleWriteObjectInternal");
                PackedObjectSupport.writePackedObject((PackedObject)obj, this);
                completePackedObjectWrite();
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Serialized PackedObject ", type, CLASS, "simpleWriteObjectInternal");
            } else {
                throw new MARSHAL("PackedObjects are unsupported by the Receiver ORB", 1229125876, CompletionStatus.COMPLETED_NO);
            }
            return null;
        }

        // Arrays are dispatched on their component type, e.g. String[] on String.
        if (type.isArray())
            return writeArray(obj, type.getComponentType());

        ObjectStreamClass
        desc = null;

        // The encoder's last descriptor is reused only when it describes exactly this class; a
        // subclass or any other class falls back to a lookup by partner version.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            desc = orbStream2.getPreviousOSC();
            if (desc != null) {
                // only reuse the previous OSC if it is for the same type
                if (desc.getType() != type)
                    desc = null;
            }
        }

        if (desc == null) {
            short partnerMajor = pv.getPartnerMajor();
            short partnerMinor = pv.getPartnerMinor();
            desc = ObjectStreamClass.lookup(type, partnerMajor, partnerMinor);
        }

        // A null descriptor and a class that is neither externalizable nor serializable both end
        // in NotSerializableException naming the class.
        if (desc == null)
            throw new NotSerializableException(type.getName());

        // Externalizable is tested first, so a class that is both never takes the serializable
        // path.
        if (desc.isExternalizable()) {
            writeExternalizable(obj);
        } else if (desc.isSerializable()) {
            // On the schema path a serializer from the descriptor writes the whole object; without
            // one, writeSerializable walks the superclass chain.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                Serializer ser = desc.getSerializer();
                if (ser != null)
                    return ser.write(orbStream2, obj, desc);
            }

            return writeSerializable(obj, desc);
        } else {
            throw new NotSerializableException(type.getName());
        }
        return null;
    }

    /**
     * A non-null obj is written and its result becomes the next obj; a null obj pops the next
     * PendingWrite. The loop ends on an empty stack or a recursion break, and the pop consumes the
     * break.
     */
    void simpleWriteObjectLoop(Object obj) throws IOException {
        while (true) {

            if (obj != null) {
                obj = simpleWriteObjectInternal(obj);
            } else {
                PendingWrite pw = pendingWriteStack.getNextPendingWrite();
                if (pw == null || pw.isRecursionBreak())
                    break;
                obj = continueSimpleWriteObject(pw);
            }
        }
    }

    /**
     * SUBCLASS writes the next subclass level, BEGIN_FIELDS starts default fields at 0, and the
     * resume kinds continue one past the stored index; the result goes back to
     * simpleWriteObjectLoop.
     */
    private Object continueSimpleWriteObject(PendingWrite pw) throws IOException {
        Object obj = pw.obj;
        ObjectStreamClass desc = pw.classDesc;

        // complete the suspended write
        if (pw.isSubclass()) {
            // A schema serializer, when the descriptor has one, writes this subclass level;
            // otherwise outputObject runs writeObject or default fields for it.
            if ((orbStream2 != null) && (orbStream2.isSchemaEnabledForStream())) {
                ObjectSerializer ser = (ObjectSerializer)desc.getSerializer();
                if (ser != null)
                    return ser.writeFn(orbStream2, obj, desc);
                else
                    return outputObject(obj, desc);
            } else
                return outputObject(obj, desc);
        } else if (pw.isBeginFields()) {
            return outputClassFields(obj, desc, 0);
        } else {
            // restore mustChunk
            orbStream2.postFastWriteVal(pw.mustChunk);

            // The mustChunk state saved at deferral is restored above, before any remaining fields
            // or elements are written.
            if (pw.isResumeFields()) {
                int index = pw.index;
                if ((orbStream2 != null) && (orbStream2.isSchemaEnabledForStream())) {
                    ObjectSerializer ser = (ObjectSerializer)desc.getSerializer();
                    if (ser != null)
                        return ser.writeReferenceFields(orbStream2, obj, desc, index + 1);
                    else
                        return outputClassFields(obj, desc, index + 1);
                } else
                    return outputClassFields(obj, desc, index + 1);
            } else if (pw.isResumeArray()) {
                Object[] array = (Object[])obj;
                int index = pw.index;
                // RESUME_ARRAY entries pushed here hold Object[] arrays, so the cast back holds.
                return writeArray(array, desc, index + 1);
            } else {
                throw new MARSHAL("Unknown PendingWrite type", 1229125827, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Entry point for a whole value: Class objects get the class encoding, everything else runs
     * the loop. IOExceptions become MARSHAL with COMPLETED_NO because this method declares no
     * checked exceptions.
     */
    public final void simpleWriteObject(Object obj) {
        try {
            if (obj instanceof Class)
                Utility.writeClassValue(orbStream, (Class)obj);
            else {
                // The break keeps this call from consuming entries of a write already in progress.
                if (!pendingWriteStack.isEmpty())
                    pendingWriteStack.addRecursionBreak();

                simpleWriteObjectLoop(obj);
            }
        } catch (IOException exc) {
            Trc.ffdc(exc, CLASS, "simpleWriteObject723");
            throw new MARSHAL(exc.getMessage(), 1229125806, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Implements defaultWriteObject for the object inside writeObject: either copies its fields to
     * the collocated destination, or writes the true marker and the descriptor's fields.
     */
    public final void defaultWriteObjectDelegate() throws IOException {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "defaultWriteObjectDelegate:738");

        if (isCollocated && !usingORB && !isWriteFieldsInvoked) {
            if (Trc.enabled()) 
                Trc.info(Trc.FINEST, CLASS, "defaultWriteObjectDelegate:741");			
            // Nothing is written to the stream here; fields are copied into destObject using
            // deepCopyMap and fieldsDeepCopied records it. orbStream2 must be non-null because its
            // ORB is passed along.
            FastPathForCollocated.writeNonStaticNonTransientFields(currentObject, destObject, targetCL, orbStream2.orb(), deepCopyMap, currentObject.getClass(), currentClassDesc, destOSC);
            fieldsDeepCopied = true;
        } else {
            // error checks
            if (currentObject == null || currentClassDesc == null)
                throw new NotActiveException("defaultWriteObjectDelegate");

            // save enclosure info
            int savedCurrentEnclose = currentEnclose;

            // Field writes must not open the format 2 enclosure; the saved state is restored at
            // both exits below.
            currentEnclose = ENCLOSE_NONE;

            // The true marker precedes the default fields and is written only if no other custom
            // data came first.
            if (writeObjectStart) {
                orbStream.write_boolean(true);
                writeObjectStart = false;
            }

            // Without an encoder the field writers do not defer, so the fields are written in one
            // pass.
            if (orbStream2 == null)
                outputClassFields(currentObject, currentClassDesc, 0);
            else {
                if (!pendingWriteStack.isEmpty())
                pendingWriteStack.addRecursionBreak();

                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    ObjectSerializer ser = (ObjectSerializer)currentClassDesc.getSerializer();
                    if (ser != null) {
                        // The serializer writes the fields and returns any deferred object, which
                        // the nested loop finishes before returning.
                        simpleWriteObjectLoop(ser.writeFields(orbStream2, currentObject, currentClassDesc));
                        // restore enclosure info
                        currentEnclose = savedCurrentEnclose;
                        return;
                    }
                }
                // Pushing BEGIN_FIELDS and starting the loop with null makes it pop that entry at
                // once, so field writing and all its resumptions run in this one loop, which stops
                // at the break.
                pendingWriteStack.addBeginFields(currentObject, currentClassDesc);

                simpleWriteObjectLoop(null);
            }
            // restore enclosure info
            currentEnclose = savedCurrentEnclose;
        }
    }

    /**
     * Object replacement is never enabled on this stream.
     */
    public final boolean enableReplaceObjectDelegate(boolean enable) {
        return false;
    }

    /* Methods overridden from OutputStreamHook */

    protected final void annotateClass(Class clz) throws IOException {
        // annotateClass, replaceObject and reset always throw; close, drain and writeStreamHeader
        // do nothing, so no stream header is written.
        throw new IOException("Method annotateClass not supported");
    }

    public final void close() throws IOException {
        return;
    }

    protected final void drain() throws IOException {
        return;
    }

    /**
     * Errors from the CORBA stream are rethrown as IOException with the same message; each write
     * method below uses the same wrapping.
     */
    public final void flush() throws IOException {
        try {
            orbStream.flush();
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "flush827");
            throw new IOException(err.getMessage());
        }
    }

    protected final Object replaceObject(Object obj) throws IOException {
        throw new IOException("Method replaceObject not supported");
    }

    public final void reset() throws IOException {
        throw new IOException("Method reset not supported");
    }

    /**
     * Every write method calls startEnclosure first, so the first custom data emits the false
     * marker and, for format 2, opens the enclosure before any bytes.
     */
    public final void write(byte[] data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet_array(data, 0, data.length);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "write (byte[])849");
            throw new IOException(err.getMessage());
        }
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet_array(data, offset, length);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "write (byte[], int, int)863");
            throw new IOException(err.getMessage());
        }
    }

    public final void write(int c) throws IOException {
        try {
            startEnclosure();
            // Masking keeps the low 8 bits: write(0x1FF) writes 0xFF.
            orbStream.write_octet((byte)(c&0xFF));
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "write (int)877");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeBoolean(boolean data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_boolean(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeBoolean892");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeByte(int data) throws IOException {
        try {
            startEnclosure();
            // The cast keeps the low byte, so writeByte(300) writes 44.
            orbStream.write_octet((byte)data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeByte908");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * With omg4591 in use each char is cut to its low byte, so char 0x0141 becomes 0x41; otherwise
     * String.getBytes uses the platform default charset and one char may become several bytes.
     */
    public final void writeBytes(String data) throws IOException {
        try {
            startEnclosure();
            byte[] buf;

            if (interop.omg4591.inUse()) {
                // Old behaviour: low byte of each char.
                buf = new byte[data.length()];
                for (int i = 0; i != buf.length; ++i)
                    buf[i] = (byte)data.charAt(i);
            } else {
                buf = data.getBytes();
            }
            orbStream.write_octet_array(buf, 0, buf.length);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeBytes937");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * With omg4591 in use the char goes out as two big-endian octets, 'A' (0x0041) as 0x00 0x41;
     * otherwise as one wide char.
     */
    public final void writeChar(int data) throws IOException {
        try {
            startEnclosure();
            if (interop.omg4591.inUse()) {
                // Old behaviour: char written as two octets.
                byte buf[] = new byte[2];
                buf[0] = (byte)(data >> 8);
                buf[1] = (byte)data;
                orbStream.write_octet_array(buf, 0, 2);
            } else
                orbStream.write_wchar((char)data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeChar960");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeChars(String data) throws IOException {
        try {
            startEnclosure();
            byte[] buf;
            if (interop.omg4591.inUse()) {
                // Old behaviour: each char written as two octets.
                int cnt = data.length();
                // Two octets per char in the same order: "Hi" becomes 00 48 00 69.
                buf = new byte[cnt * 2];
                int b = 0;
                for (int i = 0; i != cnt; ++i) {
                    char c = data.charAt(i);
                    buf[b++] = (byte)(c >> 8);
                    buf[b++] = (byte)c;
                }
                orbStream.write_octet_array(buf, 0, buf.length);
            } else {
                char []cbuf = data.toCharArray();
                orbStream.write_wchar_array (cbuf, 0, cbuf.length);
            }
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeChars989");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeDouble(double data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_double(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeDouble1003");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeFloat(float data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_float(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeFloat1017");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Java int maps to the 32-bit IDL long; writeLong below uses IDL long long.
     */
    public final void writeInt(int data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_long(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeInt1031");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeLong(long data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_longlong(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeLong1045");
            throw new IOException(err.getMessage());
        }
    }

    public final void writeShort(int data) throws IOException {
        try {
            startEnclosure();
            // The cast keeps the low 16 bits: writeShort(70000) writes 4464.
            orbStream.write_short((short)data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeShort1059");
            throw new IOException(err.getMessage());
        }
    }

    protected final void writeStreamHeader() throws IOException {
        return;
    }

    /**
     * Partners flagged by sendJavaCharAsIDLChar get a narrow string, others a wide string; no UTF
     * encoding is done here.
     */
    public final void writeUTF(String data) throws IOException {
        try {
            startEnclosure();
            if (PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                orbStream.write_string(data);
            else
                orbStream.write_wstring(data);
        } catch (java.lang.Error err) {
            if (Trc.enabled())
                Trc.warn(err.toString(), err, CLASS, "writeUTF1083");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * ZoneInfo.getLastRuleInstance(), reached reflectively because sun.util.calendar is not
     * exported; null when it cannot be called (no --add-exports java.base/sun.util.calendar).
     */
    private static SimpleTimeZone lastRuleInstance(TimeZone tz) {
        try {
            // getMethod searches the zone's runtime class; the catch also covers a missing method,
            // denied access and a result that is not a SimpleTimeZone.
            return (SimpleTimeZone) tz.getClass().getMethod("getLastRuleInstance").invoke(tz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the format byte, arms the marker and, for format 2, the enclosure, invokes the
     * class's writeObject with this stream, then closes the custom data. A java.util.Calendar sent
     * to a partner that needs the old layout gets default fields only.
     */
    void invokeObjectWriter(ObjectStreamClass osc, Object obj) throws IOException {

        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "invokeObjectWriter");

        if (osc.getName().equals("java.util.Calendar") && orbStream != null) {
            short major = pv.getPartnerMajor();
            short minor = pv.getPartnerMinor();
            
            if (PartnerVersionUtil.needAnOldCalendar(major, minor)) { 

                // Old partners get a SimpleTimeZone instead of a ZoneInfo
                Calendar c = (Calendar)obj;
                TimeZone tz = c.getTimeZone();
                // Only a ZoneInfo zone is replaced, and the calendar itself is changed, so the
                // caller's object keeps the SimpleTimeZone after the write.
                if (tz.getClass().getName().equals("sun.util.calendar.ZoneInfo")) {
                    SimpleTimeZone t = lastRuleInstance(tz);
                    if (t == null) {
                        // Fallback keeps only the raw offset and ID, so daylight saving rules are
                        // dropped; a zone at +1 hour becomes a fixed 3600000 ms offset.
                        t = new SimpleTimeZone(tz.getRawOffset(), tz.getID());
                    }
                    c.setTimeZone(t);
                }
    
                if (Trc.enabled()) {
                    String msg = "WARNING: IBM partner version major=" + major + " and minor=" + minor
                                 + ": Only default fields of java.util.Calendar were written";
                    Trc.info(Trc.FINEST, msg, CLASS, "invokeObjectWriter1133");
                }
                // No format byte or marker is written on this path; defaultWriteObjectDelegate
                // uses currentObject and currentClassDesc set by outputObject.
                defaultWriteObjectDelegate();
                return;
            }
        }

        try {
            // The format byte is written before writeObjectStart is set, so writeByte here emits
            // no marker.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_octet(formatVersion);
            else
                writeByte(formatVersion);

            writeObjectStart = true;

            // starting point for backpatch.
            if (orbStream2 != null)
                index = orbStream2.get_offset();

            // With stream format version 2 the custom data is written inside
            // an enclosure, started lazily by startEnclosure().
            if (formatVersion >= 2)
                currentEnclose = ENCLOSE_START;

            // Invoke the object's 'writeObject' method, with no put fields of an earlier one.
            resetHookPutFields();
            // Any exception thrown by writeObject arrives wrapped in InvocationTargetException.
            osc.writeObjectMethod.invoke(obj, writeObjectArglist);

            // Runs only on a normal return; an exception skips it and leaves the marker flag and
            // currentEnclose as they were.
            endCustomData();

        } catch (InvocationTargetException ie) {
            // The exception from object.writeObject will be the nested exception.
            Trc.warn(ie, CLASS, "invokeObjectWriter:1170");
            // IOException, RuntimeException and Error causes are rethrown as they are; any other
            // checked throwable becomes an Error.
            Throwable t = ie.getTargetException();
            if (t instanceof IOException)
                throw(IOException)t;
            else if (t instanceof RuntimeException)
                throw(RuntimeException)t;
            else if (t instanceof Error)
                throw(Error)t;
            else
                throw new Error("invokeObjectWriter internal error");

        } catch (IllegalAccessException iae) {
            // An inaccessible writeObject is logged and the method returns normally.
            Trc.ffdc(iae, CLASS, "invokeObjectWriter1181");
        }
    }

    /**
     * Writes one class level of obj: its own writeObject if present, else a schema serializer or
     * the default field writer. Returns the next object to write, always null on the writeObject
     * path.
     */
    Object outputObject(Object obj, ObjectStreamClass desc) throws IOException {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "outputObject");

        if (desc.hasWriteObject()) {
            // Not restored afterwards; the next outputObject call overwrites them.
            currentClassDesc = desc;
            currentObject = obj;

            // start out fresh
            currentEnclose = ENCLOSE_NONE;

            invokeObjectWriter(desc, obj);
        } else {
            // first check if we have an Optimized OSC
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                ObjectSerializer ser = (ObjectSerializer)desc.getSerializer();
                if (ser != null)
                    return ser.writeFields(orbStream2,obj,desc);
            }

            // simple old-style RMI-IIOP
            return outputClassFields(obj, desc, 0);
        }
        return null;
    }

    /**
     * Writes the descriptor's fields from startIdx, suspending on the first deferred object field,
     * then writes any packed fields. Returns the deferred object, or null when the level is
     * complete.
     */
    private Object outputClassFields(Object objRef, ObjectStreamClass desc, int startIdx) throws InvalidClassException, IOException {
        ObjectStreamField[] fields = desc.getFieldsNoCopy();

        // output the fields for the current 'classType' and 'osc'
        for (int i = startIdx; i < fields.length; i++) {
            ObjectStreamField field = fields[i];

            if (field.isPrimitive()) {
                writePrimField(objRef, field);
            } else {
                Object value = getObjectField(objRef, field);
                if (value != null)
                    writeIntoCrossReferenceMapIfCopied(value);
                Object status = writeObjectField(value, field);
                // The deferred field's index is stored and the resume starts at i + 1, so fields
                // a, b, c deferred at b continue with c.
                if (status == EncoderOutputStream.PENDING_WRITE) {
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeFields(objRef, desc, i, mustChunk);
                    return orbStream2.getCurrentObject();
                }
            }
        }

        // do PackedObject values, if any
        Field[] packedValueFields = desc.getPackedFields();

        // Packed fields are reached only once all ordinary fields are written, also after resumes,
        // and are rejected up front when the partner lacks support.
        if (packedValueFields.length > 0 && !doesPartnerSupportPackedObjects) {
            throw new MARSHAL("PackedObjects are unsupported by the Receiver ORB", 1229125876, CompletionStatus.COMPLETED_NO);
        }

        for (int i = 0; i < packedValueFields.length; i++) {
            Object fieldValue = null;
            Class fieldType = packedValueFields[i].getType();
            try {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Attempting to serialize Packed field ", fieldType, CLASS, "outputClassFields");
                // An IllegalAccessException here becomes InvalidClassException; each packed write
                // is closed by completePackedObjectWrite.
                PackedObjectSupport.writePackedObject((PackedObject)packedValueFields[i].get(objRef), this);
                completePackedObjectWrite();
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Serialized Packed field ", fieldType, CLASS, "outputClassFields");
            } catch (IllegalAccessException iae) {
                throw new InvalidClassException(iae.getMessage());
            }
        }

        return null;
    }

    /**
     * Writes a Serializable from its topmost serializable superclass down. Example: C extends B
     * extends A, all serializable: C then B are pushed as SUBCLASS, A is written now, and the loop
     * pops B then C, so levels go out A, B, C.
     */
    private Object writeSerializable(Object obj, ObjectStreamClass cdesc) throws IOException {
        // Save the current (top level) 'ObjectStreamClass' and get
        // the superclass (parent)
        ObjectStreamClass currCdesc = cdesc;
        cdesc = cdesc.getSuperclass();

        // Walk up to the topmost serializable superclass, pushing each
        // subclass so it is written after its parent.
        while (cdesc != null && cdesc.isSerializable()) {
            pendingWriteStack.addSubclass(obj, currCdesc);
            currCdesc = cdesc;
            cdesc = cdesc.getSuperclass();
        }
        return outputObject(obj, currCdesc);
    }

    /**
     * A descriptor field with no reflective counterpart, or denied access, becomes
     * InvalidClassException naming the class and field.
     */
    private Object getObjectField(Object objRef, ObjectStreamField field)
    throws InvalidClassException {
        ReflectField reflectField = field.getReflectField();
        if (reflectField == null)
            throw new InvalidClassException
            (field.getClazz().getName(),
                    "Nonexistent field " + field.getName());

        Object result = null;
        try {
            result = reflectField.get(objRef);
        } catch (IllegalAccessException iae) {
            Trc.ffdc(iae, CLASS, "getObjectField1306");
            throw new InvalidClassException
            (field.getClazz().getName(),
                    "IllegalAccessException " + field.getName());
        }
        return result;
    }

    /**
     * Writes one non-primitive field by the category of its declared type, tested as value type,
     * remote, abstract interface, then any. Returns the encoder's status where a write can defer,
     * otherwise the value itself, which callers compare against PENDING_WRITE.
     */
    private Object writeObjectField(Object fieldValue, ObjectStreamField field) {
        ObjectStreamClass fieldDesc = field.getObjectStreamClass();

        if (fieldDesc.isValueType(orbStream2))
            return writeValueType(fieldValue);
        else if (fieldDesc.isRemoteInterface())
            Util.writeRemoteObject(orbStream, fieldValue);
        else if (fieldDesc.isAbstractInterface(orbStream2))
            return writeAbstractInterface(fieldValue);
        else if (fieldDesc.isAny()) {
            if (orbStream2 != null)
                return orbStream2.fast_writeAnyOpt(fieldValue);
            Util.writeAny(orbStream, fieldValue);
        } else
            throw new MARSHAL("Unknown field type " +
      fieldDesc.forClass().getName(), 1229125816, CompletionStatus.COMPLETED_NO);
        return fieldValue;
    }

    /**
     * Without an encoder it delegates to javax.rmi.CORBA.Util and returns obj; with one it records
     * cross references, tries to connect obj to the stream's ORB and returns the encoder's status,
     * which may be PENDING_WRITE.
     */
    Object writeAbstractInterface(Object obj) {
        if (orbStream2 == null) {
            Util.writeAbstractObject(orbStream, obj);
            return obj;
        } else {
            try {
                if (obj != null) {
                    writeIntoCrossReferenceMapIfCopied(obj);
                }
                // If autoConnect throws INV_OBJREF the assignment is skipped, so the original obj
                // is written after the failure is traced.
                obj = Utility.autoConnect(obj, orbStream.orb(), false);
            } catch (INV_OBJREF ex) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, ex.toString(), CLASS, "writeAbstractInterface1362");
            }
            return orbStream2.fast_write_abstract_interface(obj);
        }
    }

    /**
     * Returns obj when no encoder is bound, otherwise the status from fastWriteVal.
     */
    private Object writeValueType(Object obj) {
        try {
            if (orbStream2 == null) {
                orbStream.write_value((Serializable)obj);
                return obj;
            }
            return orbStream2.fastWriteVal((Serializable)obj);
        } catch(ClassCastException e) {

            // Throw a NotSerializableException only if the object
            // itself is not Serializable.
            if (obj instanceof Serializable) {
                // For a Serializable object the casts here cannot have failed, so the exception
                // came from the write and is passed on unchanged.
                throw e;
            }
            Trc.ffdc(e, CLASS, "writeValueType1381");
            // The return below is reached only if this call returns instead of throwing.
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }
        return obj;
    }

    /**
     * Values come boxed from the putFields map; a missing entry (null) writes zero or false. The
     * box must match the type code, e.g. 'I' needs an Integer, or the cast throws
     * ClassCastException.
     */
    private void writePrimPutField(Object objRef, ObjectStreamField field){

        switch(field.getTypeCode()) {
        case 'B':
            byte byteResult;
            if (objRef != null)
                byteResult = ((Byte) objRef).byteValue();
            else
                byteResult = 0;
            orbStream.write_octet(byteResult);
            break;
        case 'C':
            char charResult;
            if (objRef != null)
                charResult = (((Character)objRef).charValue());
            else
                charResult = 0;
            orbStream.write_wchar(charResult);
            break;
        case 'D':
            double doubleResult;
            if (objRef != null)
                doubleResult = ((Double) objRef).doubleValue();
            else
                doubleResult = 0;
            orbStream.write_double(doubleResult);
            break;
        case 'F':
            float floatResult;
            if (objRef != null)
                floatResult = ((Float) objRef).floatValue();
            else
                floatResult = 0;
            orbStream.write_float(floatResult);
            break;
        case 'I':
            int intResult;
            if (objRef != null)
                intResult = ((Integer) objRef).intValue();
            else
                intResult = 0;
            // int and long use varints on the schema path exactly as in writePrimField, so both
            // field writers encode a value the same way.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longInVarint(intResult);
            else
                orbStream.write_long(intResult);
            break;
        case 'J':
            long longResult;
            if (objRef != null)
                longResult = ((Long)objRef).longValue();
            else
                longResult = 0;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                orbStream2.write_longlongInVarint(longResult);
            else
                orbStream.write_longlong(longResult);
            break;
        case 'S':
            short shortResult;
            if (objRef != null)
                shortResult = ((Short) objRef).shortValue();
            else
                shortResult = 0;
            orbStream.write_short(shortResult);
            break;
        case 'Z':
            boolean booleanResult;
            if (objRef != null)
                booleanResult = ((Boolean) objRef).booleanValue();
            else
                booleanResult = false;
            orbStream.write_boolean(booleanResult);
            break;
        default:
            // Type codes are JVM descriptor letters; any other code, such as 'L', is not a
            // primitive.
            throw new IllegalArgumentException("field is not a primitive");
        }
    }

    /**
     * Reads each primitive with the reflective getter matching its type code and writes it with
     * the same encoding as writePrimPutField.
     */
    private void writePrimField(Object objRef, ObjectStreamField field)
    throws InvalidClassException {
        ReflectField reflectField = field.getReflectField();
        if (reflectField == null)
            throw new InvalidClassException

                (field.getClazz().getName(),
                 "Nonexistent field " + field.getName());

        try {
            switch(field.getTypeCode()) {
                case 'B':
                    byte byteResult = reflectField.getByte(objRef);
                    orbStream.write_octet(byteResult);
                    break;
                case 'C':
                    char charResult = reflectField.getChar(objRef);
                    orbStream.write_wchar(charResult);
                    break;
                case 'D':
                    double doubleResult = reflectField.getDouble(objRef);
                    orbStream.write_double(doubleResult);
                    break;
                case 'F':
                    float floatResult = reflectField.getFloat(objRef);
                    orbStream.write_float(floatResult);
                    break;
                case 'I':
                    int intResult = reflectField.getInt(objRef);
                    if(orbStream2 != null && orbStream2.isSchemaEnabledForStream()) 
                        orbStream2.write_longInVarint(intResult);
                    else
                        orbStream.write_long(intResult);
                    break;
                case 'J':
                    long longResult = reflectField.getLong(objRef);
                    if(orbStream2 != null && orbStream2.isSchemaEnabledForStream())
                        orbStream2.write_longlongInVarint(longResult);
                    else
                        orbStream.write_longlong(longResult);
                    break;
                case 'S':
                    short shortResult = reflectField.getShort(objRef);
                    orbStream.write_short(shortResult);
                    break;
                case 'Z':
                    boolean booleanResult = reflectField.getBoolean(objRef);
                    orbStream.write_boolean(booleanResult);
                    break;
                default:
                    throw new IllegalArgumentException("field is not a primitive");
            }
        } catch (IllegalAccessException iae) {
            Trc.ffdc(iae, CLASS, "writePrimField1510");
            throw new InvalidClassException
            (field.getClazz().getName(),
                    "IllegalAccessException " + field.getName());
        }
    }

    /**
     * Backs writeFields for a map keyed by field name: either copies fields on the collocated fast
     * path, or writes the true marker and every descriptor field from the map.
     */
    protected void putClassFields(HashMap fieldToValueMap) throws IOException {
  
        // Not reset anywhere in this class, so later writeObjectOverride and
        // defaultWriteObjectDelegate calls skip their collocated shortcuts.
        isWriteFieldsInvoked = true;

        // Copies fields only when collocated and setWriteObjectOnlyPresent(true) was called.
        if (isCollocated && isWriteFieldsInvoked && writeObjectOnlyPresent) 
            FastPathForCollocated.writeNonStaticNonTransientFields(currentObject, destObject, targetCL, orbStream2.orb(), deepCopyMap, currentObject.getClass(), currentClassDesc, destOSC);
        else {
      
            // save enclosure info
            int savedCurrentEnclose = currentEnclose;
            currentEnclose = ENCLOSE_NONE;

            if (writeObjectStart) {
                orbStream.write_boolean(true);
                writeObjectStart = false;
            }

            // reflect on the fields
            ObjectStreamField[] fields = currentClassDesc.getFieldsNoCopy();
            for (int i = 0; i < fields.length; i++) {
                ObjectStreamField f = fields[i];
                // Fields are taken in descriptor order and matched by name; a name missing from
                // the map writes a primitive default or a null reference.
                Object val = fieldToValueMap.get(f.getName());

                if (f.isPrimitive()) {
                    writePrimPutField(val, f);
                } else {
                    if (val != null)
                        writeIntoCrossReferenceMapIfCopied(val);
    
                    Object status = writeObjectField(val, f);
    
                    // Unlike outputClassFields, a deferred value is finished here by a fenced
                    // nested loop and the field loop then goes on, because RESUME_FIELDS resumes
                    // by reading fields reflectively, not from this map.
                    if (status == EncoderOutputStream.PENDING_WRITE) {
                        orbStream2.getCurrentObject();
    
                        if (!pendingWriteStack.isEmpty())
                            pendingWriteStack.addRecursionBreak();
    
                        boolean mustChunk = orbStream2.getPrevMustChunk();
                        simpleWriteObjectLoop(orbStream2.getCurrentObject());
                        orbStream2.postFastWriteVal(mustChunk);
                    }
                }
            }

            // restore enclosure info
            currentEnclose = savedCurrentEnclose;
        }
    }

    // This is called to clear any and all info from the current stream so it is
    // ready for reuse.
   protected void clearStream() {
        // Pooled PendingWrite entries are cleared but kept for the next use.
        pendingWriteStack.reset();
        orbStream = null;
        orbStream2 = null;
        pv = PartnerVersion.UNKNOWN;
        // Also drops the partner version ValueHandlerImpl holds for this thread.
        ValueHandlerImpl.THREAD_LOCAL_PV.remove();
        vStream = null;
        formatVersion = 1;
        currentObject = null;
        currentClassDesc = null;
        index = -1;
        writeObjectStart = false;
        currentEnclose = ENCLOSE_NONE;
        interop = Interop.NO_IBM_ORB;
        // Packed-object context is reset only when both the VM and the last partner supported
        // packed objects.
        if (PackedObjectSupportCheck.VM_SUPPORTS_PACKEDOBJECT && doesPartnerSupportPackedObjects)
            PackedObjectSupport.resetContext(this);
        resetHookFields();
     }

    /**
     * Writes the pending false marker, then opens an enclosure value: on the schema path on every
     * call, otherwise only when currentEnclose is START, with a repository id built for the
     * current class and partner version.
     */
    private void startEnclosure() {

        if(writeObjectStart) {
            orbStream.write_boolean(false); // false for no more chunks
            writeObjectStart = false;
        }

        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            vStream.start_value(null);
            currentEnclose = ENCLOSE_END;
        } else {
            // Later writes see END and add nothing, so all custom data of one format 2 writeObject
            // shares one enclosure; vStream is non-null because START is set only for format 2,
            // which setFormatVersion allows only with a value stream.
            if (currentEnclose == ENCLOSE_START) {
                // open the enclosure value for the custom data
                String id = RepositoryId.createForCustomJavaType(currentClassDesc.forClass(),
                                                                 pv.getPartnerMajor(),
                                                                 pv.getPartnerMinor());
                vStream.start_value(id);
                currentEnclose = ENCLOSE_END;
            }
        }
    }

    /**
     * Closes custom data after a packed-object write by the same rules as endCustomData.
     */
    public void completePackedObjectWrite() {
        endCustomData();
    }

    /**
     * Writes a false marker if no custom data was written, then ends the enclosure if it is open,
     * or writes a zero long when format 2 data never opened it.
     */
    private void endCustomData() {
        if (writeObjectStart) {
            orbStream.write_boolean(false);
            writeObjectStart = false;
        }

        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
            vStream.end_value();
        else {
            if (currentEnclose == ENCLOSE_END) {
                vStream.end_value();
            } else if (currentEnclose == ENCLOSE_START) {
                orbStream.write_long(0);
            }
        }
    }

    public void setIsCollocated(boolean b) {
        isCollocated = b;
    }

    public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass desc) {
        currentObject = obj;
        currentClassDesc = desc;
    }

    /**
     * Returns the live map, not a copy; getCrossReferenceMap does the same.
     */
    public HashMap getMapOfMarkers() {
        return markers;
    }

    public final CustomByteArrayOutputStream getCustomOutputStream() {
        return bos;
    }

    public final void setDeepCopyMap(IdentityHashMap map) {
        deepCopyMap = map;
    }

    /**
     * Read by both FastPathForCollocated calls as the copy target.
     */
    public final void setDestObjectClassDescAndClassLoader(Object ref, ObjectStreamClass osc, ClassLoader cl) {
        destObject = ref;
        destOSC = osc;
        targetCL = cl;
    }

    public final boolean isWriteFieldsInvoked() {
        return isWriteFieldsInvoked;
    }

    private boolean isPackedObjectsSupported(PartnerVersion pv) {
        return PartnerVersionUtil.isPackedObjectsSupported(pv.getPartnerMajor(), pv.getPartnerMinor(), pv.getPartnerExtended());
    }

    public final void setWriteObjectOnlyPresent(boolean boolVal) {
        writeObjectOnlyPresent = boolVal;
    }

    public final HashMap getCrossReferenceMap() {
        return crossReferenceMap;
    }

    /**
     * When collocated and obj is a deepCopyMap key or a markers value, stores the copy (or obj
     * itself if not deep-copied) under the next pointer and passes that pointer to the encoder.
     * Example: the first hit is stored under 1, the next under 2.
     */
    void writeIntoCrossReferenceMapIfCopied(Object obj) {
        boolean deepCopiedObjectFound = false, originalObjectFound = false;
        // deepCopyMap is searched by identity, markers by equals; a deepCopyMap hit skips the
        // markers scan by short-circuit.
        if (isCollocated && ((deepCopiedObjectFound = deepCopyMap.containsKey(obj)) || (originalObjectFound = markers.containsValue(obj)))) {
            if (Trc.enabled())
                Trc.begin(Trc.FINEST, CLASS, "writeIntoCrossReferenceMapIfCopied");
            if (crossReferenceMap == null)
                crossReferenceMap = new HashMap();
            Object objectToBePutInHashMap = null;
            if (deepCopiedObjectFound)
                objectToBePutInHashMap = deepCopyMap.get(obj);
            else
                objectToBePutInHashMap = obj;
            crossReferenceMap.put(++crossReferencePointer, objectToBePutInHashMap);
            orbStream2.setIsCollocated(isCollocated);
            orbStream2.setCrossReferencePointer(crossReferencePointer);
        }
    }

    /**
     * Delegates to the encoder, so an EncoderOutputStream must be bound.
     */
    public HashMap getSerializedFieldsInfo() {
        return orbStream2.getSerializedFieldsInfo();
    }

    public final boolean getFieldsDeepCopied() {
        return fieldsDeepCopied;
    }

    // If this method is called with true, then dont go ahead with FastPathForCollocated.
    public final void setUsingORB(boolean b) {	
        usingORB = b;
    }

    /**
     * Let other classes in the package push entries onto this stream's stack, so their suspensions
     * interleave with the writers here in the same LIFO order.
     */
    final void addRecursionBreak() {
        pendingWriteStack.addRecursionBreak();
    }

    final void addPendingResumeFields(Object obj, ObjectStreamClass classDesc, int index, boolean mustChunk) {
        pendingWriteStack.addResumeFields(obj, classDesc, index, mustChunk);
    }

    final void addPendingSubClass(Object obj, ObjectStreamClass classDesc) {
        pendingWriteStack.addSubclass(obj, classDesc);
    }

    /**
     * Array-backed stack of reusable PendingWrite objects; size is the current depth and maxDepth
     * the highest depth since the last reset.
     */
    private static class PendingWriteStack {

        private final static int INIT_SIZE = 8;
        private PendingWrite[] pendingWrites = new PendingWrite[INIT_SIZE];
        private int size = 0;
        private int maxDepth = 0;

        /**
         * Clears references in every slot used since the last reset, then shrinks a grown array
         * back to 8 slots, keeping the first 8 objects for reuse.
         */
        protected void reset() {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "max recursion was " + maxDepth, CLASS, "reset1762");

            for (int i = 0; i < maxDepth; i++)
                if (pendingWrites[i] != null)
                    pendingWrites[i].reset();

            if (maxDepth > INIT_SIZE) {
                PendingWrite[] prev = pendingWrites;
                pendingWrites = new PendingWrite[INIT_SIZE];
                System.arraycopy(prev, 0, pendingWrites, 0, INIT_SIZE);
            }

            size = 0;
            maxDepth = 0;
        }

        protected boolean isEmpty() {
            return (size == 0);
        }

        /**
         * A break carries no object, so the slot's stale references are cleared.
         */
        protected void addRecursionBreak() {
            PendingWrite pw = createPendingWrite();
            pw.reset();
            pw.type = PendingWrite.RECURSION_BREAK;
        }

        /**
         * Reused slots keep stale index and mustChunk values, which SUBCLASS and BEGIN_FIELDS
         * entries never read.
         */
        protected void addSubclass(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.SUBCLASS;
            pw.obj = obj;
            pw.classDesc = classDesc;
        }

        protected void addBeginFields(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.BEGIN_FIELDS;
            pw.obj = obj;
            pw.classDesc = classDesc;
        }

        protected void addResumeFields(Object obj, ObjectStreamClass classDesc, int index, boolean mustChunk) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_FIELDS;
            pw.obj = obj;
            pw.classDesc = classDesc;
            pw.index = index;
            pw.mustChunk = mustChunk;
        }

        protected void addResumeArray(Object obj, ObjectStreamClass classDesc, int index, boolean mustChunk) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_ARRAY;
            pw.obj = obj;
            pw.classDesc = classDesc;
            pw.index = index;
            pw.mustChunk = mustChunk;
        }

        /**
         * Grows when full, reuses or creates the PendingWrite in the next slot and raises maxDepth
         * if needed.
         */
        private PendingWrite createPendingWrite() {
            if (size == pendingWrites.length) {
                int oldLength = pendingWrites.length;
                // Growth doubles but adds at most 50 slots: 8 to 16, 16 to 32, 32 to 64, 64 to
                // 114.
                int newLength = Math.min(oldLength * 2, oldLength + 50);
                PendingWrite[] prev = pendingWrites;
                pendingWrites = new PendingWrite[newLength];
                System.arraycopy(prev, 0, pendingWrites, 0, oldLength);
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "grew from " + oldLength + " to " + newLength, CLASS, "createPendingWrite1856");
            }
            PendingWrite pw = pendingWrites[size];
            if (pw == null) {
                pw = new PendingWrite();
                pendingWrites[size] = pw;
            }
            size++;
            if (size > maxDepth)
                maxDepth = size;
            return pw;
        }

        /**
         * The popped object stays in its slot and the next push reuses it, so its fields must be
         * read before anything else is pushed.
         */
        protected PendingWrite getNextPendingWrite() {
            if (size == 0)
                return null;
            else
                return pendingWrites[--size];
        }
    }

    /**
     * One suspended step; type selects how continueSimpleWriteObject resumes it.
     */
    private static class PendingWrite {

        protected final static byte RECURSION_BREAK = 0;
        protected final static byte SUBCLASS = 1;
        protected final static byte BEGIN_FIELDS = 2;
        protected final static byte RESUME_FIELDS = 3;
        protected final static byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        /**
         * Position of the deferred field or array element; the resume starts one past it.
         */
        protected int index;
        /**
         * Encoder chunking state saved at deferral and restored through postFastWriteVal on
         * resume.
         */
        protected boolean mustChunk;

        protected boolean isRecursionBreak() {
            return (type == RECURSION_BREAK);
        }

        protected boolean isSubclass() {
            return (type == SUBCLASS);
        }

        protected boolean isBeginFields() {
            return (type == BEGIN_FIELDS);
        }

        protected boolean isResumeFields() {
            return (type == RESUME_FIELDS);
        }

        protected boolean isResumeArray() {
            return (type == RESUME_ARRAY);
        }

        /**
         * Drops object references so pooled entries do not keep written objects reachable; type,
         * index and mustChunk are left as they are.
         */
        protected void reset() {
            this.obj = null;
            this.classDesc = null;
        }
    }
}
