package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ArrayListSerializer;
import com.ibm.rmi.io.BigDecimalSerializer;
import com.ibm.rmi.io.BigIntegerSerializer;
import com.ibm.rmi.io.BooleanArraySerializer;
import com.ibm.rmi.io.BooleanSerializer;
import com.ibm.rmi.io.ByteArraySerializer;
import com.ibm.rmi.io.ByteSerializer;
import com.ibm.rmi.io.CharArraySerializer;
import com.ibm.rmi.io.CharacterSerializer;
import com.ibm.rmi.io.DateSerializer;
import com.ibm.rmi.io.DoubleArraySerializer;
import com.ibm.rmi.io.DoubleSerializer;
import com.ibm.rmi.io.EnumSerializer;
import com.ibm.rmi.io.FloatArraySerializer;
import com.ibm.rmi.io.FloatSerializer;
import com.ibm.rmi.io.GregorianCalendarSerializer;
import com.ibm.rmi.io.HashMapSerializer;
import com.ibm.rmi.io.HashSetSerializer;
import com.ibm.rmi.io.HashtableSerializer;
import com.ibm.rmi.io.IdentityHashMapSerializer;
import com.ibm.rmi.io.IntArraySerializer;
import com.ibm.rmi.io.IntegerSerializer;
import com.ibm.rmi.io.JLBooleanArraySerializer;
import com.ibm.rmi.io.JLByteArraySerializer;
import com.ibm.rmi.io.JLCharacterArraySerializer;
import com.ibm.rmi.io.JLDoubleArraySerializer;
import com.ibm.rmi.io.JLFloatArraySerializer;
import com.ibm.rmi.io.JLIntegerArraySerializer;
import com.ibm.rmi.io.JLLongArraySerializer;
import com.ibm.rmi.io.JLShortArraySerializer;
import com.ibm.rmi.io.LinkedHashMapSerializer;
import com.ibm.rmi.io.LinkedHashSetSerializer;
import com.ibm.rmi.io.LinkedListSerializer;
import com.ibm.rmi.io.LongArraySerializer;
import com.ibm.rmi.io.LongSerializer;
import com.ibm.rmi.io.Object2DArraySerializer;
import com.ibm.rmi.io.ObjectArraySerializer;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.RandomArraySerializer;
import com.ibm.rmi.io.RandomSerializer;
import com.ibm.rmi.io.Serializer;
import com.ibm.rmi.io.ShortArraySerializer;
import com.ibm.rmi.io.ShortSerializer;
import com.ibm.rmi.io.StackSerializer;
import com.ibm.rmi.io.StringArraySerializer;
import com.ibm.rmi.io.StringSerializer;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.io.VectorSerializer;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

public abstract class IDRWriter extends DataValueWriter {

    /**
     * Class name passed as the source to every trace and ffdc call in this class.
     */
    private static final String CLASS = IDRWriter.class.getName();

    // Class descriptor of the last value written, reused when the next value has the same class.
    private ObjectStreamClass previousOSC = null;

    /**
     * Next sequence number for a newly written value; each registered value takes one and a later
     * reference to it is written as that number, not as a buffer offset.
     */
    private int valueIndirectionSequence = 0;

    /**
     * Next sequence number for a newly written repository id, used in the same way for
     * repository-id indirections.
     */
    private int repIDIndirectionSequence = 0;

    /**
     * Chooses what the one-argument completeFragment does: true ends the open block so its size is
     * patched before the fragment goes out; false drops the remembered size position and leaves
     * the size unpatched.
     */
    boolean bupdateBlockRequired = true;

    /**
     * Maps already written objects, by identity, to their sequence number. It is created on the
     * first registration and dropped by close, so equal but distinct objects are still written
     * twice.
     */
    IdentityHashtable valueCache = null;

    /**
     * Maps repository id String instances, by identity rather than equals, to their sequence
     * number; only the very same String instance produces a hit.
     */
    IdentityHashtable repositoryIdCache = null;

    // Nesting depth of write_value calls; the value handler is returned to the pool at zero.
    private short writeValueCounter = 0;
    private com.ibm.rmi.io.IIOPOutputStream outputStream;

    private static final long serialVersionUID = 0L;

    public IDRWriter(org.omg.CORBA.ORB orb, boolean x, int y, EncoderOutputStream z) {
        super(orb, x, y, z);

    }

    public IDRWriter(EncoderOutputStream stream) {
        super(stream);
    }

    /**
     *
     * Constructor Used for Fragments
     */

    public IDRWriter(EncoderOutputStream stream, EncoderOutputStream encoderStream) {
        // Takes the ORB and byte order from the stream being fragmented and starts a new writer at
        // offset 0 that writes into encoderStream.
        this(stream.orb(), stream.littleEndian(), 0, encoderStream);
        //
        // The type map should be preloaded to preserve the map
        //
        typeMap = stream.getTypeMap();
        //
        // Region to start computing end flags and count return codes
        //
        initialOffset = stream.get_offset(true) + 4; //  + 4 since our position is after the fragment
        // size which precedes the data.
        //
        setGIOPVersion(stream.getGIOPMajor(), stream.getGIOPMinor(), false);
    }

    public IDRWriter(org.omg.CORBA.ORB orb, byte major, byte minor, EncoderOutputStream os) {
        super(orb, major, minor, os);
    }

    public IDRWriter(org.omg.CORBA.ORB orb, int bufSize, int giopFlags, EncoderOutputStream os) {
        super(orb, bufSize, giopFlags, os);
    }

    /**
     *
     * check for padding
     */
    @Override
    protected void checkPadding() {
        // Allocates the buffer lazily, so the first write of any kind goes through here before
        // touching it.
        if (getByteBuffer() == null) {
            allocateBuffer();
        }
        if (paddingPending) {
            // The flag is cleared before aligning, so one pending request causes exactly one
            // 8-byte alignment and one body-position record on encoderStream.
            paddingPending = false;
            align(8);
            encoderStream.recordBodyPosition();
        }
    }



    @Override
    protected abstract void pad(int x);

    @Override
    protected abstract void align(int y);


    @Override
    protected abstract int alignAndReserve(int count, int align);

    /**
     * On occasions we want the stream to ensure that the previous buffer is not enlarged due to certain fragmentation
     * conditions. This api is part of the OutputStreamBridge. When such a requirement is met, the stream will end the
     * current block, close the fragment and thus not allow further growth. Users of this API include Value Handlers to
     * avoid buffer growth when an objects state changes in mid marshalling.
     */
    @Override
    protected final void completeFragment(int remainder) {
        // Delegates with bupdateBlockRequired, so the field decides whether the open block's size
        // is written before the fragment is sent.
        completeFragment(remainder, bupdateBlockRequired);
    }

    protected final void completeFragment(int remainder, boolean updateSize) {
        // With updateSize, end_block patches the size of the open block and then the fragment is
        // sent. Otherwise the remembered size position is forgotten and inBlock is cleared, so the
        // next write of the value opens a new block.
        if (updateSize) {
            end_block(remainder);
            encoderStream.sendFragment();
        } else {
            forgetBlockSizePosition();
            inBlock = false; // then force start_block when user does write/set
            encoderStream.sendFragment();
        }
    }

    @Override
    protected abstract void rememberBlockSizePosition();

    @Override
    protected abstract void forgetBlockSizePosition();

    @Override
    protected abstract void clearEndFlagMarker();

    @Override
    protected abstract void allocateBuffer();

    /**
     * Intentionally empty: in this writer, blocks are opened only by start_value and start_block.
     */
    @Override
    protected final void checkChunkStart() {
    }

