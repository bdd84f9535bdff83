/*
 * Serializes Java objects onto a CORBA ORB output stream in IIOP value format, taking the place of
 * ObjectOutputStream for RMI-IIOP. Writes enter through writeObjectDelegate or simpleWriteObject
 * and run in simpleWriteObjectLoop, which dispatches arrays, Externalizable and Serializable
 * objects down to per-field writes. When the CDROutputStream fast path reports PENDING_WRITE for a
 * nested value, the unfinished array or field position is pushed onto PendingWriteStack and the
 * nested object is returned to the loop, so deep object graphs are written iteratively instead of
 * by Java recursion. Shared state carries the object whose custom writeObject is running (for
 * defaultWriteObject and putFields), the offset of the defaultWriteObject flag that is patched
 * later, and the format version 2 enclosure state. setOrbStream must be called before writing,
 * setFormatVersion after it, and clearStream resets the instance for reuse.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOOutputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

import sun.util.calendar.ZoneInfo;

public class IIOPOutputStream
    extends OutputStreamHook
    implements IOOutputStream
{
    private final static String thisClassName = "com.ibm.rmi.io.IIOPOutputStream" ;

    /**
     * Static switch read by every later setOrbStream call on any instance: when true, the
     * CDROutputStream fast path and partner version are dropped, so all writes use the portable
     * org.omg and javax.rmi.CORBA.Util calls.
     */
    public static boolean usePortableInterface = false;

    // Enclosure states used for stream format version 2
    private final static int ENCLOSE_NONE  = 0;
    /**
     * START means custom data needs an enclosure that is not yet open; startEnclosure opens it on
     * the first write and moves to END, and endEnclosure closes it.
     */
    private final static int ENCLOSE_START = 1;
    private final static int ENCLOSE_END   = 2;

    /**
     * Partner version of the ORB stream, used to build the repository id of a format 2 enclosure;
     * UNKNOWN when the stream does not implement PartnerVersion or the portable mode is on.
     */
    private PartnerVersion pv = PartnerVersion.UNKNOWN;

    /**
     * Single argument array reused for every reflective writeObject call, passing this stream as
     * the ObjectOutputStream argument.
     */
    private final Object[] writeObjectArglist = { this };

    /**
     * Holds suspended array and field writes across nested values; recursion-break markers
     * separate the work of nested simpleWriteObjectLoop calls.
     */
    private final PendingWriteStack pendingWriteStack = new PendingWriteStack();

    /**
     * Portable target of every primitive, string and array write.
     */
    private OutputStream orbStream;

    /**
     * The same object as orbStream when it is a CDROutputStream and the portable mode is off; null
     * selects the portable path in every method that checks it.
     */
    private CDROutputStream orbStream2;

    /**
     * Used only to start and end format 2 enclosures, so format version 2 requires it.
     */
    private ValueOutputStream vStream;

    /**
     * Written as a leading byte before Externalizable data and before custom writeObject data;
     * setFormatVersion rejects values above 2.
     */
    private byte formatVersion = 1;

    private Object currentObject = null;
    private ObjectStreamClass currentClassDesc = null;

    // currentObject and currentClassDesc are an object and class desc when
    // the object is being described by a Serializable class that has a
    // user defined writeObject.

    // index == -1 means no defaultWriteObject or writeFields have been called.
    // next time defaultWriteObject is called it will have to write the flag.
    // else index is an offset to where the false value was written and should
    // be over-written with a true next time defaultWriteObject is called.
    private int index = -1;

    // saved defaultWriteObjectFlag position to allow enableDefaultObject to
    // change the false to a true.  This will be null unless there was a user
    // defined writeObject on the inheritance hierarchy.
    private ByteBuffer.Position defaultWriteObjectFlagPosition = null;

    /**
     * Only invokeObjectWriter sets START; methods that write whole nested objects save it, clear
     * it to NONE and restore it, so only the custom data of the current class is enclosed.
     */
    private int currentEnclose = ENCLOSE_NONE;

    public IIOPOutputStream()
        throws IOException
    {
	super();
    }

    /**
     * Must run before any write, because every write path reads orbStream and the choice between
     * fast and portable paths rests on orbStream2.
     */
    public final void setOrbStream(OutputStream v)
    {
	orbStream = v;

	// Partner version comes from the stream itself when it implements PartnerVersion.
	pv = (v instanceof PartnerVersion) ?
	    (PartnerVersion) v : PartnerVersion.UNKNOWN;

        if (v instanceof CDROutputStream) {
            orbStream2 = (CDROutputStream) v;

            // Yes, I really want a class cast exception!
            vStream = (ValueOutputStream) v;
        } else if (v instanceof ValueOutputStream) {
            vStream = (ValueOutputStream) v;
        }

	// allow us to test the portable interface with any ORB:
	if (usePortableInterface) {
            // Clearing orbStream2 forces the portable path even over a CDROutputStream, while
            // vStream stays set so format 2 enclosures still work.
            orbStream2 = null;
	    pv = PartnerVersion.UNKNOWN;
        }
    }

    /**
     * Call after setOrbStream, since the version 2 check reads vStream; for example, passing 2
     * with a stream that is not a ValueOutputStream ends in BAD_PARAM.
     */
    public final void setFormatVersion(byte v)
    {
	formatVersion = v;

        if (v > 2) {
            throw new org.omg.CORBA.BAD_PARAM("Requested stream format not supported", 1330446375, CompletionStatus.COMPLETED_MAYBE);
        }

        if (v > 1 && vStream == null) {
            throw new org.omg.CORBA.BAD_PARAM("ORB stream does not support format version", 1330446376, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Writes a top-level object as an abstract interface. startEnclosure runs first so that, under
     * format 2 inside a custom writeObject, the enclosure opens before the object's bytes; the
     * enclosure state is then cleared so nested writes do not open another, and restored on both
     * return paths.
     */
    public final void writeObjectDelegate(Object obj)
	throws IOException
    {
	startEnclosure();

	// We internally recurse thru writeClassFields or
	// simpleWriteObject;  the outer call will endEnclosure for us.
	int save_enclose = currentEnclose;
	currentEnclose = ENCLOSE_NONE;

	// On the portable path Util writes the whole object graph itself, so no pending-write handling
	// is needed.
	if (orbStream2 == null) {
	    Util.writeAbstractObject(orbStream, obj);
	    currentEnclose = save_enclose;
	    return;
	}

	// Connect the object to the ORB before writing it as an abstract interface.
	obj = Utility.autoConnect(obj, orbStream.orb(), false);

	// PENDING_WRITE means the stream has begun a value whose state this class must write; the
	// object is then available from getCurrentObject.
	int rval = orbStream2.fast_write_abstract_interface(obj);
	if (rval == CDROutputStream.PENDING_WRITE) {
            // When outer writes are already suspended, the marker stops this inner loop at the
            // boundary so it does not pop entries that belong to the outer loop.
            if (!pendingWriteStack.isEmpty()) {
                pendingWriteStack.addRecursionBreak();
            }
            // The chunking flag is read before the loop because nested writes change it;
            // post_fast_write_value then closes this value with the saved flag.
            boolean mustChunk = orbStream2.getPrevMustChunk();
            simpleWriteObjectLoop(orbStream2.getCurrentObject());
            orbStream2.post_fast_write_value(mustChunk);
	}

	currentEnclose = save_enclose;
    }

    /**
     * The ObjectOutputStream override hook; routing it to writeObjectDelegate makes writeObject
     * calls from custom serialization code use the abstract interface encoding.
     */
    public final void  writeObjectOverride(Object obj)
	throws IOException
    {
	writeObjectDelegate(obj);
    }

    /**
     * Writes an array.  For an object array the return value is the
     * object whose write is pending, or null; a primitive array
     * always returns null.
     */
    private Object writeArray(Object obj, Class arrayType)
	throws IOException
    {
	// Primitive arrays never leave a pending write; an object array writes its length as a ulong,
	// then its elements from index 0, so a 3-element array writes 3 followed by three element
	// values.
	if (arrayType.isPrimitive()) {

	    writePrimArray(obj, arrayType);

        } else {
            Object[] array = (Object[]) obj;
            int length = array.length;

            orbStream.write_ulong(length);

            // The descriptor of the component type, not of each element, decides how all elements
            // are encoded.
            ObjectStreamClass osc = ObjectStreamClass.lookup(arrayType);

	    return writeArray(array, osc, 0);
	}
	return null;
    }

    /**
     * Dispatches on the component descriptor in the order value type, remote interface, any,
     * abstract interface; index lets a resumed write continue after the element that was pending.
     */
    private Object writeArray(Object[] array, ObjectStreamClass osc, int index)
    {
	if (osc.isValueType(orbStream2))
	    return writeValueArray(array, osc, index);
	else if (osc.isRemoteInterface())
	    return writeRemoteInterfaceArray(array, index);
	else if (osc.isAny())
	    return writeObjectArray(array, osc, index);
	else if (osc.isAbstractInterface(orbStream2))
	    return writeAbstractInterfaceArray(array, osc, index);
	else {
	    throw new org.omg.CORBA.MARSHAL("Unknown array type " + osc.forClass().getName(), 1229125817,
			    CompletionStatus.COMPLETED_NO);
	}
    }

    /**
     * On PENDING_WRITE a RESUME_ARRAY node records element i; continueSimpleWriteObject later
     * finishes that element's value and resumes at i + 1, so for a 3-element array with element 1
     * pending, the resume writes element 2.
     */
    private Object writeValueArray(Object[] array, ObjectStreamClass osc, int index)
    {
	for (int i = index; i < array.length; i++) {
	    if (writeValueType(array[i]) == CDROutputStream.PENDING_WRITE) {
		boolean mustChunk = orbStream2.getPrevMustChunk();
		pendingWriteStack.addResumeArray(array, osc, i, mustChunk);
		return orbStream2.getCurrentObject();
	    }
	}
	return null;
    }

    private Object writeAbstractInterfaceArray(Object[] array,
			       ObjectStreamClass osc, int index)
    {
	for (int i = index; i < array.length; i++) {
	    if (writeAbstractInterface(array[i]) == CDROutputStream.PENDING_WRITE) {
		boolean mustChunk = orbStream2.getPrevMustChunk();
		pendingWriteStack.addResumeArray(array, osc, i, mustChunk);
		return orbStream2.getCurrentObject();
	    }
	}
	return null;
    }

    /**
     * Remote references never pend, so the whole remainder is written in one pass.
     */
    private Object writeRemoteInterfaceArray(Object[] array, int index)
    {
	for (int i = index; i < array.length; i++) {
	    Object obj = array[i];
	    Util.writeRemoteObject(orbStream, obj);
	}
	return null;
    }

    /**
     * Without the fast stream each element goes through Util.writeAny and is written completely;
     * with it, an element may pend and is resumed like a value array.
     */
    private Object writeObjectArray(Object[] array,
		        ObjectStreamClass osc, int index)
    {
	for (int i = index; i < array.length; i++) {
	    Object obj = array[i];
	    if (orbStream2 == null) {
		Util.writeAny(orbStream, obj);
	    }
	    else if (orbStream2.fast_writeAnyOpt(obj) ==
			CDROutputStream.PENDING_WRITE) {
		boolean mustChunk = orbStream2.getPrevMustChunk();
		pendingWriteStack.addResumeArray(array, osc, i, mustChunk);
		return orbStream2.getCurrentObject();
	    }
	}
	return null;
    }

    /**
     * Every branch writes the length as a ulong and then the elements with the matching CDR array
     * call; Java int maps to CDR long and Java long to CDR longlong.
     */
    private void writePrimArray(Object obj, Class arrayType)
    {
	if (arrayType == int.class) {
	    int[] array = ((int[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_long_array(array, 0, length);
	} else if (arrayType == byte.class) {
	    byte[] array = ((byte[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_octet_array(array, 0, length);
	} else if (arrayType == boolean.class) {
	    boolean[] array = ((boolean[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_boolean_array(array, 0, length);
	} else if (arrayType == long.class) {
	    long[] array = ((long[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_longlong_array(array, 0, length);
	} else if (arrayType == float.class) {
	    float[] array = ((float[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_float_array(array, 0, length);
	} else if (arrayType == double.class) {
	    double[] array = ((double[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_double_array(array, 0, length);
	} else if (arrayType == short.class) {
	    short[] array = ((short[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
	    orbStream.write_short_array(array, 0, length);
	} else if (arrayType == char.class) {
            // Narrow chars are sent only when the partner version says useOldChar; a stream
            // without partner version always gets wide chars.
            boolean needOldJava = false;
            if( this.orbStream instanceof PartnerVersion)
                needOldJava = PartnerVersionUtil.useOldChar( 
                                 ((PartnerVersion)this.orbStream).getPartnerMajor(), 
                                 ((PartnerVersion)this.orbStream).getPartnerMinor());
	    char[] array = ((char[]) obj);
	    int length = array.length;
	    orbStream.write_ulong(length);
            if( needOldJava)
                orbStream.write_char_array( array, 0, length);
            else
	        orbStream.write_wchar_array(array, 0, length);
	} else {
	    throw new org.omg.CORBA.MARSHAL("Invalid primitive type : " + obj.getClass().getName(), 1229125812,
			    CompletionStatus.COMPLETED_NO);
	}
    }

    /**
     * Tells the object to write itself.
     */
    private void writeExternalizable(Object obj)
	throws IOException
    {
        // Enclosure is turned off so the version byte and everything writeExternal writes go
        // straight to the stream without opening a format 2 enclosure; the saved state is restored
        // afterwards.
        if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "writeExternalizable:393", obj.getClass());
	}

	// No enclosure is used while the object writes itself.
	int save_enclose = currentEnclose;
	currentEnclose = ENCLOSE_NONE;

	// The format version byte precedes the externalized data so the reader knows its layout.
	writeByte(formatVersion);

	((Externalizable)obj).writeExternal(this);

	currentEnclose = save_enclose;

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L, this, "writeExternalizable:408", obj.getClass());
	}
    }

    /**
     * Writes the object and returns the object whose write is
     * pending, or null when nothing is pending.
     */
    private Object simpleWriteObjectInternal(Object object)
	    throws IOException
    {
	// Arrays are handled before the descriptor lookup, since their components decide the encoding.
	Class objectClass = object.getClass();
	if (objectClass.isArray()) {
	    return writeArray(object, objectClass.getComponentType());
	}
	ObjectStreamClass osc = ObjectStreamClass.lookup(objectClass);
	if (osc == null)
	    throw new java.io.NotSerializableException(objectClass.getName());
	// Externalizable is tested first because every Externalizable class is also Serializable and
	// must use writeExternal instead of field serialization.
	if (osc.isExternalizable()) {
	    writeExternalizable(object);
	    return null;
	} else if (osc.isSerializable()) {
	    // May return a nested object whose write is pending; the caller's loop writes it next.
	    return writeSerializable(object, osc);
	}
	throw new java.io.NotSerializableException(objectClass.getName());
    }

    /**
     * Each pass writes one object; a null result pops the next suspended write and resumes it. It
     * returns when the stack is empty or a recursion break is popped. For example, if object A's
     * field at index 2 holds value B that pends, a RESUME_FIELDS node for A and index 2 is pushed
     * and B is returned; B is written, then A's node is popped, B's value is closed and A's fields
     * continue at index 3.
     */
    private void simpleWriteObjectLoop(Object object) throws IOException
    {
        while (true) {
            while (object == null) {
                PendingWrite node = pendingWriteStack.getNextPendingWrite();
                if (node == null || node.isRecursionBreak()) {
                    return;
                }
                // Resuming may itself yield another pending object, which the outer while writes
                // on the next pass.
                object = continueSimpleWriteObject(node);
            }
            object = simpleWriteObjectInternal(object);
        }                        
    }

    /**
     * SUBCLASS and BEGIN_FIELDS nodes start fresh work for an object, while resume nodes first
     * close the value that was pending, using the chunking flag saved when they were suspended,
     * then continue at index + 1.
     */
    private Object continueSimpleWriteObject(PendingWrite node)
        throws IOException
    {
        Object obj = node.obj;
        ObjectStreamClass osc = node.classDesc;

        if (node.isSubclass()) {
            return outputObject(obj, osc);
        } else if (node.isBeginFields()) {
            return outputClassFields(obj, osc, 0);
        } else {
            orbStream2.post_fast_write_value(node.mustChunk);
            if (node.isResumeFields()) {
                return outputClassFields(obj, osc, node.index + 1);
            } else if (node.isResumeArray()) {
                return writeArray((Object[]) obj, osc, node.index + 1);
            } else {
                throw new org.omg.CORBA.MARSHAL("Unknown PendingWrite type", 1229125827, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Writes the state of a value. Strings and Class objects are written directly without the
     * pending-write machinery; other objects run through the loop, behind a recursion break when
     * outer writes are suspended. IOException becomes MARSHAL because this method declares no
     * checked exceptions.
     */
    public final void simpleWriteObject(Object object)
    {
	try {
	    if (object instanceof String) {
		orbStream.write_wstring((String) object);
	    } else if (object instanceof Class) {
		Utility.writeClassValue(orbStream, (Class) object);
	    } else {
                if (!pendingWriteStack.isEmpty()) {
                    pendingWriteStack.addRecursionBreak();
                }
                simpleWriteObjectLoop(object);
            }
	} catch (IOException iox) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleWriteObject:522", iox);
	    throw new org.omg.CORBA.MARSHAL(iox.getMessage(), 1229125806,
					    CompletionStatus.COMPLETED_NO);
	}
    }

    /**
     * Valid only while outputObject is running a custom writeObject, which sets currentObject and
     * currentClassDesc; otherwise NotActiveException. The fast path patches the flag, pushes a
     * BEGIN_FIELDS node and starts the loop with null so that node is popped at once and fields
     * are written from index 0, with nested pending values handled by the loop.
     */
    public final void defaultWriteObjectDelegate()
	throws IOException
    {
	if (currentObject == null || currentClassDesc == null) {
	    throw new NotActiveException("defaultWriteObjectDelegate");
	}
	int save_enclose = currentEnclose;
	currentEnclose = ENCLOSE_NONE;
	if (orbStream2 == null) {
	    outputClassFields(currentObject, currentClassDesc, 0);
        } else {
            enableDefaultWriteObjectFlag();

            if (!pendingWriteStack.isEmpty()) {
                pendingWriteStack.addRecursionBreak();
            }
            pendingWriteStack.addBeginFields(currentObject, currentClassDesc);
            simpleWriteObjectLoop(null);
        }
	currentEnclose = save_enclose;
	return;
    }

    /**
     * Patches the false boolean written by invokeObjectWriter to true, but only if nothing has
     * been written after it, so default fields must come first in custom data to be flagged. In
     * either case index becomes -1, so a later call leaves the flag alone.
     */
    private void enableDefaultWriteObjectFlag()
    {
        // If the class does not have a user defined writeObject the
        // index will be equal to -1.  Else index is the offset just
        // after the defaultWriteObject flag.
        if (index != -1) {
            if (orbStream2.get_offset() == index) {
                // enable defaultWriteObject.  If called again the flag
                // is left alone since index == -1.
                orbStream2.write_boolean(true, defaultWriteObjectFlagPosition);
	    }
	    index = -1;
	}
    }

    /**
     * Always reports false whatever is requested, since this stream performs no object
     * replacement.
     */
    public final boolean enableReplaceObjectDelegate(boolean v)
    {
	return false;
    }

    /**
     * Not supported.
     */
    protected final void annotateClass(Class cl)
	throws IOException
    {
	throw new IOException("Method annotateClass not supported");
    }

    /**
     * No-op.
     */
    public final void close()
	throws IOException
    {
    }

    /**
     * No-op.
     */
    protected final void drain()
	throws IOException
    {
    }

    /**
     * Calls orbStream.flush()
     */
    public final void flush()
	throws IOException
    {
	// Errors from the ORB stream are turned into IOException, the checked exception
	// ObjectOutputStream callers expect; each write method below follows the same pattern.
	try {
	    orbStream.flush();
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "flush:614", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     * Not supported.
     */
    protected final Object replaceObject(Object obj)
	throws IOException
    {
	throw new IOException("Method replaceObject not supported");
    }

    /**
     * Not supported.
     */
    public final void reset()
	throws IOException
    {
	throw new IOException("Method reset not supported");
    }

    // Start of non-Serialization-oriented methods from
    // java.io.ObjectOutputStream

    /**
     *   Note that no end_value() is needed.
     */
    public final void write(byte[] b)
	throws IOException
    {
	try {
            // Every primitive write calls startEnclosure first, so under format 2 the enclosure
            // opens on the first byte of custom data and not before.
            startEnclosure();
	    orbStream.write_octet_array(b, 0, b.length);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (byte[]):637", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     *   Note that no end_value() is needed.
     */
    public final void write(byte[] b, int off, int len)
	throws IOException
    {
	try {
	    startEnclosure();
	    orbStream.write_octet_array(b, off, len);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (byte[], int, int):652", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void write(int v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // Only the low 8 bits are kept, so 0x1FF is written as 0xFF.
	    orbStream.write_octet((byte) (v & 0xFF));
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (int):667", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     * Public form; the flag position is needed only by invokeObjectWriter.
     */
    public final void writeBoolean(boolean v)
	throws IOException
    {
        writeBoolean(v, false);
    }

    /**
     *   Note that no end_value() is needed.
     */
    private ByteBuffer.Position writeBoolean(boolean v, boolean getPosition)
	throws IOException
    {
        ByteBuffer.Position position = null;

	try {
	    startEnclosure();

            if (getPosition && orbStream2 != null) {
                position = orbStream2.write_boolean(v, true);
            } else {
                orbStream.write_boolean(v);
            }
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeBoolean:693", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
        return position;
    }

    public final void writeByte(int v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // The int is narrowed to a byte, so 300 is written as 44.
	    orbStream.write_octet((byte) v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeByte:710", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     *   Note that no end_value() is needed.
     */
    public final void writeBytes(String v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // getBytes encodes with the platform default charset, and the bytes are written without a
	    // length prefix.
	    byte[] b = v.getBytes();
	    orbStream.write_octet_array(b, 0, b.length);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeBytes:726", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     *   Writes this as a 16-bit unicode character.
     *   Note no end_value() is needed.
     */
    public final void writeChar(int v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // The int is narrowed to its low 16 bits and sent as a CDR wide char.
	    orbStream.write_wchar((char) v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeChar:741", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeChars(String v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // Written as a wchar array with no length prefix, so the reader must know the count.
	    char[] c = v.toCharArray();
	    orbStream.write_wchar_array(c, 0, c.length);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeChars:757", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeDouble(double v)
	throws IOException
    {
	try {
	    startEnclosure();
	    orbStream.write_double(v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeDouble:772", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeFloat(float v)
	throws IOException
    {
	try {
	    startEnclosure();
	    orbStream.write_float(v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeFloat:787", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeInt(int v)
	throws IOException
    {
	try {
	    startEnclosure();
	    // A Java int is a CDR long (32 bits); writeLong below uses CDR longlong for 64 bits.
	    orbStream.write_long(v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeInt:802", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeLong(long v)
	throws IOException
    {
	try {
	    startEnclosure();
	    orbStream.write_longlong(v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeLong:817", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    public final void writeShort(int v)
	throws IOException
    {
	try {
	    startEnclosure();
	    orbStream.write_short((short) v);
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeShort:832", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     * Writes nothing, so no stream header precedes the data.
     */
    protected final void writeStreamHeader()
	throws IOException
    {
    }

    public final void writeUTF(String v)
	throws IOException
    {
	try {
	    startEnclosure();

		// A narrow string is sent only when the partner version calls for Java chars as IDL chars;
		// without partner version a wide string is always sent.
		if( this.orbStream instanceof PartnerVersion) {
	   	    if( PartnerVersionUtil.sendJavaCharAsIDLChar(
			     ((PartnerVersion)this.orbStream).getPartnerMajor(), 
			     ((PartnerVersion)this.orbStream).getPartnerMinor())) {
			orbStream.write_string( v);
		    } else {
			orbStream.write_wstring( v);
		    }
		} else {
	            orbStream.write_wstring(v);
		}
	} catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeUTF:862", e.toString(), e) ;
	    throw new IOException(e.getMessage());
	}
    }

    /**
     * Writes the format version and the defaultWriteObject flag, then
     * invokes the class's writeObject method.
     */
    private void invokeObjectWriter(ObjectStreamClass osc, Object obj)
	throws IOException
    {
        // Calendar gets special treatment only when the stream can report its partner version.
        if (osc.getName().equals("java.util.Calendar") && 
            orbStream instanceof PartnerVersion) {

            short partnerMajor = ((PartnerVersion)orbStream).getPartnerMajor();
            short partnerMinor = ((PartnerVersion)orbStream).getPartnerMinor();
            if (PartnerVersionUtil.needAnOldCalendar(partnerMajor, partnerMinor)) {
                // For a partner that needs an old Calendar, a ZoneInfo time zone
                // is replaced by a SimpleTimeZone and only the default fields
                // are written.
                 Calendar cal = (Calendar) obj;
                 TimeZone tz = cal.getTimeZone();
                 if (tz instanceof  ZoneInfo) {
                     // getLastRuleInstance may return null; then a SimpleTimeZone with only the
                     // raw offset and id is used.
                     TimeZone tzcopy = ((ZoneInfo) tz).getLastRuleInstance();
                     if (tzcopy == null) {
                        tzcopy = new SimpleTimeZone(tz.getRawOffset(), tz.getID());
                    }
                    // The time zone of the calendar being serialized is replaced, and it keeps the
                    // new zone after the write.
                    cal.setTimeZone(tzcopy);
                }
                if( ORBRas.isTrcLogging) {
                   ORBRas.orbTrcLogger.trace(4112L, this, "invokeObjectWriter:912", "WARNING: IBM partner version major=" + 
                              partnerMajor +  " and minor="  + partnerMinor + ": Only default fields of java.util.Calendar were written"); 
                }
                 // In this path neither the format byte nor the flag is written; the default
                 // fields are written through currentObject, which outputObject set before calling
                 // here.
                 defaultWriteObjectDelegate();
                 return;
             }
        }
	try {
	    // Custom data layout is the format byte, a boolean defaultWriteObject flag written as
	    // false, then whatever writeObject writes.
	    writeByte(formatVersion);

	    defaultWriteObjectFlagPosition = writeBoolean(false, true);
	    if (orbStream2 != null) {
		// Offset just after the flag; enableDefaultWriteObjectFlag compares the stream offset with
		// it to check that nothing was written since.
		index = orbStream2.get_offset();
	    }

	    // Format version 2 wraps the custom data in an enclosure.
	    if (formatVersion >= 2) {
		// The enclosure opens lazily on the first write; if writeObject writes nothing,
		// endEnclosure writes a zero long instead.
		currentEnclose = ENCLOSE_START;
	    }

	    // Runs the class's own writeObject with this stream as its argument; it may call
	    // defaultWriteObject, putFields or any write method here.
	    osc.writeObjectMethod.invoke(obj, writeObjectArglist);

	    // close the enclosure.
	    if (currentEnclose != ENCLOSE_NONE) {
		endEnclosure();
	    }
	} catch (InvocationTargetException iite) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectWriter:949", iite);
	    // The cause is rethrown unchanged when it is an IOException, RuntimeException or Error;
	    // any other checked Throwable becomes an Error.
	    Throwable ex = iite.getTargetException();
	    if (ex instanceof java.io.IOException) {
		throw (java.io.IOException) ex;
	    } else if (ex instanceof RuntimeException) {
		throw (RuntimeException) ex;
	    } else if (ex instanceof Error) {
		throw (Error) ex;
	    } else {
		throw new Error("invokeObjectWriter internal error");
	    }
	} catch (IllegalAccessException iae) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectWriter:962", iae);
	}
    }

    /**
     * For a class with its own writeObject, the current object and descriptor are saved and
     * restored around the call so custom writers of nested objects do not disturb the outer
     * context; this path returns null because nested pending values are finished in inner loops.
     * Without writeObject the fields are written directly and may return a pending object.
     */
    private Object outputObject(Object obj, ObjectStreamClass osc)
	throws IOException
    {
	if (osc.hasWriteObject()) {
	    Object savedObject = currentObject;
	    ObjectStreamClass savedClassDesc = currentClassDesc;
	    // save the current object & class desc in order to implement
	    // defaultWriteObject and putFields
	    currentObject = obj;
	    currentClassDesc = osc;

	    // Cleared before invoking so only invokeObjectWriter decides whether this class's data is
	    // enclosed.
	    currentEnclose = ENCLOSE_NONE;

	    invokeObjectWriter(osc, obj);

	    currentObject = savedObject;
	    currentClassDesc = savedClassDesc;

	    return null;
	}
	else
	    return outputClassFields(obj, osc, 0);
    }

    /**
     * Writes fields in descriptor order from index; primitive fields never pend, while an object
     * field that pends pushes RESUME_FIELDS with its index and returns the nested object to the
     * loop.
     */
    private Object outputClassFields(Object obj, ObjectStreamClass osc, int index)
        throws InvalidClassException
    {
	ObjectStreamField[] fields = osc.getFieldsNoCopy();

        for (int i = index; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            if (field.isPrimitive()) {
                writePrimField(obj, field);
            } else {
                Object value = getObjectField(obj, field);
                if (writeObjectField(value, field) == CDROutputStream.PENDING_WRITE) {
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeFields(obj, osc, i, mustChunk);
                    return orbStream2.getCurrentObject();
                }
            }
        }
        return null;
    }

    /**
     * Pushes a SUBCLASS node for each class below the top-most serializable superclass and writes
     * that superclass first; popping is last in, first out, so for C extends B extends A, A is
     * written, then B, then C.
     */
    private Object writeSerializable(Object obj, ObjectStreamClass osc)
	throws IOException
    {
        // push each subclass onto the stack, then start with the top-most
        // serializable superclass.
        ObjectStreamClass topMostCurrent = osc;
        for (ObjectStreamClass superOsc = topMostCurrent.getSuperclass();
             superOsc != null && superOsc.isSerializable(); 
             superOsc = superOsc.getSuperclass()) {
            pendingWriteStack.addSubclass(obj, topMostCurrent);
            topMostCurrent = superOsc;
        }

	return outputObject(obj, topMostCurrent);
    }

    /**
     * Return the value of the named field.  Throw exception if the
     * field is invalid.
     */
    private Object getObjectField(Object obj, ObjectStreamField field)
        throws InvalidClassException
    {
	// A null reflect field means the descriptor names a field the class does not have.
	ReflectField reflectField = field.getReflectField();

	if (reflectField == null) {
	    throw new InvalidClassException(field.getClazz().getName(),
					    "Nonexistent field " + field.getName());
	}

	Object value = null;

        try {
            return reflectField.get(obj);
        } catch (IllegalAccessException ie) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getObjectField:1047", ie);
	    throw new InvalidClassException(field.getClazz().getName(),"IllegalAccessException " + field.getName());
        }
    }

    /**
     * Encoding follows the declared field type, not the runtime class of the value; fast-path
     * writes may return PENDING_WRITE, while remote interfaces and portable anys return the value
     * itself, which callers compare against PENDING_WRITE.
     */
    private Object writeObjectField(Object objectField, ObjectStreamField field)
    {
	ObjectStreamClass osc = field.getObjectStreamClass();

	if (osc.isValueType(orbStream2)) {
	    return writeValueType(objectField);
	} else if (osc.isRemoteInterface()) {
	    Util.writeRemoteObject(orbStream, objectField);
	} else if (osc.isAbstractInterface(orbStream2)) {
	    return writeAbstractInterface(objectField);
	} else if (osc.isAny()) {
            if (orbStream2 != null) {
		return orbStream2.fast_writeAnyOpt(objectField);
            } else {
                Util.writeAny(orbStream, objectField);
	    }
	} else {
	    throw new org.omg.CORBA.MARSHAL("Unknown field type " + osc.forClass().getName(), 1229125816,
			    CompletionStatus.COMPLETED_NO);
	}
	return objectField;
    }

    /**
     * On the fast path, an INV_OBJREF from connecting the object is only traced and the
     * unconnected object is written; the portable path returns the object itself.
     */
    private Object writeAbstractInterface (Object obj)
    {
	if (orbStream2 == null) {
	    Util.writeAbstractObject(orbStream, obj);
	} else {
	    try {
                obj = Utility.autoConnect(obj, orbStream.orb(), false);
	    } catch (org.omg.CORBA.INV_OBJREF e) {
                if( ORBRas.isTrcLogging) {
                   ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractInterface1102", e.toString());
                }
	    }
	    return orbStream2.fast_write_abstract_interface(obj);
	}
	return obj;
    }

    /**
     * A ClassCastException from a Serializable value did not come from the cast here, so it is
     * rethrown; for a value that is not Serializable the error is reported through
     * throwNotSerializableForCorba.
     */
    private Object writeValueType(Object objectField)
    {
        try {
            if (orbStream2 == null) {
                orbStream.write_value((Serializable)objectField);
            } else {
                return orbStream2.fast_write_value((Serializable)objectField);
            }
        } catch (ClassCastException cce) {
            if (objectField instanceof java.io.Serializable) {
                throw cce;
            }
            ORBRas.orbTrcLogger.exception(4104L, this, "writeValueType:1123", cce);
            Utility.throwNotSerializableForCorba(objectField
                                                 .getClass().getName());
        }
        return objectField;
    }

    /**
     * Writes a primitive value taken from putFields.  A null value
     * is written as zero or false.
     */
    private void writePrimPutField(Object obj, ObjectStreamField field)
    {
        // Type codes map to the same CDR types as writePrimField, so putFields and default writes
        // produce identical bytes; a wrapper of the wrong type, such as an Integer for 'J', fails
        // its cast with ClassCastException.
        switch(field.getTypeCode()) {
          case 'Z':
            boolean bvalue = (obj != null) ? ((Boolean) obj).booleanValue() : false;
            orbStream.write_boolean(bvalue);
            break;
          case 'B':
            byte bval = (obj != null) ? ((Byte) obj).byteValue() : 0;
            orbStream.write_octet(bval);
            break;
          case 'C':
            char cval = (obj != null) ? ((Character) obj).charValue() : 0;
            orbStream.write_wchar(cval);
            break;
          case 'S':
            short sval = (obj != null) ? ((Short) obj).shortValue() : 0;
            orbStream.write_short(sval);
            break;
          case 'I':
            int ival = (obj != null) ? ((Integer) obj).intValue() : 0;
            orbStream.write_long(ival);
            break;
          case 'F':
            float fval = (obj != null) ? ((Float) obj).floatValue() : 0;
            orbStream.write_float(fval);
            break;
          case 'J':
            long lval = (obj != null) ? ((Long) obj).longValue() : 0;
            orbStream.write_longlong(lval);
            break;
          case 'D':
            double dval = (obj != null) ? ((Double) obj).doubleValue() : 0;
            orbStream.write_double(dval);
            break;
          default:
            throw new IllegalArgumentException("field is not a primitive");
        }
    }

    private void writePrimField(Object obj, ObjectStreamField field)
        throws InvalidClassException
    {
	// A missing reflect field makes the descriptor invalid for this class, as in getObjectField.
	ReflectField reflectField = field.getReflectField();

	if (reflectField == null) {
	    throw new InvalidClassException(field.getClazz().getName(),
					    "Nonexistent field " + field.getName());
	}

	try {
            switch(field.getTypeCode()) {
	      case 'Z':
	        boolean bvalue = reflectField.getBoolean(obj);
		orbStream.write_boolean(bvalue);
		break;
	      case 'B':
		byte bval = reflectField.getByte(obj);
		orbStream.write_octet(bval);
		break;
	      case 'C':
		char cval = reflectField.getChar(obj);
		orbStream.write_wchar(cval);
		break;
	      case 'S':
		short sval = reflectField.getShort(obj);
		orbStream.write_short(sval);
		break;
	      case 'I':
		int ival = reflectField.getInt(obj);
		orbStream.write_long(ival);
		break;
	      case 'F':
		float fval = reflectField.getFloat(obj);
		orbStream.write_float(fval);
		break;
	      case 'J':
		long lval = reflectField.getLong(obj);
		orbStream.write_longlong(lval);
		break;
	      case 'D':
		double dval = reflectField.getDouble(obj);
		orbStream.write_double(dval);
		break;
	      default:
		throw new IllegalArgumentException("field is not a primitive");
            }
        } catch (IllegalAccessException ie) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writePrimField:1234", ie);
	    throw new InvalidClassException(field.getClazz().getName(),"IllegalAccessException " + field.getName());
        }
    }

    /**
     * Writes the fields of the current class desc, taking the values
     * from the map.  A field missing from the map is written as null,
     * zero or false.
     */
    protected void putClassFields(java.util.HashMap map) throws IOException
    {
        // Enclosure is suspended so the field values are written without opening a format 2
        // enclosure, and restored at the end.
        int save_enclose = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        if (orbStream2 != null) {
                // Marks the custom data as holding default-layout fields when nothing was written
                // after the flag.
                enableDefaultWriteObjectFlag();
            }

        // Reads currentClassDesc, so this works only while a custom writeObject is running.
        ObjectStreamField[] fields = currentClassDesc.getFieldsNoCopy();

         for (int i = 0; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            // Field values are looked up by name; a missing name yields null, written as null,
            // zero or false.
            Object value = map.get(field.getName());
            if (field.isPrimitive()) {
                writePrimPutField(value, field);
            } else {
                // A pending value is finished here in an inner loop instead of being returned,
                // since this method is reached from user writeObject code and cannot hand the
                // object back to an outer loop.
                if (writeObjectField(value, field) == CDROutputStream.PENDING_WRITE) {
                    orbStream2.getCurrentObject();
                    if (!pendingWriteStack.isEmpty()) {
                        pendingWriteStack.addRecursionBreak();
                    }
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    simpleWriteObjectLoop(orbStream2.getCurrentObject());
                    orbStream2.post_fast_write_value(mustChunk);
                }
            }
        }
        currentEnclose = save_enclose;
    }

    /**
     * Resets all per-use state, including a thread-local partner version in ValueHandlerImpl, so
     * the instance can be reused; the static usePortableInterface switch is left unchanged.
     */
    protected void clearStream()
    {
	pendingWriteStack.reset();
	orbStream = null;
	orbStream2 = null;
	pv = PartnerVersion.UNKNOWN;
	ValueHandlerImpl.THREAD_LOCAL_PV.set(null);
	vStream = null;
	formatVersion = 1;
	currentObject = null;
	currentClassDesc = null;
	index = -1;
	defaultWriteObjectFlagPosition = null;
	currentEnclose = ENCLOSE_NONE;
    }

    /**
     * Only the first write after invokeObjectWriter set START opens the value; the move to END
     * makes later writes skip this step.
     */
    private void startEnclosure() {
	if (currentEnclose == ENCLOSE_START) {
	    // The repository id is taken from the class desc being
	    // written, not from the object's own class.
	    String id = RepositoryId.createForCustomJavaType(
				currentClassDesc.forClass(),
				pv
	    );

	    vStream.start_value(id);
	    currentEnclose = ENCLOSE_END;
	}
    }

    /**
     * An enclosure still at START means nothing was written; at NONE nothing is done.
     */
    private void endEnclosure()
    {
	if (currentEnclose == ENCLOSE_END) {
	    vStream.end_value();
	} else if (currentEnclose == ENCLOSE_START) {
	    // degenerate, i.e., 0 length enclosure:
	    orbStream.write_long(0);
	}
    }

    /**
     * Stack of writes that were suspended while a nested value is written.
     */
    private class PendingWriteStack
    {
        /**
         * Initial capacity, also the size the array shrinks back to on reset.
         */
        private final static int INIT_SIZE = 8;
        /**
         * Slots hold PendingWrite objects reused across pushes; entries beyond size stay allocated
         * for the next push.
         */
        private PendingWrite[] pendingWrites = new PendingWrite[INIT_SIZE];
        private int size = 0;
        /**
         * High-water mark of size since the last reset, bounding the slots reset must clear.
         */
        private int maxDepth = 0;

        /**
         * Clears object references in every slot used since the last reset so written objects are
         * not held, then resizes the array back to INIT_SIZE through ExtendedSystem.resizeArray if
         * it grew.
         */
        protected void reset() {
            if( ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L, this, "reset:1352", "max recursion was " + maxDepth);
            }
            for (int i=0; i<maxDepth; i++) {
                if (pendingWrites[i] != null) {
                    pendingWrites[i].reset();
                }
            }
            if (maxDepth > INIT_SIZE) {
                pendingWrites = (PendingWrite[]) ExtendedSystem.resizeArray(INIT_SIZE, pendingWrites, 0, INIT_SIZE);
            }
            size = 0;
            maxDepth = 0;
        }

        protected boolean isEmpty() {
            return size == 0;
        }

        protected void addRecursionBreak() {
            PendingWrite pw = createPendingWrite();
            // Reused slots may still hold an earlier object and descriptor; only the type is set
            // for a break, so those are cleared.
            pw.reset();
            pw.type = PendingWrite.RECURSION_BREAK;
        }

        /**
         * SUBCLASS and BEGIN_FIELDS nodes leave index and mustChunk from earlier use;
         * continueSimpleWriteObject reads those fields only for resume nodes.
         */
        protected void addSubclass(Object obj, ObjectStreamClass osc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.SUBCLASS;
            pw.obj = obj;
            pw.classDesc = osc;
        }

        protected void addBeginFields(Object obj, ObjectStreamClass osc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.BEGIN_FIELDS;
            pw.obj = obj;
            pw.classDesc = osc;
        }

        protected void addResumeFields(Object obj, ObjectStreamClass osc, int fieldIndex, boolean mustChunk) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_FIELDS;
            pw.obj = obj;
            pw.classDesc = osc;
            pw.index = fieldIndex;
            pw.mustChunk = mustChunk;
        }

        protected void addResumeArray(Object obj, ObjectStreamClass osc, int arrayIndex, boolean mustChunk) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_ARRAY;
            pw.obj = obj;
            pw.classDesc = osc;
            pw.index = arrayIndex;
            pw.mustChunk = mustChunk;
        }

        /**
         * Grows by the smaller of doubling and 50 more entries, so 8 becomes 16 and 64 becomes
         * 114; a slot's PendingWrite is created only the first time that slot is used.
         */
        private PendingWrite createPendingWrite() {
            if (size == pendingWrites.length) {
                int oldLength = pendingWrites.length;
                // Don't let the array grow too much
                int newSize = Math.min(oldLength * 2, oldLength + 50);
                pendingWrites = (PendingWrite[]) ExtendedSystem.resizeArray(newSize, pendingWrites, 0, oldLength);
                if( ORBRas.isTrcLogging) {
                   ORBRas.orbTrcLogger.trace(4112L, this, "createPendingWrite:1450", "grew from " + oldLength + " to " + newSize);
                }
            }

            PendingWrite pw = pendingWrites[size];
            if (pw == null) {
                pw = new PendingWrite();
                pendingWrites[size] = pw;
            }
            size++;
            if (size > maxDepth) {
                maxDepth = size;
            }
            return pw;
        }

        /**
         * The popped node stays in its slot for reuse, so the caller must read its fields before
         * the next push overwrites them; continueSimpleWriteObject does this before any call that
         * can push.
         */
        protected PendingWrite getNextPendingWrite() {
            return (size == 0) ? null : pendingWrites[--size];
        }
    }

    /**
     * One suspended unit of work: the type says how continueSimpleWriteObject resumes it, and
     * index and mustChunk matter only for RESUME_FIELDS and RESUME_ARRAY.
     */
    private class PendingWrite
    {
        protected final static byte RECURSION_BREAK  = 0;
        protected final static byte SUBCLASS         = 1;
        protected final static byte BEGIN_FIELDS     = 2;
        protected final static byte RESUME_FIELDS    = 3;
        protected final static byte RESUME_ARRAY     = 4;
        
        protected byte type;
        protected Object obj;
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
         * Drops object references only; type, index and mustChunk are overwritten by the next push
         * that uses this slot.
         */
        protected void reset() {
            obj = null;
            classDesc = null;
        }
    }
}