    @Override
    public abstract void write_octet(byte i);

    @Override
    public void write_boolean(boolean b) {
        writeBoolean(b);
    }

    @Override
    public void write_short(short i) {
        // Uses the stream's byte order fixed at construction.
        writeShort(i, littleEndian);
    }

    @Override
    public void write_ushort(short s) {
        // An unsigned short has the same 16 bits as a signed one, so it shares the signed
        // encoding.
        write_short(s);
    }

    @Override
    public void write_longlong(long l) {
        writeLongLong(l, littleEndian);
    }

    @Override
    public void write_ulonglong(long x) {
        write_longlong(x);
    }

    @Override
    public void write_float(float f) {
        // Writes the IEEE 754 bit pattern of the float as a 32-bit integer through write_long, so
        // floats use whatever encoding write_long applies.
        write_long(Float.floatToIntBits(f));
    }

    @Override
    public void write_double(double d) {
        write_longlong(Double.doubleToLongBits(d));
    }

    @Override
    public void write_Principal(Principal p) {
        // Writes the octet count followed by the raw name bytes.
        write_long(p.name().length);
        write_octet_array(p.name(), 0, p.name().length);
    }

    @Override
    public void write_any(Any i) {
        // A null Any is rejected before anything is written, so a failed call leaves the stream
        // unchanged.
        if (i == null) {
            throw new BAD_PARAM("Null Param (5) - any", 1229124101, CompletionStatus.COMPLETED_MAYBE);
        }
        // The any starts with the byte 117, then the TypeCode, then the value. The value is
        // written by the Any itself onto encoderStream, not by this writer directly.
        write_octet((byte) 117);
        write_TypeCode(i.type());
        i.write_value(encoderStream);
    }

    @Override
    public void write_TypeCode(final TypeCode i) {
        if (i == null) {
            throw new BAD_PARAM("Null Param (6) - TypeCode", 1229124102, CompletionStatus.COMPLETED_MAYBE);
        }

        // Non-IDRWriter TypeCode implementations are wrapped in a TypeCodeImpl, so every TypeCode
        // goes through the same write_value encoding.
        final TypeCodeImpl tcImpl;
        if (i instanceof TypeCodeImpl)
            tcImpl = (TypeCodeImpl) i;
        else
            tcImpl = new TypeCodeImpl(orb, i);

        tcImpl.write_value(encoderStream);
    }

    @Override
    public void writeAnyOpt(Object value) {
        // When true, a TypeCode already written in this stream is referred to by position instead
        // of being written again.
        final boolean usePartialString = isOptimisedTCVersion();
        final TypeCodeImpl tcImpl;
        Object objectToWrite = null;

        write_octet((byte) 117);

        // Strings and nulls take shortcuts that reuse the positions saved in firstStringTc and
        // firstNullTc, and they skip the TypeCode lookup entirely.
        if (value instanceof String) {
            writeStringAnyOpt((String) value, usePartialString);
            return;
        }

        if (value == null) {
            writeNullAnyOpt(usePartialString);
            return;
        }

        // The TypeCode is derived from the object returned by autoConnect, and that same object is
        // the one written below, so both always agree.
        objectToWrite = Utility.autoConnect(value, orb, false);
        tcImpl = (TypeCodeImpl) ValueUtility.getTypeCode(orb, objectToWrite, this);

        if (usePartialString) {
            // getTypePosition returns -1 when this TypeCode has not been written yet. In that case
            // the full TypeCode is written; otherwise only an indirection to its earlier position
            // is written.
            int tcOffset = this.getTypePosition(tcImpl);

            if (tcOffset != -1) {
                writeAnyIndirection(tcOffset);
            } else {
                tcImpl.write_value(encoderStream);
            }
        } else {
            tcImpl.write_value(encoderStream);
        }

        // Write the value according to its TypeCode kind.
        switch (tcImpl.kind().value()) {
            case TCKind._tk_value:
                write_value((Serializable) objectToWrite);
                break;

            case TCKind._tk_value_box:
                write_value((Serializable) objectToWrite);
                break;

            case TCKind._tk_objref:
                write_Object((org.omg.CORBA.Object) objectToWrite);
                break;

            case TCKind._tk_abstract_interface:
                write_abstract_interface(objectToWrite);
                break;

            default:
                throw new BAD_PARAM("Unexpected type for any", 1229125805, CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public final Object fast_writeAnyOpt(Object value) {
        final boolean usePartialString = isOptimisedTCVersion();
        final TypeCodeImpl tcImpl;
        Object objectToWrite = null;

        write_octet((byte) 117);

        // Null is tested before String here; writeAnyOpt tests in the other order, and both orders
        // give the same result because null is never an instance of String.
        if (value == null) {
            writeNullAnyOpt(usePartialString);
            return value;
        } else if (value instanceof String) {
            writeStringAnyOpt((String) value, usePartialString);
            return value;
        }

        objectToWrite = Utility.autoConnect(value, orb, false);
        tcImpl = (TypeCodeImpl) ValueUtility.getTypeCode(orb, objectToWrite, this);

        if (usePartialString) {
            final int tcOffset = this.getTypePosition(tcImpl);

            if (tcOffset != -1) {
                writeAnyIndirection(tcOffset);
            } else {
                tcImpl.write_value(encoderStream);
            }
        } else {
            tcImpl.write_value(encoderStream);
        }

        // Write the value according to its TypeCode kind.
        switch (tcImpl.kind().value()) {
            case TCKind._tk_value:
                // Returns fastWriteVal's result directly, so a value whose state is left to the
                // value handler comes back as PENDING_WRITE rather than being completed.
                return fastWriteVal((Serializable) objectToWrite);

            case TCKind._tk_value_box:
                return fastWriteVal((Serializable) objectToWrite);

            case TCKind._tk_objref:
                write_Object((org.omg.CORBA.Object) objectToWrite);
                return objectToWrite;

            case TCKind._tk_abstract_interface:
                return fast_write_abstract_interface(objectToWrite);

            default:
                throw new BAD_PARAM("Unexpected type for any", 1229125811, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     *
     * Writes a String as a boxed string any, using a TypeCode indirection when one is available.
     *
     * @param value
     */
    private final void writeStringAnyOpt(String value, boolean usePartialString) {
        // firstStringTc is -1 until a boxed-string TypeCode has been written. writeValueOpt
        // returns the position it wrote at, and that position is saved for later indirections.
        // Without partial TypeCodes the TypeCode is written in full every time, and the saved
        // position moves each time.
        if (firstStringTc != -1 && usePartialString) {
            writeAnyIndirection(firstStringTc);
        } else {
            firstStringTc = BOX_STRING_TC.writeValueOpt(encoderStream);
        }
        write_value(value);
    }

    /**
     * Writes a null any, either as an indirection, the old null tk_value TypeCode or an abstract interface TypeCode.
     *
     */
    private final void writeNullAnyOpt(boolean usePartialString) {
        // A repeated null any in optimised mode points back to the first null TypeCode and is then
        // written as a null abstract interface: a false boolean followed by what write_value
        // writes for null.
        if (firstNullTc != -1 && usePartialString) {
            writeAnyIndirection(firstNullTc);
            write_abstract_interface(null);
        } else {
            // Chooses which TypeCode the first null any uses. The old form is a tk_value TypeCode
            // followed by a null value; the other is an abstract-interface TypeCode followed by a
            // null abstract interface.
            if (useOldNullTC())
            {
                firstNullTc = TypeCodeImpl.get_primitive_tc(TCKind.tk_value).writeValueOpt(encoderStream);
                write_value(null);
            } else {
                firstNullTc = ABSTRACT_INTERFACE_TC.writeValueOpt(encoderStream);
                write_abstract_interface(null);
            }
        }
    }

    @Override
    public final void writeIndirection(int index) {
        // A value indirection is the byte 0xFF followed by the index as a varint. The index is the
        // sequence number from valueCache, or the offset saved in codebaseCache when called from
        // write_codebase.
        write_octet((byte) 0xFF);
        write_longInVarint(index);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "Write Value Indirection " + Integer.toHexString(index), CLASS, "writeIndirection523");
    }

    public final void writeRepIdIndirection(int index) {
        // A repository-id indirection is a varint 0xFFFFFFFF marker followed by the repository-id
        // sequence number. It differs from the one-byte marker that writeIndirection uses for
        // values.
        write_longInVarint(0xFFFFFFFF);
        write_longInVarint(index);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "Write Repository-Id Indirection " + Integer.toHexString(index), CLASS, "writeRepIdIndirection531");
    }

    public final void writeAnyIndirection(int index) {
        // Writes a fixed 4-byte marker, then a negative offset relative to where the offset field
        // starts. get_offset is read after the marker, which is already aligned. Example: TypeCode
        // at offset 40, offset 100 after the marker, so -60 is written.
        writeLong(0xffffffff, littleEndian);
        writeLong(index - this.get_offset(), littleEndian);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "Write Any Indirection " + Integer.toHexString(index), CLASS, "writeAnyIndirection539");
    }

    @Override
    public void write_abstract_interface(Object x) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "write_abstract_interface:549");
        }

        if (fast_write_abstract_interface_as_Object(x)) {
            if (Trc.enabled())
                Trc.complete(Trc.FINEST, (x == null ? (String) null : x.getClass().getName()), CLASS, "write_abstract_interface:553");
            return;
        }
        // Not written as an object reference, so write it as a value
        try {
            // The cast fails for a non-Serializable object. A ClassCastException from a
            // Serializable object must have come from deeper inside write_value, so it is rethrown
            // unchanged. A non-Serializable object is instead reported through
            // throwNotSerializableForCorba.
            write_value((Serializable) x);
        } catch (ClassCastException ex) {
            Trc.ffdc(ex, CLASS, "write_abstract_interface:559");
            if (x instanceof Serializable)
                throw ex;
            else
                Utility.throwNotSerializableForCorba(x.getClass().getName());
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (x == null ? (String) null : x.getClass().getName()), CLASS, "write_abstract_interface:570");
    }

    /**
     * Writes the discriminator itself and returns true only when it wrote the object as a
     * reference, so the caller only has to write the value branch.
     */
    private final boolean fast_write_abstract_interface_as_Object(final Object obj) {
        if (obj == null || !(obj instanceof org.omg.CORBA.Object)) {
            write_boolean(false);
            return false;
        }

        Object stubObj = obj;
        // A DynamicStub is unwrapped so that the delegate check and write_Object see the real stub
        // inside it.
        if (obj instanceof DynamicStub) {
            stubObj = ((DynamicStub) stubObj).getStub();
        }

        final ObjectImpl objImpl = ((ObjectImpl) stubObj);

        try {
            // An object whose delegate is a DisconnectedDelegate, or whose _get_delegate throws
            // BAD_OPERATION, is not connected to an ORB and falls through to be written as a
            // value.
            if (!(objImpl._get_delegate() instanceof DisconnectedDelegate)) {
                write_boolean(true);
                write_Object(objImpl);
                return true;
            }
        } catch (BAD_OPERATION ex) {
            // No delegate: the object is written as a value below.
        }

        write_boolean(false);
        return false;
    }

    @Override
    public final Object fast_write_abstract_interface(final Object x) {
        if (fast_write_abstract_interface_as_Object(x))
            return x;
        return fastWriteVal((Serializable) x);
    }

    @Override
    public void write_value(java.io.Serializable x, java.lang.Class expectedType) {
        write_value(x);
    }

    @Override
    public final void write_value(java.io.Serializable x, String id) {
        try {
            // Counts nesting: the value handler may call back into write_value for inner objects,
            // and only the outermost call, bringing the counter back to zero, returns the handler
            // to the pool.
            writeValueCounter++;

            // fastWriteVal returns EncoderOutputStream.PREVIOUS_WRITE to no caller, so any result
            // other than PENDING_WRITE means the value was written completely.
            if (fastWriteVal(x, id) != EncoderOutputStream.PENDING_WRITE) {
                return;
            }

            // The handler may already be held, either from an outer write_value or because
            // getIOOutputStream took it. It writes currentObject, which fastWriteVal set together
            // with the header it wrote.
            if (valueHandler == null) {
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            valueHandler.writeValue(encoderStream, currentObject, streamFormatVersion);
        } catch (OutOfMemoryError ex) {
            Trc.ffdc("Caught OOM: " + ex, CLASS, "write_value:640");
            // An OutOfMemoryError while marshalling becomes NO_MEMORY; the finally block still
            // restores the counter and releases the handler.
            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(), 1229126020, CompletionStatus.COMPLETED_NO);
        } finally {
            writeValueCounter--;
            if ((writeValueCounter == 0) && (null != valueHandler)) {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }
    }

    @Override
    final com.ibm.rmi.io.IIOPOutputStream getIOOutputStream() {
        // Only a handler taken from the pool here has its bridge attached to encoderStream and
        // given the format version. The write_value finally block later releases it, once the
        // nesting counter is zero.
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
            com.ibm.rmi.io.IIOPOutputStream result = valueHandler.getOutputStreamBridge();
            result.setOrbStream(encoderStream);
            result.setFormatVersion(streamFormatVersion);
            return result;
        }
        return valueHandler.getOutputStreamBridge();
    }

    @Override
    public void write_value(java.io.Serializable x) {
        write_value(x, (String) null);
    }

    @Override
    public final void postFastWriteVal(boolean updateBlockRequired) {
    }

    // Writes the value flags byte, followed by the codebase when one is available.
    private final void writeFlags(boolean isChunk, boolean isInterface, Class theClass) {
        // The codebase URL is looked up only for a known class, and only when the ORB is not an
        // ORB of this package or has codebase URLs enabled. writeClass passes null, so class
        // values never carry a codebase.
        String url = null;
        if (theClass != null && (!(orb instanceof ORB) || ((ORB) orb).getCodebaseURLEnabled())) {
            // just use Util.getCodebase() if not a ORB instance. If it is a
            // ORB instance and codebase url is disabled that don't send
            // the codebase.
            url = Util.getCodebase(theClass);
        }

        byte flags;

        // Picks one of the precomputed flag bytes from chunking, interface and codebase presence.
        // When there is a URL, it follows the flag byte directly, with the offset just past the
        // flag saved for codebase indirection.
        if (isChunk && isInterface) {
            if (url == null) {
                flags = (byte) RepositoryId.kPreComputed_StandardRMIChunked_NoRep;
                write_octet(flags);
            } else {
                flags = (byte) RepositoryId.kPreComputed_CodeBaseRMIChunked_NoRep;
                write_octet(flags);
                write_codebase(url, get_offset());
            }
        } else if (isChunk && !isInterface) { // Chunked
            if (url == null) {
                flags = (byte) RepositoryId.kPreComputed_StandardRMIChunked;
                write_octet(flags);
            } else {
                flags = (byte) RepositoryId.kPreComputed_CodeBaseRMIChunked;
                write_octet(flags);
                write_codebase(url, get_offset());
            }
        } else { // Unchunked
            if (url == null) {
                flags = (byte) RepositoryId.kPreComputed_StandardRMIUnchunked;
                write_octet(flags);
            } else {
                flags = (byte) RepositoryId.kPreComputed_CodeBaseRMIUnchunked;
                write_octet(flags);
                write_codebase(url, get_offset());
            }
        }

        if (Trc.enabled())
            Trc.info(Trc.FINEST, "write flags ", Trc.hex(flags), CLASS, "wireFlags:722");
    }

    @Override
    public final Object fastWriteVal(Serializable object) {
        return fastWriteVal(object, null);
    }

    /**
     * Matches on the exact class name. A subclass of, for example, HashMap gets null and goes
     * through the general value path. Arrays match only the listed element types, so int[][] also
     * gets null.
     */
    private Serializer getPreBuiltSerializer(Class valueClass) {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getPreBuiltSerializer");
        String className = valueClass.getName();

        Serializer sz = null;
        if (valueClass.isArray()) { // Array types
            switch (className) {
                case "[Ljava.util.Random;":
                    sz = RandomArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Boolean;":
                    sz = JLBooleanArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Byte;":
                    sz = JLByteArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Character;":
                    sz = JLCharacterArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Double;":
                    sz = JLDoubleArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Float;":
                    sz = JLFloatArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Integer;":
                    sz = JLIntegerArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Long;":
                    sz = JLLongArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Short;":
                    sz = JLShortArraySerializer.getInstance();
                    break;
                case "[Z":
                    sz = BooleanArraySerializer.getInstance();
                    break;
                case "[B":
                    sz = ByteArraySerializer.getInstance();
                    break;
                case "[C":
                    sz = CharArraySerializer.getInstance();
                    break;
                case "[D":
                    sz = DoubleArraySerializer.getInstance();
                    break;
                case "[F":
                    sz = FloatArraySerializer.getInstance();
                    break;
                case "[I":
                    sz = IntArraySerializer.getInstance();
                    break;
                case "[J":
                    sz = LongArraySerializer.getInstance();
                    break;
                case "[S":
                    sz = ShortArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.String;":
                    sz = StringArraySerializer.getInstance();
                    break;
                case "[[Ljava.lang.Object;":
                    sz = Object2DArraySerializer.getInstance();
                    break;
                case "[Ljava.lang.Object;":
                    sz = ObjectArraySerializer.getInstance();
                    break;
                default:
                    // NO_OP
            }
            if (Trc.enabled())
                Trc.info(Trc.FINEST, " CLASS: " + CLASS + " sz: " + sz, CLASS, "getPreBuiltSerializer832");
            return sz;
        }
        switch (className) {
            case "java.util.ArrayList":
                sz = ArrayListSerializer.getInstance();
                break;
            case "java.util.Date":
                sz = DateSerializer.getInstance();
                break;
            case "java.util.GregorianCalendar":
                sz = GregorianCalendarSerializer.getInstance();
                break;
            case "java.util.HashMap":
                sz = HashMapSerializer.getInstance();
                break;
            case "java.util.Hashtable":
                sz = HashtableSerializer.getInstance();
                break;
            case "java.util.HashSet":
                sz = HashSetSerializer.getInstance();
                break;
            case "java.util.IdentityHashMap":
                sz = IdentityHashMapSerializer.getInstance();
                break;
            case "java.util.LinkedHashMap":
                sz = LinkedHashMapSerializer.getInstance();
                break;
            case "java.util.LinkedHashSet":
                sz = LinkedHashSetSerializer.getInstance();
                break;
            case "java.util.LinkedList":
                sz = LinkedListSerializer.getInstance();
                break;
            case "java.util.Random":
                sz = RandomSerializer.getInstance();
                break;
            case "java.util.Stack":
                sz = StackSerializer.getInstance();
                break;
            case "java.util.Vector":
                sz = VectorSerializer.getInstance();
                break;
            case "java.lang.Boolean":
                sz = BooleanSerializer.getInstance();
                break;
            case "java.lang.Byte":
                sz = ByteSerializer.getInstance();
                break;
            case "java.lang.Character":
                sz = CharacterSerializer.getInstance();
                break;
            case "java.lang.Double":
                sz = DoubleSerializer.getInstance();
                break;
            case "java.lang.Float":
                sz = FloatSerializer.getInstance();
                break;
            case "java.lang.Integer":
                sz = IntegerSerializer.getInstance();
                break;
            case "java.lang.Long":
                sz = LongSerializer.getInstance();
                break;
            case "java.lang.Short":
                sz = ShortSerializer.getInstance();
                break;
            case "java.lang.String":
                sz = StringSerializer.getInstance();
                break;
            case "java.math.BigDecimal":
                sz = BigDecimalSerializer.getInstance();
                break;
            case "java.math.BigInteger":
                sz = BigIntegerSerializer.getInstance();
                break;
            default: // NO_OP
        }

        // Any class declared as an enum uses the enum serializer. Enum constants with their own
        // class bodies are anonymous subclasses for which isEnum is false, so they do not match
        // here.
        if (valueClass.isEnum()) {
            sz = EnumSerializer.getInstance();
        }

        if (Trc.enabled())
            Trc.info(Trc.FINEST, " CLASS: " + CLASS + " sz: " + sz, CLASS, "getPreBuiltSerializer948");

        return sz;
    }

    /**
     * Writes values it can finish itself and returns the object. It returns PREVIOUS_WRITE or
     * PENDING_WRITE without writing anything when fastWriteVal must write a general value header.
     */
    private final Object fastWriteValInternal(Serializable object, String id) {
        final String methodName = "fastWriteValInternal(Serializable ,String)";
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "Marshalling Object of class " + (object == null ? null : object.getClass()), CLASS, methodName + "958");

        if (object == null) {
            // A null value is the single byte 0x71 and is not registered for indirection.
            write_octet((byte) 0x71);

            return object;
        }

        int indirection = -1;
        if (valueCache != null) {
            // An object already written in this stream becomes an indirection to its sequence
            // number, and nothing else about it is written.
            indirection = valueCache.get(object);
            if (indirection != -1) {
                writeIndirection(indirection);
                return object;
            }
        }

        Class theClass;
        theClass = object.getClass();

        // Check for speedup
        if (previousOSC != null && previousOSC.getType() == theClass) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "Using previous OSC for class " + theClass, CLASS, methodName + "981");
            return EncoderOutputStream.PREVIOUS_WRITE;
        }

        Serializer sz = getPreBuiltSerializer(theClass);
        if (sz != null) {
            try {
                // The value takes its sequence number before its tag is written. Any failure of
                // the serializer surfaces as MARSHAL with the IOException as its cause.
                updateIndirectionTable(valueIndirectionSequence++, object, object);
                write_octet(sz.getValueTag());
                sz.write(encoderStream, object, null);
                return object;
            } catch (IOException ex) {
                MARSHAL mk = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                mk.initCause(ex);
                throw mk;
            }
        } else {

            if (object instanceof Class)
            {
                // Class objects, ValueBase and IDLEntity values each have their own complete
                // encodings. Anything else returns PENDING_WRITE and is written by fastWriteVal
                // and then the value handler.
                writeClass(id, (java.lang.Class) object);

            } else if (object instanceof ValueBase) {
                writeValueBase((ValueBase) object, theClass);
            } else if (object instanceof IDLEntity) {
                writeIDLEntity((IDLEntity) object);
            } else {
                return EncoderOutputStream.PENDING_WRITE;

            }
        }
        return object;
    }

    /**
     * Writes the value, or its header when its state is left to the value handler; in that case PENDING_WRITE is
     * returned and the object to write is kept in currentObject.
     */
    public final Object fastWriteVal(Serializable object, String id) {
        // The transformer may replace the value depending on the partner's major version.
        // Everything below, including the class checks, works on the transformed object.
        object = writeValueTransformer.transformValue(object, getPartnerMajor());

        Object rmiIIOPValue = fastWriteValInternal(object, id);

        if ((rmiIIOPValue != EncoderOutputStream.PENDING_WRITE) && (rmiIIOPValue != EncoderOutputStream.PREVIOUS_WRITE)) {
            return rmiIIOPValue;
        }
        // The current chunking state is saved before a custom IDL class can force chunking further
        // down.
        prevMustChunk = mustChunk;
        ObjectStreamClass currentOSC = null;
        Class theClass;

        theClass = object.getClass();

        // Packed objects are written as a bare tag, 129 followed by the class name for
        // mixed-packed classes and 128 otherwise, with no flags or repository id; their state is
        // left to the value handler.
        if (PackedObjectSupportCheck.isPackedObject(theClass)) {
            boolean isMixedPacked = PackedObject.isMixedPacked(theClass);
            updateIndirectionTable(valueIndirectionSequence++, object, object);
            if (isMixedPacked) {
                write_octet((byte) 129);
                write_wstring(theClass.getName());
            } else {
                write_octet((byte) 128);
            }
            currentObject = object;
            return EncoderOutputStream.PENDING_WRITE;
        } else if (theClass.isArray()) {
            // Arrays use a sequence repository id and the same 0x73 tag whether chunked or not;
            // only the flags differ. previousOSC is reset so that the next value cannot use the
            // same-class shortcut.
            String repId = RepositoryId.createSequenceRepID(theClass, getOldSUID(), getPartnerMajor(), getPartnerMinor());
            if (mustChunk) {
                write_octet((byte) 0x73);
                writeFlags(true, false, theClass);
            } else {
                write_octet((byte) 0x73);
                writeFlags(false, false, theClass);
            }
            writeRepositoryId(repId);
            updateIndirectionTable(valueIndirectionSequence++, object, object);
            currentObject = object;
            previousOSC = null;
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "setting previousOSC to null", CLASS, "fastWriteVal1066");
            return EncoderOutputStream.PENDING_WRITE;
        } else {
            Serializable replacementObject = object;
            if (rmiIIOPValue == EncoderOutputStream.PREVIOUS_WRITE) {
                // The shortcut reuses the descriptor already looked up for the previous value and
                // skips the ObjectStreamClass lookup.
                currentOSC = previousOSC;
            } else {
                // choose write replace method (if present)
                currentOSC = ObjectStreamClass.lookup(theClass, getPartnerMajor(), getPartnerMinor());
            }

            // Applies the class's writeReplace, if it has one; when the same object comes back, it
            // is written as it is.
            replacementObject = currentOSC.writeReplace(object);

            if (replacementObject != object) {
                if (replacementObject == null) {
                    // A writeReplace that returns null makes the whole value a null, the byte
                    // 0x71.
                    write_octet((byte) 0x71);

                    return replacementObject;
                }
                Class cl = theClass;
                theClass = replacementObject.getClass();
                //
                // Check if it is of the same class
                //
                if (theClass != cl) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, cl, theClass, CLASS, "fastWriteVal:1101");
                    }
                    // A replacement of another class needs its own descriptor. The replacement
                    // then goes through the same checks as a fresh value, so it may become an
                    // indirection, a pre-built serializer write or another complete write.
                    currentOSC = ObjectStreamClass.lookup(theClass, getPartnerMajor(), getPartnerMinor());
                }

                rmiIIOPValue = fastWriteValInternal(replacementObject, id);
                if ((rmiIIOPValue != EncoderOutputStream.PENDING_WRITE) && (rmiIIOPValue != EncoderOutputStream.PREVIOUS_WRITE)) {
                    return rmiIIOPValue;
                }
            }

            // A custom IDL class forces chunking. mustChunk stays set after this value, and its
            // earlier state is kept in prevMustChunk.
            if (currentOSC.isCustomIDL()) {
                mustChunk = true;
            }

            // A value of the same class as the previous one gets tag 0x30 and no repository id.
            // Every other value gets 0x72 followed by the Java repository id. Both still write the
            // flags and any codebase.
            if (rmiIIOPValue == EncoderOutputStream.PREVIOUS_WRITE) {
                write_octet((byte) 0x30);
            } else {
                write_octet((byte) 0x72);
            }
            if (mustChunk)
                writeFlags(true, false, theClass);
            else
                writeFlags(false, false, theClass);

            if (rmiIIOPValue != EncoderOutputStream.PREVIOUS_WRITE)
                writeRepositoryId(RepositoryId.createForJavaType(theClass, getOldSUID(), getPartnerMajor(), getPartnerMinor()));

            // Both the replacement and the original map to the same sequence number, so a later
            // reference to either becomes an indirection. Example: A replaced by B at sequence 5
            // registers A to 5 and B to 5.
            updateIndirectionTable(valueIndirectionSequence++, replacementObject, object);

            // Remembered so that the next value of this class can take the short header.
            previousOSC = currentOSC;
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "setting previousOSC to class " + previousOSC.getType(), CLASS, "fastWriteVal1135");
            currentObject = replacementObject;
            return EncoderOutputStream.PENDING_WRITE;
        }
    }



    @Override
    public void write_value(Serializable object, BoxedValueHelper factory) {
        try {

            if (object == null) {
                write_octet((byte) 0x71);
                return;
            }
            int indirection = -1;
            if (valueCache != null) {
                indirection = valueCache.get(object);
                if (indirection != -1) {
                    writeIndirection(indirection);
                    return;
                }
            }

            // A pre-built serializer takes precedence over the given helper for the types it
            // covers.
            Serializer sz = getPreBuiltSerializer(object.getClass());
            if (sz != null) {

                try {
                    updateIndirectionTable(valueIndirectionSequence++, object, object);
                    write_octet(sz.getValueTag());
                    sz.write(encoderStream, object, null);
                    return;
                } catch (IOException ex) {
                    MARSHAL mk = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                    mk.initCause(ex);
                    throw mk;
                }
            }

            boolean localMustChunk = mustChunk;

            write_octet((byte) 0x72);

            if (localMustChunk)
                writeFlags(true, false, object.getClass());
            else
                writeFlags(false, false, object.getClass());

            // The helper supplies the repository id. The value is registered after the id and
            // before its state, so a reference back to it inside the state becomes an indirection.
            writeRepositoryId(factory.get_id());
            updateIndirectionTable(valueIndirectionSequence++, object, object);
            factory.write_value(encoderStream, object);

        } catch (OutOfMemoryError ex) {
            Trc.ffdc("Caught OOM: " + ex, CLASS, "write_value(Serializable,BoxedValueHelper):1186");
            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(), 1229126021, CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public final void start_block() {
        // Aligns to 4 bytes and reserves a zero size at the block start; end_block later patches
        // it through rewriteBlockSize.
        align(4);
        writeBlockSizeHere(0);

        inBlock = true;
    }

    protected abstract void rewriteBlockSize(int index, int blockSize);

    @Override
    boolean getStartNewChunk() {
        return inBlock;
    }

    @Override
    void setStartNewChunk(boolean newBlockValue) {
        inBlock = newBlockValue;
    }

    @Override
    public final void start_value(String s) {
        // Sets mustChunk so that later values in this stream are written chunked. A block is
        // opened, with the byte 0x78 in front of it, only when none is open, so a nested
        // start_value inside an open block writes nothing.
        mustChunk = true;

        if (!inBlock) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "starting block at " + Integer.toHexString(get_offset()), CLASS, "start_value1225");

            write_octet((byte) 0x78);

            start_block();
        }
    }

    @Override
    public final void end_value() {
        // Any open block is closed first, so the 0x79 end byte lies outside the counted block.
        if (inBlock) {
            this.end_block(0);
        }

        if (Trc.enabled())
            Trc.info(Trc.FINEST, " ending value at " + Integer.toHexString(get_offset()), CLASS, "end_value1238");
        write_octet((byte) 0x79);
    }

    @Override
    public final void end_block(int i) {
        // A no-op when no block is open, which lets close and end_value call it unconditionally.
        if (!this.inBlock) {
            return;
        }

        if (Trc.enabled())
            Trc.info(Trc.FINEST, " remainder " + Integer.toHexString(i), CLASS, "end_block1249");

        // inBlock is cleared before the size is patched. The remainder from the caller goes to
        // rewriteBlockSize as its first argument, and the remembered position is then dropped.
        inBlock = false;

        rewriteBlockSize(i, 0);

        forgetBlockSizePosition();
    }



    @Override
    public void write_boolean_array(boolean[] b, int x, int z) {
        if (b == null) {
            throw new BAD_PARAM("Null Param (7) - boolean array", 1229124103, CompletionStatus.COMPLETED_MAYBE);
        }
        // x is the start index and z the count. A count of zero or less writes nothing, and
        // indexes past the array end throw ArrayIndexOutOfBoundsException.
        if (z > 0) {
            for (int i = 0; i < z; ++i) {
                writeBoolean(b[x + i]);
            }
        }
    }


    @Override
    public void write_short_array(short[] s, int off, int len) {
        if (s == null) {
            throw new BAD_PARAM("Null Param (10) - short_array", 1229124106, CompletionStatus.COMPLETED_MAYBE);
        }
        if (len > 0) {
            // Each element is written with the stream's byte order; a length of zero or less
            // writes nothing.
            for (int i = 0; i < len; ++i) {
                writeShort(s[off + i], littleEndian);
            }
        }
    }


    @Override
    public void write_ushort_array(short[] s, int offset, int length) {
        write_short_array(s, offset, length);
    }


    @Override
    public void write_long_array(int[] l, int off, int len) {
        if (l == null) {
            throw new BAD_PARAM("Null Param (11) - ushort_array", 1229124107, CompletionStatus.COMPLETED_MAYBE);
        }
        if (len > 0) {
            // Array elements are written as varints, while float arrays below use fixed 4-byte
            // writes.
            for (int i = 0; i < len; ++i) {
                write_longInVarint(l[off + i]);
            }
        }
    }


    @Override
    public void write_ulong_array(int[] l, int off, int len) {
        write_long_array(l, off, len);
    }

    @Override
    public void write_longlong_array(long[] ll, int off, int len) {

        if (ll == null) {
            throw new BAD_PARAM("Null Param (12) - ulong_array", 1229124108, CompletionStatus.COMPLETED_MAYBE);
        }

        if (len > 0) {
            // Each 64-bit element is written in the varint form.
            for (int i = 0; i < len; ++i) {
                write_longlongInVarint(ll[off + i]);
            }
        }
    }


    @Override
    public void write_ulonglong_array(long[] x, int y, int z) {
        write_longlong_array(x, y, z);
    }


    @Override
    public void write_float_array(float[] f, int off, int len) {
        if (f == null) {
            throw new BAD_PARAM("Null Param (13) - ulonglong_array", 1229124109, CompletionStatus.COMPLETED_MAYBE);
        }
        if (len > 0) {
            // Each float is written as its IEEE 754 bits in a fixed 4-byte word with the stream's
            // byte order, not as a varint.
            for (int i = 0; i < len; ++i) {
                writeLong(Float.floatToIntBits((f[off + i])), littleEndian);
            }
        }
    }


    @Override
    public void write_double_array(double[] d, int off, int len) {
        if (d == null) {
            throw new BAD_PARAM("Null Param (14) - double_array", 1229124110, CompletionStatus.COMPLETED_MAYBE);
        }

        if (len > 0) {
            // Each double is written as its IEEE 754 bits in a fixed 8-byte word.
            for (int i = 0; i < len; ++i) {
                writeLongLong(Double.doubleToLongBits((d[off + i])), littleEndian);
            }
        }
    }

    @Override
    public final void write_string_array(String[] s, int offset, int length) {
        if (s == null) {
            throw new BAD_PARAM("Null Param (15) - string_array", 1229124111, CompletionStatus.COMPLETED_MAYBE);
        }
        // A length of zero or less writes nothing, because the loop condition fails at once.
        for (int i = 0; i < length; i++) {
            write_string(s[i + offset]);
        }
    }



    @Override
    public final void write_any_array(Any[] a, int offset, int length) {
        // Each element goes through write_any, so a null element throws BAD_PARAM after the
        // earlier elements have been written.
        for (int i = 0; i < length; i++) {
            write_any(a[i + offset]);
        }
    }


    @Override
    public final void reset() {
        // end_flag is reset only when the subclass reports that it reset its buffer data.
        if (resetBufferData()) {
            end_flag = 0;
        }

    }


    // Initializes the data held by the buffer. Used when the buffer is reset.
    protected abstract boolean resetBufferData();


    private final void updateValueCache(int indirectionTableIndex, Object key) {
        // Does not check for an existing entry. Every caller looks the key up first and adds only
        // on a miss, so each object is registered once.
        valueCache.add(key, indirectionTableIndex);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, " adding value of class -> " + key.getClass() + " at location --> " + Integer.toHexString(indirectionTableIndex), CLASS, "updateValueCache1408");
    }

    private final void updateIndirectionTable(int indirectionTableIndex, Object indirectionKey, Object indirectionValue) {

        // The identity table is created on the first registration, so streams that write no values
        // never allocate it.
        if (valueCache == null) {
            valueCache = new IdentityHashtable();
        }

        updateValueCache(indirectionTableIndex, indirectionKey);
        // Registers the second object only when it is a different instance. For a value written
        // without replacement, this avoids a duplicate entry for the same key.
        if (indirectionValue != indirectionKey) {
            updateValueCache(indirectionTableIndex, indirectionValue);
        }
    }



    private final void writeRepositoryId(String id) {
        final boolean useAlternativeRepIDEncoding = interop.useAlternativeRepIDEncoding.inUse();
        // With the alternative encoding, the id is unescaped first, and both the cache lookup and
        // the bytes use the unescaped form.
        if (useAlternativeRepIDEncoding) {
            id = RepositoryId.unescape(id);
        }
        int indirection = -1;
        // A cache hit writes only the repository-id indirection; the encoding below is skipped.
        if (repositoryIdCache != null) {
            indirection = repositoryIdCache.get(id);
            if (indirection != -1) {
                writeRepIdIndirection(indirection);
                return;
            }
        }

        byte[] idData = null;

        if (!useAlternativeRepIDEncoding) {
            // The Latin-1 bytes of an id are cached in RepositoryId by the id, so they are built
            // once per id rather than once per write.
            idData = RepositoryId.getByteArray(id);
            if (idData == null) {
                // Builds one byte per character plus a trailing zero. For example, "abc" gives 4
                // bytes with a last byte of 0, and 4 is written as the length.
                idData = new byte[id.length() + 1];
                char[] keyData = id.toCharArray();
                for (int i = 0; i < keyData.length; ++i) {
                    // Any character above 255 cannot be one byte, so the id is refused with
                    // INTERNAL, and no bytes of it are written.
                    if (keyData[i] > 255) {
                        throw new INTERNAL("Tried to marshal a Repository ID containing characters that are not part of the ISO Latin-1 character set. Repository ID=" + id, 1229125061, CompletionStatus.COMPLETED_NO);
                    }
                    idData[i] = (byte) keyData[i];
                }
                idData[idData.length - 1] = 0;
                RepositoryId.setByteArray(id, idData);
            }
        } else {
            idData = convertStringToTcsBytes(id);
        }
        final int len = idData.length;
        // The length, including the trailing zero in the Latin-1 form, is written as a varint
        // ahead of the bytes.
        write_longInVarint(len);

        if (repositoryIdCache == null)
            repositoryIdCache = new IdentityHashtable();

        // The id takes its sequence number before its bytes are written, in the same order the
        // reader meets them.
        repositoryIdCache.add(id, repIDIndirectionSequence++);

        write_octet_array(idData, 0, len, false);

    }

    protected abstract byte[] convertStringToTcsBytes(String result);

    /**
     * Unlike the identity caches, codebaseCache matches URLs with equals. A repeated URL is
     * written as an indirection to the offset saved the first time, which is the offset just past
     * the flag byte.
     */
    private final void write_codebase(String url, int offset) {
        Integer indirection = null;

        if (codebaseCache != null) {
            indirection = (Integer) codebaseCache.get(url);
        }
        if (indirection != null) {
            writeIndirection(indirection.intValue());
        } else {
            write_string(url);
            if (codebaseCache == null)
                codebaseCache = new Hashtable<>();
            codebaseCache.put(url, Integer.valueOf(offset));
        }
    }


    // Writes an IDLEntity as a value, marshalled through the write method of its Helper class.
    private void writeIDLEntity(IDLEntity value) {
        // Writes tag 0x74 with chunked flags, the value's sequence number and its repository id,
        // then lets the class's Helper write the state.
        Class myClass = value.getClass();
        String repository_id = RepositoryId.createForJavaType(myClass, false, getPartnerMajor(), getPartnerMinor());
        String helper_name = null;
        String codebase = Util.getCodebase(myClass);

        write_octet((byte) 0x74);
        writeFlags(true, false, myClass);
        updateIndirectionTable(valueIndirectionSequence++, value, value);

        writeRepositoryId(repository_id);

        try {
            String helper_postfix = "Helper";
            // The Helper is found by appending "Helper" to the class's full name, so class Foo
            // uses FooHelper, loaded with the value's codebase and class loader.
            helper_name = myClass.getName() + helper_postfix;

            ClassLoader cl = (myClass == null) ? null : myClass.getClassLoader();

            final Class<?> helperClass = Utility.loadClassForClass(helper_name, codebase, cl, myClass, cl);
            final Method helper_method;

            // getMethod needs a public static write whose parameters are exactly OutputStream and
            // the value's own class. A Helper taking a supertype is not found, and the resulting
            // NoSuchMethodException arrives here as a PrivilegedActionException.
            final Class[] myClassArray = new Class[2];
            myClassArray[0] = OutputStream.class;
            myClassArray[1] = myClass;
            helper_method = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod("write", myClassArray);
                }
            });

            // The Helper writes onto encoderStream, the outer stream, not onto this writer
            // directly.
            helper_method.invoke(null, new Object[] { encoderStream, value });
        } catch (ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "writeIDLEntity:1544");
            MARSHAL mk = new MARSHAL("ClassNotFoundException: " + e.getMessage(), 1229125798, CompletionStatus.COMPLETED_NO);
            mk.initCause(e);
            throw mk;
        } catch (PrivilegedActionException e) {
            // The wrapped exception, usually NoSuchMethodException from the lookup, becomes the
            // cause of the MARSHAL.
            Exception rootEx = e.getException();
            Trc.ffdc(rootEx, CLASS, "writeIDLEntity:1552");
            MARSHAL mk = new MARSHAL("PrivilegedActionException:" + rootEx.getMessage(), 1229125799, CompletionStatus.COMPLETED_NO);
            mk.initCause(rootEx);
            throw mk;
        } catch (IllegalAccessException e) {
            Trc.ffdc(e, CLASS, "writeIDLEntity:1559");
            MARSHAL mk = new MARSHAL("IllegalAccessException :" + e.getMessage(), 1229125800, CompletionStatus.COMPLETED_NO);
            mk.initCause(e);
            throw mk;
        } catch (InvocationTargetException e) {
            Throwable rootEx = e.getTargetException();
            // A BAD_PARAM from the Helper is rethrown unchanged, and ThreadDeath is never wrapped.
            // Other Errors, and checked and runtime exceptions, become MARSHAL.
            if (rootEx instanceof BAD_PARAM) {
                Trc.ffdc((Exception) rootEx, CLASS, "writeIDLEntity:1568");
                throw (BAD_PARAM) rootEx;
            } else if (rootEx instanceof ThreadDeath) {
                throw (ThreadDeath) rootEx;
            } else if (!(rootEx instanceof Exception)) {
                Trc.ffdc(rootEx + ":" + rootEx.getMessage(), CLASS, "writeIDLEntity:1576");
                MARSHAL mk = new MARSHAL("InvocationTargetException:" + rootEx.getMessage(), 1229125801, CompletionStatus.COMPLETED_NO);
                mk.initCause(rootEx);
                throw mk;
            } else {
                Trc.ffdc((Exception) rootEx, CLASS, "writeIDLEntity:1574");
                MARSHAL mk = new MARSHAL("InvocationTargetException:" + rootEx.getMessage(), 1229125801, CompletionStatus.COMPLETED_NO);
                mk.initCause(rootEx);
                throw mk;
            }
        }
    }


    // Writes the state of an IDL value through its own marshalling methods or its helper.
    private void writeIDLValue(Serializable value, String id) {
        // The checks run in order, so a value that is both StreamableValue and CustomValue is
        // written by _write. Other values use the BoxedValueHelper that Utility.getHelper finds
        // for the class and id.
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._write(encoderStream);
        } else if (value instanceof CustomValue) {
            ((CustomValue) value).marshal(encoderStream);
        } else {
            Class myClass = value.getClass();
            BoxedValueHelper myHelper = Utility.getHelper(myClass, null, id);
            myHelper.write_value(encoderStream, value);
        }
    }

    private void writeClass(String id, Class x) {
        // A Class value gets tag 0x76 and flags with no class, so no codebase is sent, and
        // chunking follows the current mustChunk.
        write_octet((byte) 0x76);

        if (mustChunk) {
            writeFlags(true, false, null);
        } else {
            writeFlags(false, false, null);
        }

        updateIndirectionTable(valueIndirectionSequence++, x, x);

        Utility.writeClassValue(encoderStream, x);

    }

    private void writeValueBase(ValueBase x, Class c) {
        // ValueBase values are always written chunked. The first truncatable id serves both as the
        // repository id and as the id used to find a helper when the value has no marshalling
        // methods of its own.
        write_octet((byte) 0x74);
        writeFlags(true, false, c);
        updateIndirectionTable(valueIndirectionSequence++, x, x);
        String stype = x._truncatable_ids()[0];

        writeRepositoryId(stype);

        writeIDLValue(x, stype);

    }

    @Override
    public void write_Abstract(Object value_base) {
        this.write_abstract_interface(value_base);
    }

    /**
     * Equivalent to calling <code>
     * write_value (value, (String)null);</code>.
     */
    @Override
    public void write_Value(java.io.Serializable value) {
        this.write_value(value);
    }

    @Override
    public void close() {
        // Ends any open block and drops the per-stream caches and the current object. The value
        // handler is reset and released here without going back to the pool, while previousOSC and
        // codebaseCache are left as they are.
        end_block(0);

        typeMap = null;

        currentObject = null;
        if (valueCache != null)
            valueCache = null;
        if (valueHandler != null) {
            valueHandler.reset();
            valueHandler = null;
        }
        serializedFieldsInfo = null;
        repositoryIdCache = null;
    }

    /**
     * A chain node storing the key's identity hash code, so lookups compare hashes before
     * identity.
     */
    private static class IdentityHashtableEntry {
        int hash;

        Object key;

        int value;

        IdentityHashtableEntry next;

        public IdentityHashtableEntry(int hash, Object key, int value, IdentityHashtableEntry next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    /**
     * Lower limit for the number of doublings a later rehash applies.
     */
    private static byte MIN_REHASH_FACTOR = 1;

    /**
     * A chained hash table from object identity to int. get uses -1 to mean absent, so -1 must not
     * be stored as a value. The default of 101 buckets with load factor 1.0 gives a threshold of
     * 101 entries.
     */
    private static final class IdentityHashtable {
        private byte rehash_factor = 4;

        private transient IdentityHashtableEntry[] table;

        private transient int count;

        private int threshold;

        private float loadFactor;

        protected Thread ownerThread = null;

        public IdentityHashtable(int initialCapacity, float loadFactor) {
            // A capacity of zero or less, or a load factor of zero or less, would break the bucket
            // arithmetic or the threshold, so both are refused.
            if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
                throw new IllegalArgumentException();
            }
            this.loadFactor = loadFactor;
            table = new IdentityHashtableEntry[initialCapacity];
            threshold = (int) (initialCapacity * loadFactor);
        }

        public IdentityHashtable(int initialCapacity) {
            this(initialCapacity, 1.0F);
        }

        public IdentityHashtable() {
            this(101, 1.0F);
        }

        private int get(Object key) {
            IdentityHashtableEntry tab[] = table;
            int hash = System.identityHashCode(key);
            // Masking the sign bit keeps the bucket index non-negative for negative identity
            // hashes before the modulo.
            int index = (hash & 0x7FFFFFFF) % tab.length;
            for (IdentityHashtableEntry e = tab[index]; e != null; e = e.next) {
                // The cheap hash test is done first; the keys must then be the same instance,
                // never merely equal.
                if ((e.hash == hash) && (e.key == key)) {
                    return e.value;
                }
            }
            return -1;
        }

        // Moves the existing entries into a larger table.
        private void rehash() {
            int oldCapacity = table.length;
            IdentityHashtableEntry[] oldTable = table;

            // Each entry keeps its hash, so it is re-bucketed by the new capacity without calling
            // identityHashCode again.
            int newCapacity = getNewCapacity(oldCapacity);

            IdentityHashtableEntry[] newTable = new IdentityHashtableEntry[newCapacity];

            threshold = (int) (newCapacity * loadFactor);
            table = newTable;

            for (int i = oldCapacity; i-- > 0;) {
                for (IdentityHashtableEntry old = oldTable[i]; old != null;) {
                    IdentityHashtableEntry e = old;
                    old = old.next;

                    int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                    e.next = newTable[index];
                    newTable[index] = e;
                }
            }
        }

        // Grows fast on the first rehashes and more slowly on later ones.
        private int getNewCapacity(int oldCapacity) {
            // Doubles plus one rehash_factor times, then lowers the factor by 2, down to no less
            // than 1. From 101: 203, 407, 815 and 1631 on the first rehash, 3263 and 6527 on the
            // second, and one doubling per rehash after that.
            byte j = 1;
            int newCapacity = oldCapacity;

            while (j <= rehash_factor) {
                newCapacity = newCapacity * 2 + 1;
                j++;
            }

            rehash_factor = (byte) (rehash_factor - 2);

            if (rehash_factor <= MIN_REHASH_FACTOR) {
                rehash_factor = MIN_REHASH_FACTOR;
            }

            return newCapacity;
        }

        public void add(Object key, int value) {
            // Growth happens before insertion once count reaches threshold; with the defaults, the
            // 102nd add triggers the first rehash.
            if (count >= threshold) {
                // Rehash the table if the threshold is exceeded
                rehash();
            }

            IdentityHashtableEntry tab[] = table;
            int hash = System.identityHashCode(key);
            int index = (hash & 0x7FFFFFFF) % tab.length;
            // New entries go at the head of their bucket chain.
            tab[index] = new IdentityHashtableEntry(hash, key, value, tab[index]);
            ++count;
        }

        public void clear() {
            IdentityHashtableEntry tab[] = table;
            for (int index = tab.length; --index >= 0;) {
                IdentityHashtableEntry n;
                for (IdentityHashtableEntry e = tab[index]; e != null; e = n) {
                    n = e.next;
                    e.hash = 0;
                    e.key = null;
                    e.value = -1;
                    e.next = null;
                }
                tab[index] = null;
            }
            count = 0;
        }
    }

    /**
     * Java serialization of this stream is always refused with NotSerializableException, after it
     * is recorded through ffdc.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        NotSerializableException x = new NotSerializableException(getClass().getName());
        Trc.ffdc(x, CLASS, "writeObject:1670");
        throw x;
    }

    @Override
    public void writeSpecialPadding(int skipBytes) {
        // Writes skipBytes false booleans as filler; zero or a negative count writes nothing.
        for (int i = 0; i < (skipBytes); ++i)
            writeBoolean(false);
    }

    @Override
    public final boolean writeValueTagAndUpdateIndirectionForSchema(Object objectToWrite, byte vTag) {
        final String methodName = "writeValueTagAndUpdateIndirectionForSchema";

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, " vTag: " + Integer.toHexString(vTag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, methodName + "1686");
        }

        if (objectToWrite == null) {
            write_octet((byte) 0x71);
            return true;
        }

        int indirection = -1;
        if (valueCache != null) {
            indirection = valueCache.get(objectToWrite);
            if (indirection != -1) {
                writeIndirection(indirection);
                return true;
            }
        }
        prevMustChunk = mustChunk;
        updateIndirectionTable(valueIndirectionSequence++, objectToWrite, objectToWrite);
        write_octet(vTag);
        return false;
    }

    @Override
    final ObjectStreamClass getPreviousOSC() {
        return previousOSC;
    }

    /**
     * A field declared with the class of osc is written next (Serializer.writeObject). The field
     * starts without the "same type as the previous value" shortcut (tag 0x30), unless the
     * previous value was of the declared class itself; IDRReader.setOSC applies the same rule,
     * so both sides agree on when a 0x30 tag may come. (The declared class itself is not used as
     * the previous type: String and the other pre-built types must keep their own tags.)
     */
    @Override
    final void setOSC(ObjectStreamClass osc) {
        // Keeps previousOSC only when the declared class equals it. For example, previous type Foo
        // with a declared Foo field keeps the shortcut, while a declared Bar field, or a null osc,
        // clears it, so the next Foo value gets the full 0x72 header and repository id.
        if (previousOSC != null && (osc == null || previousOSC.getType() != osc.getType()))
            previousOSC = null;
    }
}
