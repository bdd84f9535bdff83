/*
 * Reads IIOP-encoded data from the EncoderInputStream held by the base class: primitives, narrow
 * and wide strings, object references, anys, TypeCodes and value types, with readMode choosing CDR
 * or IDR length framing. Each value starts with a one-byte tag that selects null, an indirection,
 * a pre-built serializer, or a full header whose class and repository ID are resolved here; values
 * needing a value handler come back as a pending marker that read_value completes with a pooled
 * handler. Lists of values, repository IDs and codebase URLs are kept by index for indirections.
 * Chunks are tracked by blockLength and inBlock, and values whose class cannot load are stepped
 * over using TypeCodes.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.PrincipalImpl;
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
import com.ibm.rmi.io.FastIndirectionException;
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
import com.ibm.rmi.io.RandomArraySerializer;
import com.ibm.rmi.io.RandomSerializer;
import com.ibm.rmi.io.Serializer;
import com.ibm.rmi.io.ShortArraySerializer;
import com.ibm.rmi.io.ShortSerializer;
import com.ibm.rmi.io.StackSerializer;
import com.ibm.rmi.io.StringArraySerializer;
import com.ibm.rmi.io.StringSerializer;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.VectorSerializer;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Reader for an IIOP Data stream.
 *
 * IDRReader implements reading of primitive and constructed types
 * as specified in the IDL to Java specification.
 * Custom value types, typecodes and any are also read here.
 */
public abstract class IDRReader extends DataValueReader {
    /**
     * Class name given as the source to each trace and ffdc call made by this reader.
     */
    private static final String CLASS = IDRReader.class.getName();
    // blockLength value while not inside a chunk
    private static final long NO_BLOCK = 2147483392L;
    /**
     * Pre-incremented before each new value is read, so starting at -1 gives the first value index
     * 0 and each later value the next slot in valueCacheList; indirection indexes and cached
     * MARSHAL markers refer to these same numbers.
     */
    private int valueIndirectionSequence; // Used for associating value indirections to values
    /**
     * Class of the last value whose header went through class resolution and did not end in
     * readIDLValue; a value tag of 48 reuses it instead of loading a class again, and setOSC
     * clears it when the declared field type differs.
     */
    private Class previousValueClass;
    /**
     * Repository ID paired with previousValueClass; a value tag of 48 takes it in place of reading
     * type information from the stream, and read_value(String) also sets it on its own.
     */
    private String previousRepositoryIDString;
    /**
     * Slots not yet filled are padded with PENDING_READ by addToValueCache, and
     * skipFieldsUsingTypeCode may store a MARSHAL in a slot so that a later indirection to that
     * unreadable value rethrows it instead of returning an object.
     */
    private List valueCacheList = new ArrayList(); // Values read, by indirection index
    /**
     * Each repository ID read in full is appended, and an indirection is looked up by its position
     * in this list; read_repositoryIds appends one further entry for a whole list of IDs, which
     * shifts the positions of everything after it.
     */
    private List repositoryIdList = new ArrayList(); // RepIDs read, by indirection index
    /**
     * Compared with 1 by read_string and read_wstring: 1 selects the fixed four-byte CDR length
     * framing, any other value the variable-length IDR framing; peekUserExceptionId forces IDR for
     * one read.
     */
    protected byte readMode; // 1 for CDR, otherwise IDR
    /**
     * Nesting depth of reads that hold the pooled value handler; the handler is borrowed on first
     * need and returned to ValueHandlerPool only when the depth falls back to 0, so values read
     * inside another value share one handler.
     */
    private short readValueCounter;
    /**
     * Filled only by read_codebase_URL, and its indirection indexes count codebases separately
     * from repository IDs.
     */
    private List codebaseList = new ArrayList(); // Codebases read, by indirection index
    /**
     * Set when start_block accepts a chunk length and cleared when a chunk is finished or skipped;
     * checkCustomDataAvailability and end_block check nothing while it is false.
     */
    private boolean inBlock; // true if reading block
    
    /**
     * Starts with no value index assigned and no previous value for a same-type tag to reuse; the
     * value handler is borrowed later, on the first value read.
     */
    protected IDRReader(EncoderInputStream orb_stream) {
        super(orb_stream);
        valueIndirectionSequence = -1;
        previousValueClass = null;
        previousRepositoryIDString = null;
        readValueCounter = 0;
    }
    
    /**
     * Any nonzero octet reads as true, not only 1.
     */
    @Override
    public final boolean read_boolean() {
        return read_octet() != 0;
    }
    
    @Override
    public final String read_string() {
        // CDR mode
        if (readMode == 1) {
            // CDR framing: a four-byte length that counts the terminating null; a length of 0
            // comes back as an empty array and so as the empty string.
            byte[] bb = readBytesForStringInCDR();
            if (bb == null)
                return null;
            if (bb.length < 1)
                return "";
            TcsToCharConverter convertor = getTcsCConverter();
            // Narrow strings are decoded with the negotiated TCS-C converter, which turns the
            // bytes into chars.
            return new String(convertor.convertFromByte(bb));
        }
        // IDR framing with a variable-length count; passing false means a count of -1 is not taken
        // as an indirection marker here.
        return readStringOrIndirection(false);
    }
    
    // This method is essentially the same as readRepIdOrIndirection,
    // but it is far enough different to warrant having its own.
    protected final String readStringOrIndirection(boolean bRepositoryID) {
        // With bRepositoryID true a count of -1 comes back as null, which tells read_codebase_URL
        // to read an indirection index next instead of text.
        byte[] stringBytes = readBytesForString(bRepositoryID);
        if (stringBytes == null)
            return null;
        if (stringBytes.length < 1)
            return "";
            
        // Convert using TCS-C
        TcsToCharConverter convertor = getTcsCConverter();
        return new String(convertor.convertFromByte(stringBytes));
    }
    
    @Override
    public Principal read_Principal() {
        // The principal is a long count followed by that many raw octets, stored unchanged as the
        // principal's name; no conversion is applied.
        int length = read_long();
        byte[] b = new byte[length];
        read_octet_array(b, 0, length);
        Principal p = new PrincipalImpl();
        p.name(b);
        return p;
    }
    
    /**
     * A field declared with the class of osc is read next (Serializer.readObject): the same rule
     * as IDRWriter.setOSC, the "same type as the previous value" state is kept only when the
     * previous value was of the declared class.
     */
    @Override
    void setOSC(com.ibm.rmi.io.ObjectStreamClass osc) {
        // Example: after a value of class Foo, a field declared as Foo keeps the state, so a
        // following tag 48 still resolves to Foo; a field declared as Bar, or a null osc, clears
        // both, after which tag 48 takes a null repository ID.
        if (previousValueClass != null && (osc == null || previousValueClass != osc.getType())) {
            previousValueClass = null;
            previousRepositoryIDString = null;
        }
    }

    @Override
    public String peekUserExceptionId() {
        // Looks ahead at the exception's repository ID without consuming it: IDR mode is forced
        // for the read, the stream is reset to its mark, and the saved mode is restored, so the
        // caller later reads the same bytes again in its own mode.
        byte saved = getMode();
        setMode((byte) 0); // IDR mode
        int start = encoderStream.mark();
        String userExceptionId = read_string();
        encoderStream.reset(start);
        setMode(saved);
        return userExceptionId;
    }
    
    @Override
    public int alignAndCheck(int alignment, int nSizeOfElmt) {
        // Same checks with no Aligner object; alignment is then done by the integer alone.
        return alignAndCheck(null, alignment, nSizeOfElmt);
    } //alignAndCheck
    
    /**
     * Perform alignment and check for available data before an I/O operation.
     * @return number of elements of size alignment that can be read
     */
    @Override
    public int alignAndCheck(Aligner aligner, int alignment, int nSizeOfElmt) {
        // Recorded before the chunk-end reset below, so it tells whether a chunk was open on
        // entry, not after this call closes it.
        boolean validSizeKnown = false;
        // Once the end of custom data has been flagged, every further read fails here instead of
        // consuming bytes that belong to what follows the custom data.
        if (customStreamEnd) {
            throw new MARSHAL("No more custom marshaled data", 1330446344,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (blockLength < NO_BLOCK) {
            validSizeKnown = true;
        }
        // With the index exactly at the chunk end the chunk is closed here, so the data that
        // follows is not measured against the finished chunk.
        if (blockLength == getBufferIndex()) {
            // Force reader to switch to next chunk
            blockLength = NO_BLOCK;
        }
        // Alignment comes before the size checks so they measure from the aligned index, not from
        // the unpadded one.
        if (alignment > 1) {
            toAlign(aligner, alignment);
        }
        // A zero-sized request still aligns but reads nothing and skips the custom-data checks
        // entirely.
        if (nSizeOfElmt == 0) {
            return 0;
        }
        // Only while custom-marshalled data is being read: inside a chunk the next alignment-sized
        // element must end within it, e.g. blockLength 100, index 98 and alignment 4 give 102,
        // which throws.
        if (customStreamLevel != 0) {
            if (blockLength < NO_BLOCK) {
                if (getBufferIndex() + alignment > blockLength) {
                    throw new MARSHAL("Not enough custom marshaled data in chunk",
                            1330446344, CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (validSizeKnown && customStreamLevel <= end_flag) {
                // A chunk was open on entry but has just been closed, and customStreamLevel is at
                // or below end_flag, so no custom data remains at this level.
                throw new MARSHAL("Not enough custom marshaled data in enclosure: "
                        + customStreamLevel + " & " + end_flag,
                        1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // The slice size equals the alignment, so the result counts alignment-sized units:
        // alignment 2 with 10 bytes requested and 6 left in the buffer returns 3.
        return availableData(alignment, nSizeOfElmt, alignment);
    }
    
    /**
     * Perform availability checking after alignment.
     * @return number of elements of nSizeOfSlice that can be read
     * @param nSizeOfElmt Number of bytes to read
     * @param alignment Requested <var>alignment</var>; passed on when the
     * buffer has to grow.
     * @param nSizeOfSlice size of one element
     */
    @Override
    public int availableData(int alignment, int nSizeOfElmt, int nSizeOfSlice) {
        // nRemaining keeps the requested byte count unchanged, while nMaxRemaining is cut down to
        // what the buffer actually holds.
        final int nRemaining = nSizeOfElmt;
        int nMaxRemaining = nSizeOfElmt;
        final int bufferIndex = getBufferIndex();
        // Not even one slice fits: a fragmented message moves to its next buffer, otherwise the
        // buffer is asked to grow; a MARSHAL from either is rethrown with a new message and minor
        // code.
        if (bufferIndex + nSizeOfSlice > getSize()) {
            try {
                if (fragmentable) {
                    encoderStream.getNextBuffer();
                    if (blockLength != NO_BLOCK) {
                        // blockLength is an absolute buffer index, so it is shifted by the index
                        // change across the buffer switch: blockLength 120 at index 110 becomes 22
                        // when the new buffer resumes at index 12.
                        blockLength = blockLength - bufferIndex + getBufferIndex();
                    }
                } else {
                    encoderStream.grow(alignment, nSizeOfElmt);
                }
            } catch (final MARSHAL m) {
                throw new MARSHAL("No available data: " + m.getMessage(),
                        1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        final int newBufferIndex = getBufferIndex();
        // Cap to the bytes actually left in the buffer, which may be the newly fetched one.
        if (newBufferIndex + nRemaining > getSize()) {
            nMaxRemaining = getSize() - newBufferIndex;
        }
        // Round down to whole slices: 7 bytes left with slices of 2 gives 6 bytes, so 3 elements.
        nMaxRemaining -= nMaxRemaining % nSizeOfSlice;
        return nMaxRemaining / nSizeOfSlice;
    }
    
    @Override
    public final char read_char() {
        // One byte, with no alignment, decoded with TCS-C; only the first decoded char is
        // returned.
        alignAndCheck(1, 1);
        byte b = fast_read_byte();
        byte[] bb = { b };
        TcsToCharConverter convertor = getTcsCConverter();
        return convertor.convertFromByte(bb)[0];
    }
    
    @Override
    public final short read_ushort() {
        // Unsigned IDL types share the signed Java type of the same width, so the bits are
        // returned unchanged and callers must treat them as unsigned.
        return read_short();
    }
    
    @Override
    public final int read_ulong() {
        return read_long();
    }
    
    @Override
    public long read_longlong_from_long() {
        long h, l;
        // The two 32-bit halves come in stream order, so the low word comes first when the stream
        // is little-endian.
        if (littleEndian) {
            // The mask stops sign extension: with high word 1 and low word 0xFFFFFFFF the result
            // is 0x1FFFFFFFF, while an unmasked low word would be -1 and the OR would give -1.
            l = read_long() & 0xFFFFFFFFL;
            h = (long) read_long();
            h <<= 32;
        } else {
            h = (long) read_long();
            h <<= 32;
            l = read_long() & 0xFFFFFFFFL;
        }
        return h | l;
    }
    
    @Override
    public final long read_ulonglong() {
        return read_longlong();
    }
    
    @Override
    public float read_float() {
        // Raw IEEE bits from a 32-bit read; read_double does the same with a 64-bit read.
        return Float.intBitsToFloat(read_long());
    }
    
    @Override
    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }
    
    //***************************************************************
    //
    //    Implementation methods reading simple types
    //
    //***************************************************************
    
    protected final String readRepIdOrIndirection() {
        // Same framing as readBytesForString with bRepositoryID true, so null means an indirection
        // and read_repositoryId then reads its index.
        byte[] repIDBytes = readBytesForString(true);
        if (repIDBytes == null)
            return null;
            
        if (repIDBytes.length < 1)
            return "";
            
        String repositoryID;
        // With the alternative encoding the ID is decoded with TCS-C and passed through
        // RepositoryId.escape; otherwise it is decoded as ISO 8859-1 whatever code set was
        // negotiated.
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            TcsToCharConverter convertor = getTcsCConverter();
            repositoryID = RepositoryId.escape(new String(convertor.convertFromByte(repIDBytes)));
        } else {
            // RepID is ISO 8859-1 (code set 0x00010001)
            TcsToCharConverter convertor = TcsToCharConverter.getConverter(65537);
            repositoryID = new String(convertor.convertFromByte(repIDBytes));
        }
        return repositoryID;
    }
    
    @Override
    public TypeCode read_TypeCode() {
        // The TypeCode is read straight from the encoder stream, not through this reader's own
        // methods.
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }
    
    @Override
    public Any read_any() {
        Any any = null;
        any = orb.create_any();
        // The octet before the TypeCode is read and dropped; the Any then reads its own value from
        // the stream as the TypeCode describes.
        read_octet(); // skip the leading octet
        TypeCodeImpl type_code = TypeCodeImpl.readTypeCode(encoderStream, null);
        
        any.read_value(encoderStream, type_code);
        return any;
    }
    
    @Override
    public Object fast_readAnyOpt() {
        // Differs from readAnyOpt: a long offset follows the leading octet and is passed to
        // readTypeCode, and value kinds go through fast_read_value, which can hand back
        // PENDING_READ for the caller to finish instead of a complete value.
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "fast_readAnyOpt:492");
        }
        read_octet(); // skip the leading octet
        int optOff = read_long();
        TypeCode type_code = TypeCodeImpl.readTypeCode(encoderStream, optOff, null);
        int kind = type_code.kind().value();
        // Only value, value box, object reference and abstract interface kinds are accepted; a
        // value box is read the same way as a value, and any other kind raises MARSHAL.
        if (kind == TCKind._tk_value) {
            return fast_read_value();
        }
        if (kind == TCKind._tk_value_box) {
            return fast_read_value();
        }
        if (kind == TCKind._tk_objref) {
            return read_Object();
        }
        if (kind == TCKind._tk_abstract_interface) {
            return fast_read_abstract_interface();
        }
        throw new MARSHAL("Unexpected type in any", 1229125810,
                CompletionStatus.COMPLETED_NO);
    }
    
    @Override
    public Object readAnyOpt() {
        // Value kinds here go through read_value, so a value that needs the value handler is
        // completed before this returns.
        read_octet(); // skip the leading octet
        TypeCode type_code = TypeCodeImpl.readTypeCode(encoderStream, null);
        int kind = type_code.kind().value();
        if (kind == TCKind._tk_value) {
            return read_value();
        }
        if (kind == TCKind._tk_value_box) {
            return read_value();
        }
        if (kind == TCKind._tk_objref) {
            return read_Object();
        }
        if (kind == TCKind._tk_abstract_interface) {
            return read_abstract_interface();
        }
        throw new MARSHAL("Unexpected type " + kind + " in any", 1229125804,
                CompletionStatus.COMPLETED_NO);
    }
    
    @Override
    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }
    
    @Override
    public org.omg.CORBA.Object read_Object(Class expectedType) {
        // The IOR is read first in every case; expectedType only decides how the reference is
        // built from it.
        IOR ior = getIOR();
        ior.read(encoderStream);
        // A non-ObjectImpl expected type gets a stub from InterfaceClassToStubClassInfoCache,
        // narrowed to that type; a DynamicStub type is replaced by its first interface before the
        // lookup.
        if (expectedType != null && !ObjectImpl.class.isAssignableFrom(expectedType)) {
            if (DynamicStub.class.isAssignableFrom(expectedType)) {
                expectedType = expectedType.getInterfaces()[0];
            }
            return (org.omg.CORBA.Object) PortableRemoteObject.narrow(
                    InterfaceClassToStubClassInfoCache.createNewObjRef(expectedType, ior,
                            ior.getCodebase(), ior.getTypeId(), this), expectedType);
        }
        // Null or ObjectImpl expected types are handed to newObjRef with the IOR.
        return newObjRef(ior, expectedType, null);
    }
    
    //---------------
    //    Methods that are associated with reading value types or arrays of value types
    //---------------
    
    /**
     * Ensure that there are at least size bytes in the current chunk.
     *
     * Data is assumed to have been aligned correctly at the type
     * applicable to the array element.
     *
     * @param size The size in bytes of the elements to be read.
     */
    protected final void checkCustomDataAvailability(int size) {
        // Data outside a chunk is not bounded here; inside one, blockLength 64, index 60 and size
        // 8 give 68, which throws.
        if (inBlock) {
            if (getBufferIndex() + size > blockLength) {
                throw new MARSHAL("Not enough custom marshaled data in chunk",
                        1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }
    
    /**
     * Read the containing block length and skip the block header bytes.
     */
    private void start_block() {
        // NO_BLOCK is set first so that the alignAndCheck of the length word is not measured
        // against a previous chunk's end.
        blockLength = NO_BLOCK;
        // align and read long through alignAndCheck() method
        alignAndCheck(null, 4, 4);
        blockLength = read_long();
        // Only a length above 0 and below NO_BLOCK starts a chunk; it becomes an absolute end
        // index, e.g. a length of 16 read when the index reaches 40 gives blockLength 56.
        if (blockLength > 0 && blockLength < NO_BLOCK) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "start block index_hex " + Integer.toHexString(get_offset())
                        + " blocklength_hex " + Long.toHexString(blockLength), CLASS,
                        "start_block597");
            }
            blockLength += getBufferIndex();
            inBlock = true;
        } else {
            // Not a block length, step back over it
            blockLength = NO_BLOCK;
            // The four bytes were not a chunk length, so the index steps back over them and they
            // are read again as whatever follows.
            skip(-4);
        }
    } //start_block
    
    /**
     * Called at end of a value to ensure that the end of all blocks has been reached.
     */
    @Override
    public void end_block() {
        // Nothing to check when no chunk was opened by start_block.
        if (!inBlock) {
            return;
        }
        // The chunk must be consumed exactly: blockLength 56 with the index at 52 throws, and only
        // an exact match closes the chunk and clears inBlock.
        if (blockLength != NO_BLOCK) {
            // In a block
            if (blockLength == getBufferIndex()) {
                // At end of block
                blockLength = NO_BLOCK;
                inBlock = false;
            } else {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset "
                        + getBufferIndex(), 1229125854,
                        CompletionStatus.COMPLETED_NO);
            }
        }
    } //end_block
    
    //---------------
    //    Methods that are associated with reading value types
    //---------------
    
    //
    // Skip over the rest of a value: skip to the end of the current chunk,
    // then skip nested chunks (tag 120) and nested values until the end tag (121).
    // Values whose class cannot be loaded are skipped using their type description.
    private void skipToEndOfValue() {
        final String METHOD = "skipToEndOfValue";
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, METHOD);
        }
        // The unread remainder of the open chunk is discarded before looking for further tags.
        if (blockLength != NO_BLOCK) {
            skipToEndOfChunk();
            inBlock = false;
        }
        while (true) {
            // The position before the tag is marked on this reader when it reports available data,
            // otherwise on the encoder stream, so the tag can be pushed back if it begins a nested
            // value.
            boolean useReader = false;
            int start = -1;
            try {
                if (available() > 0) {
                    useReader = true;
                    start = mark();
                }
            } catch (IOException ioe) {
                useReader = false;
            }
            if (!useReader) {
                start = encoderStream.mark();
            }
            byte nextTag = read_octet();
            
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "nextValue " + Integer.toHexString(nextTag), CLASS,
                        METHOD + "653");
            }
            
            if (nextTag == 121) {
                inBlock = false;
                return;
            }
            // start_block reads the nested chunk's length, then the chunk's whole contents are
            // skipped and the loop goes on to the next tag.
            if (nextTag == 120) {
                start_block();
                skipToEndOfChunk();
                inBlock = false;
                continue;
            }
            // Any other tag begins a nested value: the stream is reset to before the tag so the
            // value is read from its first byte; tags 0 and 1 are read as abstract interface
            // discriminators, any other through read_value, and the loop then resumes.
            try {
                if (useReader) {
                    reset(start);
                } else {
                    encoderStream.reset(start);
                }
                if (nextTag != 0 && nextTag != 1) {
                    read_value();
                    continue;
                }
                read_abstract_interface();
            } catch (MARSHAL m) {
                // May be single field
                TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_value);
                // A read failure is handed to skipFieldsUsingTypeCode with a bare value TypeCode;
                // it rethrows the MARSHAL unless a ClassNotFoundException lies beneath it, and a
                // ClassNotFoundException it raises is wrapped in a new MARSHAL.
                try {
                    skipFieldsUsingTypeCode(m, tc);
                } catch (ClassNotFoundException cfe) {
                    MARSHAL mm = new MARSHAL();
                    mm.initCause(cfe);
                    throw mm;
                }
            }
        } //while
    }
    
    //
    // Skip the rest of the current chunk.
    private void skipToEndOfChunk() {
        // Bytes to the chunk end, computed from the absolute blockLength; 0 or less means the
        // chunk is already consumed.
        int bytesLeftInChunk = (int) (blockLength - getBufferIndex());
        if (bytesLeftInChunk <= 0) {
            return;
        }
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "Number of bytes to skip " + Integer.toHexString(bytesLeftInChunk),
                    CLASS, "skipToEndOfChunk700");
        }
        
        // All of it lies in the current buffer, so one skip is enough.
        if (bytesLeftInChunk < getSize() - getBufferIndex()) {
            skip(bytesLeftInChunk);
        } else {
            // keep skipping whatever data is available until the chunk is consumed
            int bytesSkiped = 0;
            int remainingBytes = bytesLeftInChunk;
            // Otherwise skip buffer by buffer: with 300 bytes left and 100 in the buffer,
            // alignAndCheck reports 100 and those are skipped; on the next pass it moves to the
            // next buffer and reports what that holds, until the total reaches 300.
            while (bytesSkiped < bytesLeftInChunk) {
                int bufferIndex = 0;
                // When the buffer holds more than what remains, only the remainder is taken.
                if (getSize() - getBufferIndex() > remainingBytes) {
                    bufferIndex = remainingBytes;
                } else {
                    bufferIndex = alignAndCheck(1, remainingBytes);
                }
                skip(bufferIndex);
                bytesSkiped += bufferIndex;
                remainingBytes = bytesLeftInChunk - bytesSkiped;
            }
            
        }
    }
    
    //---------------
    //    Methods that are associated with reading abstract interface types
    //---------------
    
    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }
    
    @Override
    public Object read_abstract_interface(Class clz) {
        String METHOD = "read_abstract_interface";
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, METHOD + ":736");
        }
        // 1: object reference, 0: value
        byte discriminator = read_octet();
        // The discriminator decides the encoding: 1 reads an object reference typed by clz, 0
        // reads a value through read_value, where clz plays no part.
        if (discriminator == 1) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, clz == null ? null : clz.getName(), CLASS, METHOD + ":753");
            }
            return read_Object(clz);
        }
        if (discriminator == 0) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, clz == null ? null : clz.getName(), CLASS, METHOD + ":758");
            }
            return read_value();
        }
        // Any other discriminator means the two sides disagree on how the interface is encoded;
        // the offset reported is that of the discriminator byte itself.
        MARSHAL ma = new MARSHAL("Incompatibility between Stub and Tie 0x" + Integer.toHexString(discriminator)
                + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125878, CompletionStatus.COMPLETED_NO);
        Trc.ffdc(ma, CLASS, METHOD + ":767");
        throw ma;
    }
    
    /**
     * Reads one value of any type; the header is parsed by fast_read_value_ludcl, and the value
     * handler is used only when that returns a PendingReadMarker.
     */
    @Override
    public Serializable read_value() {
        Serializable result = null;
        boolean bpop = false;
        try {
            // Counted before the header read so that reads nested inside the value handler do not
            // return the pooled handler early.
            readValueCounter++;
            // Read the initial value tag, etc.
            result = fast_read_value_ludcl(true);
            // Null, indirections, pre-built serializer values, class values and IDL values are
            // already complete and are returned as they are.
            if (!(result != null && result.getClass() == PendingReadMarker.class)) {
                return result;
            }
            // Records whether the header read pushed a class loader, so the finally block pops it
            // on J9.
            bpop = ((PendingReadMarker) result).popLudcl;
            // Nested values read by the handler overwrite valueIndirection, so the outer value's
            // index is saved here and restored before caching.
            int currentValueIndirection = valueIndirection;
            boolean currentPrevIsChunked = prevIsChunked;
            if (valueHandler == null) {
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            
            try {
                // The handler gets the stream, this value's index, and the valueClass and
                // repositoryIDString that the header read left in the fields.
                result = valueHandler.readValue(encoderStream, valueIndirection, // The valueIndirection for the value in the stream
                        valueClass, repositoryIDString, null);
            } catch (CancelRequestException crex) {
                throw crex;
            } catch (NO_IMPLEMENT noImple) {
                Trc.ffdc(noImple, CLASS, "read_value:805");
                if (classNotFound != null) {
                    noImple.initCause(classNotFound);
                    classNotFound = null;
                }
                throw noImple;
            } catch (Exception e) {
                // catch the unexpected errors from the value handler
                Trc.ffdc(e, CLASS, "read_value:812");
                MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125782, CompletionStatus.COMPLETED_NO);
                ma.initCause(e);
                throw ma;
            } catch (OutOfMemoryError e) {
                Trc.ffdc(e.toString(), CLASS, "read_value:820");
                NO_MEMORY nm = new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126017, CompletionStatus.COMPLETED_NO);
                nm.initCause(e);
                throw nm;
            } catch (Error e) {
                Trc.ffdc(e.toString(), CLASS, "read_value:828");
                MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125783, CompletionStatus.COMPLETED_NO);
                ma.initCause(e);
                throw ma;
            }
            
            // Restore the indirection of the outer most value
            valueIndirection = currentValueIndirection;
            
            // Cached at the restored index so later indirections to this value find the finished
            // object.
            addToValueCache(result);
        } finally {
            // Only the outermost read returns the handler to the pool; nested reads leave it for
            // their caller.
            readValueCounter--;
            if (0 == readValueCounter && null != valueHandler) {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
            // A loader pushed while reading this value's header is popped, but only on J9.
            if (bpop && isJ9VM)
                popLUDCL();
        }
        return result;
    } // readValue()
    
    // Serializers for value tags of types with a pre-built serializer
    private Serializer getPreBuiltSerializer(byte vTag) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, Byte.valueOf(vTag), CLASS, "getPreBuiltSerializer(vTag)");
        }
        Serializer s = null;
        // Maps value tags to shared serializer instances; an unmatched tag gives null, which tells
        // callers to read a full value header. Tag 82 maps to EnumSerializer, which callers read
        // through readFromClass rather than read.
        switch (vTag) {
            case -126:
                s = ObjectArraySerializer.getInstance();
                break;
            case -125:
                s = Object2DArraySerializer.getInstance();
                break;
            case 64:
                s = ByteSerializer.getInstance();
                break;
            case 65:
                s = ShortSerializer.getInstance();
                break;
            case 66:
                s = CharacterSerializer.getInstance();
                break;
            case 67:
                s = IntegerSerializer.getInstance();
                break;
            case 68:
                s = FloatSerializer.getInstance();
                break;
            case 69:
                s = DoubleSerializer.getInstance();
                break;
            case 70:
                s = LongSerializer.getInstance();
                break;
            case 71:
                s = ArrayListSerializer.getInstance();
                break;
            case 72:
                s = VectorSerializer.getInstance();
                break;
            case 73:
                s = HashMapSerializer.getInstance();
                break;
            case 74:
                s = DateSerializer.getInstance();
                break;
            case 75:
                s = GregorianCalendarSerializer.getInstance();
                break;
            case 76:
                s = StackSerializer.getInstance();
                break;
            case 77:
                s = HashSetSerializer.getInstance();
                break;
            case 78:
                s = LinkedListSerializer.getInstance();
                break;
            case 79:
                s = LinkedHashMapSerializer.getInstance();
                break;
            case 80:
                s = BigIntegerSerializer.getInstance();
                break;
            case 81:
                s = BigDecimalSerializer.getInstance();
                break;
            case 82:
                s = EnumSerializer.getInstance();
                break;
            case 83:
                s = IdentityHashMapSerializer.getInstance();
                break;
            case 84:
                s = HashtableSerializer.getInstance();
                break;
            case 86:
                s = LinkedHashSetSerializer.getInstance();
                break;
            case 89:
                s = BooleanSerializer.getInstance();
                break;
            case 91:
                s = ByteArraySerializer.getInstance();
                break;
            case 92:
                s = CharArraySerializer.getInstance();
                break;
            case 93:
                s = DoubleArraySerializer.getInstance();
                break;
            case 94:
                s = FloatArraySerializer.getInstance();
                break;
            case 95:
                s = IntArraySerializer.getInstance();
                break;
            case 96:
                s = BooleanArraySerializer.getInstance();
                break;
            case 97:
                s = JLByteArraySerializer.getInstance();
                break;
            case 98:
                s = JLCharacterArraySerializer.getInstance();
                break;
            case 99:
                s = JLDoubleArraySerializer.getInstance();
                break;
            case 100:
                s = JLFloatArraySerializer.getInstance();
                break;
            case 101:
                s = JLBooleanArraySerializer.getInstance();
                break;
            case 102:
                s = JLLongArraySerializer.getInstance();
                break;
            case 103:
                s = JLShortArraySerializer.getInstance();
                break;
            case 104:
                s = LongArraySerializer.getInstance();
                break;
            case 105:
                s = ShortArraySerializer.getInstance();
                break;
            case 106:
                s = StringArraySerializer.getInstance();
                break;
            case 107:
                s = JLIntegerArraySerializer.getInstance();
                break;
            case 108:
                s = RandomSerializer.getInstance();
                break;
            case 109:
                s = RandomArraySerializer.getInstance();
                break;
            case 112:
                s = StringSerializer.getInstance();
                break;
            default:
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, s, CLASS, "getPreBuiltSerializer(vTag)");
        }
        return s;
    }
    
    // Value tags: 113 null, -1 indirection, -127 MPO (class name follows),
    // -128 SPO, 48 same type as the previous value, 118 class value,
    // 82 enum; others may have a pre-built serializer.
    private Serializable fast_read_value_ludcl(Class valueClass, boolean anyType) {
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS,
                    "fast_read_value_ludcl(Class)1062");
        }
        // The marker is created up front so the MPO and KValue branches can set popLudcl on it
        // before it is returned.
        PendingReadMarker result = new PendingReadMarker();
        
        // When any type is allowed, tags 0 and 1 are abstract interface discriminators rather than
        // value tags, meaning stub and tie disagree; this overload checks that before null and
        // indirection.
        if (anyType && (vTag == 0 || vTag == 1)) {
            MARSHAL ma = new MARSHAL("Incompatibility between Stub and Tie 0x"
                    + Integer.toHexString(vTag) + " at offset 0x"
                    + Integer.toHexString(get_offset() - 1),
                    1229125878, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(ma, CLASS, "fast_read_value_ludcl(Class):1083");
            throw ma;
        }
        if (vTag == 113) {
            return null;
        }
        // The tag -1 resolves against valueCacheList and does not consume a new index.
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        // The class name follows as a wide string and is loaded with the stream class loader after
        // pushing the latest user-defined loader if none is on the stack. On failure the
        // ClassNotFoundException is kept, the loader popped on J9 and MARSHAL thrown; on success
        // the marker sends the value to the handler.
        if (vTag == -127) {
            repositoryIDString = "MPO:2.0";
            String className = read_wstring();
            try {
                result.popLudcl = true;
                if (null == peekLUDCL()) {
                    pushLUDCL(latestUserDefinedLoader(), false);
                }
                this.valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe) {
                this.valueClass = null;
                classNotFound = cnfe;
                Trc.warn(cnfe, CLASS, "fast_read_value_ludcl(Class):1111");
                if (result.popLudcl && isJ9VM)
                    popLUDCL();
                throw new MARSHAL(cnfe.getMessage());
            }
            return result;
        }
        
        // No class is loaded; the value handler works from the SPO repository ID alone.
        if (vTag == -128) {
            repositoryIDString = "SPO:2.0";
            this.valueClass = null;
            return result;
        }
        Serializer ser = null;
        try {
            // A pre-built serializer reads the whole value here, with a user-defined loader pushed
            // first when the serializer needs one and none is on the stack.
            ser = getPreBuiltSerializer(vTag);
            if (ser != null) {
                // Push only if not in presence of an outstanding pushed on the stack
                if (ser.isludclPushrequired()) {
                    if (null == peekLUDCL()) {
                        pushLUDCL(latestUserDefinedLoader(), false);
                    }
                }
                Object specialValue;
                if (vTag == 82) {
                    specialValue = ((EnumSerializer) ser).readFromClass(encoderStream, null);
                } else
                    specialValue = ser.read(encoderStream, null, null);
                return (Serializable) specialValue;
            }
        } catch (IOException ioe) {
            MARSHAL mshl = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
            mshl.initCause(ioe);
            throw mshl;
        } finally {
            // Pops for every serializer that reports a push requirement, whether the read returned
            // or threw.
            if (ser != null && ser.isludclPushrequired()) {
                popLUDCL();
            }
        }
        
        // The header's tag byte carries the chunked-encoding flag, whether a codebase URL follows,
        // and the kind of type information; the RepositoryId helpers decode each part.
        byte tag = read_octet();
        String defaultRepositoryID = null;
        
        // The repository ID the expected class would have for the partner's GIOP version; used
        // when the stream carries no type information, and to skip class lookup when the stream's
        // ID matches it.
        if (valueClass != null) {
            defaultRepositoryID = RepositoryId.createForAnyType(valueClass, false,
                    getPartnerMajor(), getPartnerMinor());
        }
        
        // Chunking state of the enclosing value is saved in prevIsChunked before this value's flag
        // replaces isChunked.
        prevIsChunked = isChunked;
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        // The codebase URL precedes the repository ID in the stream, so it must be read first.
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        // Resolve the tag to a repositoryID string
        if (vTag == 48) {
            // Tag 48 reads no type information from the stream; the ID of the previous value is
            // reused.
            repositoryIDString = previousRepositoryIDString;
        } else if ((vTag & 0xff) != 0x76) { // vTag == 0x76 handled later
            // Type info 2 reads one ID, 6 reads a list whose first ID is used, and 0 falls back to
            // the expected class's ID or fails when there is no expected class; other values fail.
            int typeInfo = RepositoryId.getTypeInfo(tag);
            switch (typeInfo) {
                // Single type
                case 2: {
                    repositoryIDString = read_repositoryId();
                    break;
                }
                // Array of types
                case 6: {
                    repositoryIDString = read_repositoryIds();
                    break;
                }
                // No type information: use the expected class
                case 0: {
                    if (valueClass != null) {
                        repositoryIDString = defaultRepositoryID;
                    } else {
                        throw new MARSHAL("Missing repId in RMI valuetype encoding",
                                1229125784,
                                CompletionStatus.COMPLETED_NO);
                    }
                    break;
                }
                default: {
                    throw new MARSHAL("Undefined type information value in value_tag",
                            1229125785,
                            CompletionStatus.COMPLETED_NO);
                }
            }
        }
        
        Object value;
        // Read a class only if vTag == 0x76
        if (vTag == 0x76) {
            // Class values are read by readClass, which restores this value's index afterward.
            value = readClass(valueIndirection);
        } else {
            // On J9, an ID with the KValue prefix pushes the latest user-defined loader if none is
            // on the stack, and the marker records that read_value must pop it.
            if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                result.popLudcl = true;
                if (null == peekLUDCL()) {
                    pushLUDCL(latestUserDefinedLoader(), false);
                }
            }
            RepositoryId actualIdObject = RepositoryId.get(repositoryIDString);
            // The expected class is the starting point; each branch below may replace it.
            this.valueClass = valueClass;
            boolean cnfeFromProxy = false;
            // Proxy IDs build a proxy class from the sending context; a ClassNotFoundException is
            // kept but flagged as coming from the proxy, so it is not thrown below, and any
            // failure leaves valueClass null.
            if (actualIdObject.isProxy()) {
                try {
                    this.valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    this.valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        this.classNotFound = (ClassNotFoundException) e;
                        cnfeFromProxy = true;
                    }
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value_ludcl(Class):1225");
                    }
                }
            } else if (this.valueClass == null && actualIdObject.isIDLType()) {
                // No expected class and an IDL repository ID: the factory for the ID reads the
                // value's data from the stream.
                readFactoryValue(valueIndirection, repositoryIDString, this.valueClass, argCodebase);
            } else if (this.valueClass != null && defaultRepositoryID.equals(repositoryIDString)) {
                // the expected class already matches the repository ID
            } else {
                // Otherwise the class comes from the previous value for tag 48, or from the ID
                // with the expected class, codebase, stream loader and partner version; a
                // ClassNotFoundException is only recorded here and acted on below.
                try {
                    if (vTag == 48) {
                        // same type as the previous value
                        this.valueClass = previousValueClass;
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass,
                                    CLASS, "fast_read_value_ludcl(Class)1238");
                        }
                    } else {
                        this.valueClass = actualIdObject.getClassFromType(this.valueClass, argCodebase,
                                streamClassLoader, getPartnerMajor(), getPartnerMinor());
                    }
                } catch (ClassNotFoundException cnf) {
                    classNotFound = cnf;
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, cnf, CLASS, "fast_read_value_ludcl(Class):1248");
                    }
                }
            }
            // Unresolved or non-IDLEntity classes become the new previous value, then either fail
            // with the recorded ClassNotFoundException, unless it came from the proxy path, or
            // return the marker for the value handler.
            if (this.valueClass == null || !IDLEntity.class.isAssignableFrom(this.valueClass)) {
                previousValueClass = this.valueClass;
                previousRepositoryIDString = repositoryIDString;
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + this.valueClass, CLASS,
                            "fast_read_value_ludcl(Class)1262");
                }
                if (classNotFound != null && !cnfeFromProxy) {
                    if ((result.popLudcl) && isJ9VM)
                        popLUDCL();
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl(Class):1269");
                    MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                            + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);
                    ma.initCause(classNotFound);
                    throw ma;
                }
                return result;
            }
            // IDLEntity classes are read now by readIDLValue, and any recorded
            // ClassNotFoundException is dropped.
            value = readIDLValue(valueIndirection, repositoryIDString, this.valueClass, argCodebase);
            classNotFound = null;
        }
        // Values completed here are cached at this value's index.
        addToValueCache(value);
        return (Serializable) value;
    } // fast_read_value(Class)
    
    /**
     * Header read for read_value(); unlike the Class overload, null and indirection tags are
     * tested before the anyType check, type info 0 uses RepositoryId.createForAnyType(null), and
     * classes are resolved from the ID, codebase and stream loader alone.
     */
    private Serializable fast_read_value_ludcl(boolean anyType) {
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS,
                    "fast_read_value_ludcl1292");
        }
        PendingReadMarker result = new PendingReadMarker();
        if (vTag == 113) {
            return null;
        }
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        
        if (anyType && (vTag == 0 || vTag == 1)) {
            MARSHAL ma = new MARSHAL("Incompatibility between Stub and Tie 0x"
                    + Integer.toHexString(vTag) + " at offset 0x"
                    + Integer.toHexString(get_offset() - 1),
                    1229125878, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(ma, CLASS, "fast_read_value_ludcl:1320");
            throw ma;
        }
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        if (vTag == -127) {
            repositoryIDString = "MPO:2.0";
            String className = read_wstring();
            try {
                result.popLudcl = true;
                if (null == peekLUDCL()) {
                    pushLUDCL(latestUserDefinedLoader(), false);
                }
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe) {
                valueClass = null;
                classNotFound = cnfe;
                Trc.warn(cnfe, CLASS, "fast_read_value_ludcl:1341");
                if (result.popLudcl && isJ9VM)
                    popLUDCL();
                throw new MARSHAL(cnfe.getMessage());
            }
            return result;
        }
        
        if (vTag == -128) {
            repositoryIDString = "SPO:2.0";
            valueClass = null;
            return result;
        }
        
        Serializer ser = null;
        try {
            ser = getPreBuiltSerializer(vTag);
            if (ser != null) {
                // Push only if not in presence of an outstanding pushed on the stack
                if (ser.isludclPushrequired()) {
                    if (null == peekLUDCL()) {
                        pushLUDCL(latestUserDefinedLoader(), false);
                    }
                }
                Object specialValue;
                if (vTag == 82) {
                    specialValue = ((EnumSerializer) ser).readFromClass(encoderStream, null);
                } else
                    specialValue = ser.read(encoderStream, null, null);
                return (Serializable) specialValue;
            }
        } catch (IOException ioe) {
            MARSHAL mshl = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
            mshl.initCause(ioe);
            throw mshl;
        } finally {
            if (ser != null && ser.isludclPushrequired()) {
                popLUDCL();
            }
        }
        
        byte tag = read_octet();
        prevIsChunked = isChunked;
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        // Resolve the tag to a repositoryID string
        if (vTag == 48) {
            repositoryIDString = previousRepositoryIDString;
        } else if ((vTag & 0xff) != 0x76) { // vTag == 0x76 handled later
            int typeInfo = RepositoryId.getTypeInfo(tag);
            switch (typeInfo) {
                // Single type
                case 2: {
                    repositoryIDString = read_repositoryId();
                    break;
                }
                // Array of types
                case 6: {
                    repositoryIDString = read_repositoryIds();
                    break;
                }
                // No type information
                case 0: {
                    repositoryIDString = RepositoryId.createForAnyType(null);
                    break;
                }
                default: {
                    throw new MARSHAL("Undefined type information value in value_tag 0x"
                            + Integer.toHexString((int) tag),
                            1229125789,
                            CompletionStatus.COMPLETED_NO);
                }
            }
        }
        
        Object value;
        // Read a class only if vTag == 0x76
        if (vTag == 0x76) {
            value = readClass(valueIndirection);
        } else {
            if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                result.popLudcl = true;
                if (null == peekLUDCL()) {
                    pushLUDCL(latestUserDefinedLoader(), false);
                }
            }
            RepositoryId actualIdObject = RepositoryId.get(repositoryIDString);
            boolean cnfeFromProxy = false;
            if (actualIdObject.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    Trc.warn(e, CLASS, "fast_read_value_ludcl:1429");
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        this.classNotFound = (ClassNotFoundException) e;
                        cnfeFromProxy = true;
                    }
                }
            } else {
                try {
                    if (vTag == 48) {
                        // same type as the previous value
                        valueClass = previousValueClass;
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass,
                                    CLASS, "fast_read_value_ludcl1441");
                        }
                    } else {
                        valueClass = actualIdObject.getClassFromType(argCodebase,
                                streamClassLoader);
                    }
                } catch (ClassNotFoundException cnf) {
                    valueClass = null;
                    classNotFound = cnf;
                    Trc.warn(cnf, CLASS, "fast_read_value_ludcl:1450");
                }
            }
            // An IDL repository ID always goes to readIDLValue here, even when its class is null,
            // and only values taking the handler path update the previous-value state.
            if ((valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass))
                    && !actualIdObject.isIDLType()) {
                previousValueClass = valueClass;
                previousRepositoryIDString = repositoryIDString;
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS,
                            "fast_read_value_ludcl1463");
                }
                if (classNotFound != null && !cnfeFromProxy) {
                    if ((result.popLudcl) && isJ9VM)
                        popLUDCL();
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl:1470");
                    MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                            + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);
                    ma.initCause(classNotFound);
                    throw ma;
                }
                return result;
            }
            value = readIDLValue(valueIndirection, repositoryIDString, valueClass, argCodebase);
            classNotFound = null;
        }
        addToValueCache(value);
        return (Serializable) value;
    }
    
    /**
     * Same header handling as fast_read_value_ludcl(false) but without pushing or popping class
     * loaders and without the anyType check; values needing the value handler return the shared
     * PENDING_READ, which the caller must complete.
     */
    @Override
    public Serializable fast_read_value() {
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value1499");
        }
        if (vTag == 113) {
            return null;
        }
        
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        if (vTag == -127) {
            repositoryIDString = "MPO:2.0";
            String className = read_wstring();
            try {
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe) {
                valueClass = null;
                classNotFound = cnfe;
                Trc.warn(cnfe, CLASS, "fast_read_value:1520");
                throw new MARSHAL(cnfe.getMessage());
            }
            return PENDING_READ;
        }
        
        if (vTag == -128) {
            repositoryIDString = "SPO:2.0";
            valueClass = null;
            return PENDING_READ;
        }
        
        try {
            Serializer ser = getPreBuiltSerializer(vTag);
            if (ser != null) {
                Object specialValue;
                if (vTag == 82) {
                    specialValue = ((EnumSerializer) ser).readFromClass(encoderStream, null);
                } else
                    specialValue = ser.read(encoderStream, null, null);
                return (Serializable) specialValue;
            }
        } catch (IOException ioe) {
            MARSHAL mshl = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
            mshl.initCause(ioe);
            throw mshl;
        }
        
        byte tag = read_octet();
        prevIsChunked = isChunked;
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        // Resolve the tag to a repositoryID string
        if (vTag == 48) {
            repositoryIDString = previousRepositoryIDString;
        } else if ((vTag & 0xff) != 0x76) { // vTag == 0x76 handled later
            int typeInfo = RepositoryId.getTypeInfo(tag);
            switch (typeInfo) {
                // Single type
                case 2: {
                    repositoryIDString = read_repositoryId();
                    break;
                }
                // Array of types
                case 6: {
                    repositoryIDString = read_repositoryIds();
                    break;
                }
                // No type information
                case 0: {
                    repositoryIDString = RepositoryId.createForAnyType(null);
                    break;
                }
                default: {
                    throw new MARSHAL("Undefined type information value in value_tag 0x"
                            + Integer.toHexString((int) tag),
                            1229125789,
                            CompletionStatus.COMPLETED_NO);
                }
            }
        }
        
        Object value;
        // Read a class only if vTag == 0x76
        if (vTag == 0x76) {
            value = readClass(valueIndirection);
        } else {
            RepositoryId actualIdObject = RepositoryId.get(repositoryIDString);
            boolean cnfeFromProxy = false;
            if (actualIdObject.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    Trc.warn(e, CLASS, "fast_read_value:1592");
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        this.classNotFound = (ClassNotFoundException) e;
                        cnfeFromProxy = true;
                    }
                }
            } else {
                try {
                    if (vTag == 48) {
                        // same type as the previous value
                        valueClass = previousValueClass;
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass,
                                    CLASS, "fast_read_value1604");
                        }
                        
                    } else {
                        valueClass = actualIdObject.getClassFromType(argCodebase,
                                streamClassLoader);
                    }
                } catch (ClassNotFoundException cnf) {
                    valueClass = null;
                    classNotFound = cnf;
                    Trc.warn(cnf, CLASS, "fast_read_value:1623");
                }
            }
            if ((valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass))
                    && !actualIdObject.isIDLType()) {
                previousValueClass = valueClass;
                previousRepositoryIDString = repositoryIDString;
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS,
                            "fast_read_value1637");
                }
                if (classNotFound != null && !cnfeFromProxy) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1641");
                    MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                            + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);
                    ma.initCause(classNotFound);
                    throw ma;
                }
                return PENDING_READ;
            }
            value = readIDLValue(valueIndirection, repositoryIDString, valueClass, argCodebase);
            classNotFound = null;
        }
        addToValueCache(value);
        return (Serializable) value;
    } // fast_read_value()
    
    /**
     * Caches at the current valueIndirection, so callers restore that index after any nested reads
     * before calling this.
     */
    @Override
    public void addToValueCache(Object value) {
        addToValueCache(valueIndirection, value);
    }
    
    @Override
    public void addToValueCache(int valueIndir, Object value) {
        // Null is never cached; the slot stays as it was.
        if (null != value) {
            int currentSize = valueCacheList.size();
            // An existing slot is overwritten, e.g. a PENDING_READ placeholder replaced by the
            // finished value; a slot just past the end is appended.
            if (valueIndir < currentSize) {
                valueCacheList.set(valueIndir, value);
            } else if (valueIndir == currentSize) {
                valueCacheList.add(value);
            } else {
                // Pad the skipped slots with PENDING_READ
                for (int i = 0; i < valueIndir - currentSize; i++) {
                    // A gap is padded: with 3 entries and index 5, slots 3 and 4 get PENDING_READ
                    // and the value lands at 5.
                    valueCacheList.add(PENDING_READ);
                }
                valueCacheList.add(value);
            }
            if (Trc.enabled()) {
                String clz = value.getClass().getName();
                String msg = null;
                if (valueIndir < currentSize) {
                    msg = " Resetting value of clz --> ";
                } else {
                    msg = " adding value of clz --> ";
                    
                }
                Trc.info(Trc.FINEST, msg + clz + " at location " + Integer.toHexString(valueIndir),
                        CLASS, "addToValueCache1692");
            }
        }
    }
    
    @Override
    public int getValueIndirection() {
        return valueIndirection;
    }
    
    @Override
    public void setValueIndirection(int indir) {
        valueIndirection = indir;
    }
    
    /**
     * The read side keeps no state after a fast value read, so both hooks do nothing.
     */
    @Override
    public void post_fast_read_value(boolean samePres) {
        // Nothing for now for the read side
    }
    
    @Override
    public void post_fast_read_value2(boolean samePres) {
    }
    
    //------------------
    //    Methods that are associated with reading abstract value or valuebox objects
    //------------------
    
    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }
    
    @Override
    public Object fast_read_abstract_interface(Class clz) {
        // A boolean discriminator here, so any nonzero byte means an object reference; otherwise
        // the value is read by fast_read_value and may come back as PENDING_READ.
        boolean isn = read_boolean();
        if (isn) {
            return read_Object(clz);
        }
        
        return fast_read_value();
    }
    
    /**
     * Same header logic as fast_read_value_ludcl(Class, boolean) without class-loader pushes or
     * the anyType check, returning PENDING_READ for values the caller must complete through the
     * value handler.
     */
    @Override
    public Serializable fast_read_value(Class value_clz) {
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value1771");
        }
        if (vTag == 113) {
            return null;
        }
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        if (vTag == -127) {
            repositoryIDString = "MPO:2.0";
            String className = read_wstring();
            try {
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe) {
                valueClass = null;
                classNotFound = cnfe;
                Trc.warn(cnfe, CLASS, "fast_read_value:1792");
                throw new MARSHAL(cnfe.getMessage());
            }
            return PENDING_READ;
        }
        
        if (vTag == -128) {
            repositoryIDString = "SPO:2.0";
            valueClass = null;
            return PENDING_READ;
        }
        try {
            Serializer ser = getPreBuiltSerializer(vTag);
            if (ser != null) {
                Object specialValue;
                if (vTag == 82) {
                    specialValue = ((EnumSerializer) ser).readFromClass(encoderStream, null);
                } else
                    specialValue = ser.read(encoderStream, null, null);
                return (Serializable) specialValue;
            }
        } catch (IOException ioe) {
            MARSHAL mshl = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
            mshl.initCause(ioe);
            throw mshl;
        }
        
        byte tag = read_octet();
        String defaultRepositoryID = null;
        
        if (value_clz != null) {
            defaultRepositoryID = RepositoryId.createForAnyType(value_clz, false,
                    getPartnerMajor(), getPartnerMinor());
        }
        
        prevIsChunked = isChunked;
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        // Resolve the tag to a repositoryID string
        if (vTag == 48) {
            repositoryIDString = previousRepositoryIDString;
        } else if ((vTag & 0xff) != 0x76) { // vTag == 0x76 handled later
            int typeInfo = RepositoryId.getTypeInfo(tag);
            switch (typeInfo) {
                // Single type
                case 2: {
                    repositoryIDString = read_repositoryId();
                    break;
                }
                // Array of types
                case 6: {
                    repositoryIDString = read_repositoryIds();
                    break;
                }
                // No type information: use the expected class
                case 0: {
                    if (value_clz != null) {
                        repositoryIDString = defaultRepositoryID;
                    } else {
                        throw new MARSHAL("Missing repId in RMI valuetype encoding",
                                1229125784,
                                CompletionStatus.COMPLETED_NO);
                    }
                    break;
                }
                default: {
                    throw new MARSHAL("Undefined type information value in value_tag",
                            1229125785,
                            CompletionStatus.COMPLETED_NO);
                }
            }
        }
        
        Object value;
        // Read a class only if vTag == 0x76
        if (vTag == 0x76) {
            value = readClass(valueIndirection);
        } else {
            RepositoryId actualIdObject = RepositoryId.get(repositoryIDString);
            this.valueClass = value_clz;
            boolean cnfeFromProxy = false;
            if (actualIdObject.isProxy()) {
                try {
                    this.valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    this.valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        this.classNotFound = (ClassNotFoundException) e;
                        cnfeFromProxy = true;
                    }
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value:1892");
                    }
                }
            } else {
                if (this.valueClass == null && actualIdObject.isIDLType()) {
                    readFactoryValue(valueIndirection, repositoryIDString, this.valueClass, argCodebase);
                } else {
                    if (value_clz != null && defaultRepositoryID.equals(repositoryIDString)) {
                        // the expected class already matches the repository ID
                    } else {
                        try {
                            if (vTag == 48) {
                                // same type as the previous value
                                this.valueClass = previousValueClass;
                                if (Trc.enabled()) {
                                    Trc.info(Trc.FINEST,
                                            "using previousValueClass --> " + previousValueClass, CLASS,
                                            "fast_read_value1905");
                                }
                            } else {
                                this.valueClass = actualIdObject.getClassFromType(this.valueClass,
                                        argCodebase, streamClassLoader, getPartnerMajor(),
                                        getPartnerMinor());
                            }
                        } catch (ClassNotFoundException cnf) {
                            classNotFound = cnf;
                            if (Trc.enabled()) {
                                Trc.info(Trc.FINEST, cnf, CLASS, "fast_read_value:1928");
                            }
                        }
                    }
                }
            }
            if (this.valueClass == null || !IDLEntity.class.isAssignableFrom(this.valueClass)) {
                previousValueClass = this.valueClass;
                previousRepositoryIDString = repositoryIDString;
                
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + this.valueClass, CLASS,
                            "fast_read_value1943");
                }
                if (classNotFound != null && !cnfeFromProxy) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1947");
                    MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                            + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);
                    ma.initCause(classNotFound);
                    throw ma;
                }
                return PENDING_READ;
            }
            value = readIDLValue(valueIndirection, repositoryIDString, this.valueClass, argCodebase);
            classNotFound = null;
        }
        addToValueCache(value);
        return (Serializable) value;
    } // fast_read_value(Class)
    
    /**
     * Typed counterpart of read_value(): the header is read with clz as the expected class and
     * anyType true, and the value handler finishes any pending marker.
     */
    @Override
    public Serializable read_value(Class clz) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, clz, CLASS, "read_value:1966");
        }
        Serializable result;
        try {
            readValueCounter++;
            result = fast_read_value_ludcl(clz, true);
            if (result != null && result.getClass() == PendingReadMarker.class) {
                // The inner finally pops a loader the header pushed, even when the handler throws.
                boolean bpop = ((PendingReadMarker) result).popLudcl;
                try {
                    // Saved so the outer value is cached at its own index after the handler's
                    // nested reads.
                    int currentValueIndirection = valueIndirection;
                    boolean currentPrevIsChunked = prevIsChunked;
                    if (valueHandler == null) {
                        valueHandler = ValueHandlerPool.getValueHandler();
                    }
                    try {
                        result = valueHandler.readValue(encoderStream, valueIndirection, // The valueIndirection for the value in the stream
                                valueClass, repositoryIDString, null);
                    } catch (CancelRequestException crex) {
                        throw crex;
                    } catch (NO_IMPLEMENT noImple) {
                        Trc.ffdc(noImple, CLASS, "read_value:1994");
                        if (classNotFound != null) {
                            noImple.initCause(classNotFound);
                            classNotFound = null;
                        }
                        throw noImple;
                    } catch (Exception e) {
                        // catch the unexpected errors from the value handler
                        Trc.ffdc(e, CLASS, "read_value:2001");
                        MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125786, CompletionStatus.COMPLETED_NO);
                        ma.initCause(e);
                        throw ma;
                    } catch (OutOfMemoryError e) {
                        Trc.ffdc(e.toString(), CLASS, "read_value:2009");
                        NO_MEMORY nm = new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126018, CompletionStatus.COMPLETED_NO);
                        nm.initCause(e);
                        throw nm;
                    } catch (Error e) {
                        Trc.ffdc(e.toString(), CLASS, "read_value:2017");
                        MARSHAL ma = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125787, CompletionStatus.COMPLETED_NO);
                        ma.initCause(e);
                        throw ma;
                    }
                    // Restore the indirection of the outer most value
                    valueIndirection = currentValueIndirection;
                    
                    addToValueCache(result);
                } finally {
                    if (bpop && isJ9VM)
                        popLUDCL();
                }
            }
        } finally {
            readValueCounter--;
            if (0 == readValueCounter && null != valueHandler) {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }
        
        // A result not assignable to clz is only reported through ffdc; the result is still
        // returned.
        if (result != null && clz != null && !clz.isAssignableFrom(result.getClass())) {
            Trc.ffdc("returning " + result.getClass().getName() + ", CL:"
                    + result.getClass().getClassLoader() + " is not assignable to:"
                    + clz.getName() + ", CL:" + clz.getClassLoader(), CLASS, "read_value:2052");
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, result == null ? null : result.getClass().getName(),
                    CLASS, "read_value:2058");
        }
        return result;
    } // read_value(Class)
    
    /**
     * Read a boxed value using the given helper, or the helper for the
     * repository ID found in the stream when it differs.
     */
    @Override
    public Serializable read_value(BoxedValueHelper helper) {
        final String METHOD = "read_value(BoxedValueHelper factory)";
        // Reads a value box: tags -127, -128 and 48 get no special handling, and the helper reads
        // the boxed content directly.
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS, METHOD + "2066");
        }
        if (vTag == 113) {
            return null;
        }
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        try {
            Serializer ser = getPreBuiltSerializer(vTag);
            if (ser != null) {
                Object specialValue;
                if (vTag == 82) {
                    specialValue = ((EnumSerializer) ser).readFromClass(encoderStream, null);
                } else
                    specialValue = ser.read(encoderStream, null, null);
                return (Serializable) specialValue;
            }
        } catch (IOException ioe) {
            MARSHAL mshl = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
            mshl.initCause(ioe);
            throw mshl;
        }
        
        byte tag = read_octet();
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        int typeInfo = RepositoryId.getTypeInfo(tag);
        switch (typeInfo) {
            // Single type
            case 2: {
                String repositoryID = read_repositoryId();
                // When the stream names a different ID than the helper, a helper for the stream's
                // ID is looked up with the codebase.
                if (!repositoryID.equals(helper.get_id()))
                    helper = Utility.getHelper(null, argCodebase, repositoryID);
                break;
            }
            // Array of types
            case 6: {
                String repositoryID = read_repositoryIds();
                if (!repositoryID.equals(helper.get_id()))
                    helper = Utility.getHelper(null, argCodebase, repositoryID);
                break;
            }
            case 0: {
                // Keep the given helper
                break;
            }
            default: {
                throw new MARSHAL("Undefined type information value in value_tag 0x"
                        + Integer.toHexString((int) tag),
                        1229125788,
                        CompletionStatus.COMPLETED_NO);
            }
        }
        
        // The chosen helper reads the box's content, and the result is cached under
        // valueIndirection as it stands after the helper returns.
        Serializable result = helper.read_value(encoderStream);
        addToValueCache(result);
        
        return result;
    } // readValueBox(...)
    
    /**
     * Fill in a given value (a custom marshalled or streamable value)
     * from the stream.
     */
    @Override
    public Serializable read_value(Serializable value) {
        // Cached before being filled in, so indirections within its own data back to this value
        // resolve to the same object.
        addToValueCache(value);
        // A StreamableValue reads itself from the encoder stream, a CustomValue unmarshals through
        // this reader, and any other object is cached and returned unchanged.
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._read(encoderStream);
        } else if (value instanceof CustomValue) {
            ((CustomValue) value).unmarshal(this);
            
        }
        return value;
    } // readValue(Streamable or Custom)
    
    //---------------
    //    Methods that are associated with reading value type objects with a codebase
    //---------------
    
    @Override
    public Serializable read_value(String rep_id) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, rep_id, CLASS, "read_value2161");
        }
        // Reads a value by repository ID through its factory; there is no pre-built serializer
        // check, and the header tag is read before the index is claimed.
        byte vTag = read_octet();
        if (vTag == 113) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, rep_id, CLASS, "read_value2165");
            }
            return null;
        }
        if (vTag == (byte) 0xFFFFFFFF) {
            Serializable result = readIndirection();
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, rep_id, CLASS, "read_value2172");
            }
            return result;
        }
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS, "read_value2177");
        }
        byte tag = read_octet();
        
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        
        boolean currentTypeIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        
        String argCodebase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            argCodebase = read_codebase_URL();
            
        String repositoryIDString = null;
        if (vTag == 48) {
            repositoryIDString = previousRepositoryIDString;
        } else if ((vTag & 0xff) != 0x76) {
            int typeInfo = RepositoryId.getTypeInfo(tag);
            switch (typeInfo) {
                // Single type
                case 2: {
                    repositoryIDString = read_repositoryId();
                    break;
                }
                // Array of types
                case 6: {
                    repositoryIDString = read_repositoryIds();
                    break;
                }
                // No type information: use the given repository ID
                case 0: {
                    repositoryIDString = rep_id;
                    break;
                }
                default: {
                    throw new MARSHAL("Undefined type information value in value_tag0x"
                            + Integer.toHexString((int) tag),
                            1229125781,
                            CompletionStatus.COMPLETED_NO);
                }
            }
        }
        
        // Only the repository ID is recorded for a later tag 48; previousValueClass is left as it
        // was.
        previousRepositoryIDString = repositoryIDString;
        
        // The factory is looked up by ID and codebase with no class.
        Serializable result = (Serializable) readFactoryValue(valueIndirection, repositoryIDString, null, argCodebase);
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, rep_id, CLASS, "read_value2215");
        }
        return result;
    } // readValue(String)
    
    //---------------
    //    Implementation methods
    //---------------
    
    /**
     * Reads the bytes of a CDR string, without its terminating null.
     */
    public final byte[] readBytesForStringInCDR() {
        // The length counts the terminating null: 6 gives 5 bytes of text, then the null octet is
        // read and dropped; 0 means an empty string with no null.
        int len = read_long();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex "
                    + Integer.toHexString(get_offset() - 4), CLASS, "readBytesForStringInCDR2223");
        }
        if (len == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        len--; // exclude null byte
        byte[] bb = new byte[len];
        read_octet_array(bb, 0, len);
        read_octet(); // eat the null
        return bb;
    }
    
    /**
     * Reads the bytes of a string, without its terminating null.
     * Returns null for an indirection (-1) when bRepositoryID is set.
     */
    public final byte[] readBytesForString(boolean bRepositoryID) {
        // A variable-length count with the same null-inclusive meaning as the CDR form; -1 is
        // taken as an indirection marker only when bRepositoryID is set.
        int nIndirectionOrLength = read_longInVarint();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST,
                    "read string length " + Integer.toHexString(nIndirectionOrLength)
                    + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS,
                    "readBytesForString2251");
        }
        if (bRepositoryID) {
            if (nIndirectionOrLength == -1) {
                return null;
            }
        }
        
        // Handle length==0 specifically since it has a logical meaning
        if (nIndirectionOrLength == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        
        nIndirectionOrLength--; // exclude null byte
        byte[] bb = new byte[nIndirectionOrLength];
        read_octet_array(bb, 0, nIndirectionOrLength);
        read_octet(); // eat the null
        return bb;
        
    } // readBytesForString(bRepositoryID)
    
    private Class readClass(int localValueIndirection) {
        Class loadedClass = null;
        // Nested reads inside the class read can move valueIndirection, so it is reset to this
        // value's index for the caller's addToValueCache.
        loadedClass = Utility.readClassValue(encoderStream);
        valueIndirection = localValueIndirection; // restore the indirection index
        return loadedClass;
    }
    
    private Object readFactoryValue(int localValueIndirection, String repositoryIDString,
            Class factoryValueClass, String codebaseURL) {
        Object result = null;
        // The factory is chosen from the class, codebase and repository ID, and reads the value's
        // data from the encoder stream.
        result = Utility.getFactory(factoryValueClass, codebaseURL, orb,
                repositoryIDString).read_value(encoderStream);
        valueIndirection = localValueIndirection; // restore the indirection index
        return result;
    }
    
    // Read an IDL entity that does not implement ValueBase
    // by calling the static read(InputStream) of its Helper class.
    private Object readBoxedIDLEntity(Class clazz, String codebaseURL) {
        try {
            ClassLoader loader = clazz == null ? null : clazz.getClassLoader();
            // For a class named Foo, FooHelper is loaded through the class's own loader and the
            // codebase, and its static read(InputStream) is called with the encoder stream.
            final Class helperClass =
                    Utility.loadClassForClass(clazz.getName() + "Helper", codebaseURL, loader,
                    clazz, loader);
            
            // getMethod runs inside doPrivileged; a NoSuchMethodException arrives wrapped in
            // PrivilegedActionException and is unwrapped below.
            Method readMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod("read", argTypes);
                }
            });
            // A static method, so the invocation target is null.
            return readMethod.invoke(null, new Object[] { encoderStream });
        } catch (ClassNotFoundException cnfe) {
            Trc.ffdc(cnfe, CLASS, "readBoxedIDLEntity:2328");
            MARSHAL ma = new MARSHAL(cnfe.getMessage(), 1229125790,
                    CompletionStatus.COMPLETED_NO);
            ma.initCause(cnfe);
            throw ma;
        } catch (PrivilegedActionException pae) {
            Exception cause = pae.getException();
            Trc.ffdc(cause, CLASS, "readBoxedIDLEntity:2336");
            MARSHAL ma = new MARSHAL(cause.getMessage(),
                    1229125791,
                    CompletionStatus.COMPLETED_NO);
            ma.initCause(cause);
            throw ma;
        } catch (IllegalAccessException iae) {
            Trc.ffdc(iae, CLASS, "readBoxedIDLEntity:2343");
            MARSHAL ma = new MARSHAL(iae.getMessage(),
                    1229125792,
                    CompletionStatus.COMPLETED_NO);
            ma.initCause(iae);
            throw ma;
        } catch (InvocationTargetException ite) {
            Throwable theThrowable = ite.getTargetException();
            // ThreadDeath from the helper is rethrown unchanged; any other throwable is wrapped in
            // MARSHAL, and traced by ffdc when it is an Exception.
            if (theThrowable instanceof ThreadDeath) {
                throw (ThreadDeath) theThrowable;
            }
            if (theThrowable instanceof Exception) {
                Trc.ffdc((Exception) theThrowable, CLASS, "readBoxedIDLEntity:2354");
            } else {
                Trc.warn(theThrowable.getMessage(), CLASS, "readBoxedIDLEntity:2356");
            }
            MARSHAL ma = new MARSHAL("InvocationTargetException:" + theThrowable.getMessage(),
                    1229125793,
                    CompletionStatus.COMPLETED_NO);
            ma.initCause(theThrowable);
            throw ma;
        }
    }
    
    // Argument types for the reflective call to the Helper's read method.
    private final static Class[] argTypes = { org.omg.CORBA.portable.InputStream.class };
    private static final long serialVersionUID = 0L;
    
    /**
     * Chooses how an IDL value is read from the expected type: no type uses the helper for the ID,
     * a ValueBase that is neither Streamable nor Custom uses its helper, another IDL class uses
     * its generated Helper's read, and Streamable or Custom types go through the factory.
     */
    private Object readIDLValue(int localValueIndirection, String repositoryIDString,
            Class expectedType, String codebaseUrl) {
        if (expectedType == null) {
            return Utility.getHelper(null, codebaseUrl, repositoryIDString).read_value(encoderStream);
        }
        if (!StreamableValue.class.isAssignableFrom(expectedType)
                && !CustomValue.class.isAssignableFrom(expectedType)) {
            if (ValueBase.class.isAssignableFrom(expectedType)) {
                return Utility.getHelper(expectedType, codebaseUrl, repositoryIDString).read_value(encoderStream);
            }
            // IDL generated class that does not implement ValueBase
            return readBoxedIDLEntity(expectedType, codebaseUrl);
        }
        return readFactoryValue(localValueIndirection, repositoryIDString, expectedType,
                codebaseUrl);
    } // readIDLValue(...)
    
    private Serializable readIndirection() {
        // The index counts values from 0 in the order they were read, as assigned from
        // valueIndirectionSequence.
        int indValue = read_longInVarint();
        Serializable result = (Serializable) valueCacheList.get(indValue);
        // A null slot raises FastIndirectionException carrying the index.
        if (null == result) {
            throw new FastIndirectionException(indValue);
        }
        // A cached MARSHAL marks a value that could not be read
        if (result.getClass() == MARSHAL.class) {
            // The minor code set here is the one skipFieldsUsingTypeCode and readAndSkipFields
            // test to stop skipping and rethrow.
            MARSHAL m = (MARSHAL) result;
            m.minor = 1229125877;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Throwing MARSHAL from readIndirection", CLASS,
                        "readIndirection");
            }
            throw m;
        }
        return result;
    } //readIndirection
    
    /**
     * Called at the start of a value and after each block
     * to start a new block if one follows.
     */
    @Override
    public void start_value() {
        
        // Runs when no chunk is open or the open one is used up, e.g. blockLength 56 with the
        // index at 56 or beyond.
        if ((!inBlock) || (blockLength <= getBufferIndex())) {
            inBlock = false;
            // The next byte is peeked with a mark on this reader when it has data available,
            // otherwise on the encoder stream.
            int start = -1;
            boolean useReader = false;
            try {
                if (available() > 0) {
                    useReader = true;
                    start = mark();
                }
            } catch (IOException ioe) {
                useReader = false;
            }
            if (!useReader) {
                start = encoderStream.mark();
            }
            int nextTag = read_octet();
            // 120 opens a chunk, 121 means no more custom data and is left unread for end_value to
            // consume, and any other byte is unchunked data left in place.
            if (nextTag == 120) {
                start_block();
            } else if (nextTag == 121) {
                if (useReader) {
                    reset(start);
                } else {
                    encoderStream.reset(start);
                }
                throw new MARSHAL("No more custom marshaled data", 1330446344,
                        CompletionStatus.COMPLETED_MAYBE);
            } else {
                if (useReader) {
                    reset(start);
                } else {
                    encoderStream.reset(start);
                }
            }
        } // inBlock
    } //start_value
    
    /**
     * Called at end of a value to ensure that the end of value has been reached.
     */
    @Override
    public void end_value() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "end_value");
        }
        // If the end of custom data was already flagged, the flag is cleared and nothing is
        // skipped; otherwise the rest of the value, including nested chunks and values, is skipped
        // up to its end tag.
        if (customStreamEnd) {
            customStreamEnd = false;
        } else {
            skipToEndOfValue();
            
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "end_value");
        }
        
    } //end_value
    
    @Override
    public CodeBase getFVDCodeBase() {
        // The codebase delegate is built once and cached; the codebase IOR comes from the
        // connection when there is one, else from this stream.
        if (cbDelegate == null) {
            Connection conn = getConnection();
            
            try {
                if (conn != null) {
                    codeBaseServerIOR = conn.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }
                
                // With no codebase IOR, the value handler's runtime code base is used and cached;
                // this path uses valueHandler, which loadProxyClass borrows before calling.
                if (codeBaseServerIOR == null) {
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }
                    runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                    return runTimeCodeBase;
                }
                if (conn != null) {
                    cbDelegate = (FVDCodeBaseDelegate) conn.getFVDCodeBase();
                } else
                    cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
            } catch (ClassCastException e) {
                // A code base of the wrong type yields null.
                Trc.ffdc(e, CLASS, "getFVDCodeBase2511");
                return null;
            }
        }
        return cbDelegate;
    }
    
    @Override
    public final char read_wchar() {
        // Wide characters are refused for GIOP versions the ORB does not allow them for.
        if (!GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor())
                .allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }
        TcsToCharConverter convertor = getTcsWConverter();
        boolean needToSwap = convertor.needToSwap(littleEndian);
        final int numBytes;
        // Before GIOP 1.2 a wchar is a fixed 2 bytes; from 1.2 an octet count precedes it, and it
        // may not exceed the converter's maximum bytes per char.
        if (preGIOP12_CDR) {
            numBytes = 2;
        } else {
            numBytes = read_octet();
        }
        if (numBytes > convertor.getMaxBytesPerChar()) {
            throw new MARSHAL("wchar length " + numBytes + " exceeds expected max "
                    + convertor.getMaxBytesPerChar() + " octets per char",
                    
                    1229125824, CompletionStatus.COMPLETED_NO);
        }
        // Bytes are paired into 16-bit units; with swapping the first byte is the low one, so 0x41
        // 0x00 swapped and 0x00 0x41 unswapped both give 0x0041.
        char[] chArr = new char[numBytes / 2];
        int firstByte, secondByte;
        for (int i = 0; i < chArr.length; ++i) {
            firstByte = read_octet() & 0xFF;
            secondByte = read_octet() & 0xFF;
            if (needToSwap) {
                chArr[i] = (char) ((secondByte << 8) | firstByte);
            } else {
                chArr[i] = (char) ((firstByte << 8) | secondByte);
            }
        }
        // Conversion may return more than one char; only the first is returned.
        char[] result = convertor.convertFromChar(chArr, littleEndian);
        return result[0];
    } // read_wchar()
    
    /**
     * CDR framing with a four-byte length, used when readMode is 1.
     */
    public final String read_wstringInCDR() {
        int nCount, numChars;
        if (preGIOP12_CDR) {
            // Before GIOP 1.2 the length counts chars including a 2-byte null: 4 gives 3 chars,
            // and the null is skipped after the loop.
            nCount = read_long(); // stream length
            if (nCount == 0) {
                return ""; // empty string with no null
            }
            --nCount; // we're not reading the null 
            numChars = nCount * 2;
        } else {
            // From GIOP 1.2 the length is in bytes with no null: 6 bytes give 3 chars.
            numChars = read_long(); // stream length
            if (numChars == 0) {
                return ""; // empty string with no null
            }
            nCount = numChars / 2;
        }
        final char[] chArr = new char[nCount];
        int nAvailable;
        final int oneBytedFlag = 1;
        int firstByte, secondByte;
        
        TcsToCharConverter convertor = getTcsWConverter();
        boolean needToSwap = convertor.needToSwap(littleEndian);
        
        int numRead;
        for (numRead = 0; numRead < nCount; /* nothing */) {
            // Aligns to 2 and returns how many whole chars the current buffer holds, moving to the
            // next buffer when none fit.
            nAvailable = alignAndCheck(Aligner.TWO, 2, (nCount - numRead) * 2);
            // A single byte left means one char straddles two buffers: its first byte is read,
            // checkSize moves on, and the second byte comes from the next buffer.
            if (getCurrentRemaining() != oneBytedFlag) { // process chars by twos
                if (needToSwap) {
                    for (int i = 0; i < nAvailable; ++i) {
                        firstByte = fast_read_byte() & 0xff;
                        secondByte = fast_read_byte() & 0xff;
                        chArr[numRead++] = (char) ((secondByte << 8) + (firstByte << 0));
                    }
                } else {
                    for (int i = 0; i < nAvailable; ++i) {
                        firstByte = fast_read_byte() & 0xff;
                        secondByte = fast_read_byte() & 0xff;
                        chArr[numRead++] = (char) ((firstByte << 8) + (secondByte << 0));
                    }
                }
            } else { // a char split between this buffer and the next
                if (needToSwap) {
                    firstByte = fast_read_byte() & 0xff;
                    checkSize(1);
                    secondByte = fast_read_byte() & 0xff;
                    chArr[numRead++] = (char) ((secondByte << 8) + (firstByte << 0));
                    --nAvailable;
                } else {
                    firstByte = fast_read_byte() & 0xff;
                    checkSize(1);
                    secondByte = fast_read_byte() & 0xff;
                    chArr[numRead++] = (char) ((firstByte << 8) + (secondByte << 0));
                    --nAvailable;
                }
                if (numRead >= nCount) {
                    break;
                }
            }
        } // for
        
        if (preGIOP12_CDR) {
            read_short(); // skip the terminating null char
        }
        char[] result = convertor.convertFromChar(chArr, littleEndian);
        return new String(result);
    }
    
    @Override
    public final String read_wstring() {
        if (!GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor())
                .allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }
        // CDR mode
        if (readMode == 1) {
            // In CDR mode the length is a fixed four-byte integer; the IDR path below reads it as
            // a variable-length integer.
            return read_wstringInCDR();
        }
        
        int nCount, numChars;
        if (preGIOP12_CDR) {
            // Length meaning matches the CDR path: before GIOP 1.2 chars plus a null, later a byte
            // count with no null.
            int lengthWithNull = read_longInVarint();
            if (lengthWithNull == 0) {
                return ""; // empty string with no null
            }
            nCount = lengthWithNull - 1; // we're not reading the null
            
            numChars = nCount * 2;
        } else {
            numChars = read_longInVarint(); // stream length
            if (numChars == 0) {
                return ""; // empty string with no null
            }
            nCount = numChars / 2;
        }
        
        char[] chArr = new char[nCount];
        int nAvailable;
        int i0, i1;
        
        TcsToCharConverter convertor = getTcsWConverter();
        boolean needToSwap = convertor.needToSwap(littleEndian);
        
        int numRead = 0;
        while (numRead < nCount) {
            // Bytes left in the current buffer; -1 from getCurrentRemaining means it is computed
            // from size and index instead.
            nAvailable = getCurrentRemaining();
            if (nAvailable == -1) {
                nAvailable = getSize() - getBufferIndex();
            }
            // An empty buffer makes availableData fetch the next one before the loop retries.
            if (nAvailable == 0) { // no data left in buffer, advance to next buffer
                availableData(1, 1, 1);
                continue;
            }
            
            // A char split between this buffer and the next
            if (nAvailable == 1) {
                // One byte left: the char is split, so its first byte is read, the next buffer
                // fetched, and the second byte read; the first byte is the low byte when swapping
                // and the high byte otherwise.
                if (needToSwap) {
                    i0 = fast_read_byte() & 0xff;
                    availableData(1, 1, 1); // advance to next buffer
                    i1 = fast_read_byte() & 0xff;
                } else {
                    i1 = fast_read_byte() & 0xff;
                    availableData(1, 1, 1); // advance to next buffer
                    i0 = fast_read_byte() & 0xff;
                }
                chArr[numRead++] = (char) ((i1 << 8) + (i0 << 0));
            }
            
            // Reads as many whole chars as both the buffer and the string allow: 5 bytes left with
            // 3 chars needed reads 2, leaving 1 byte for the split path on the next pass.
            int numCharsAvail = Math.min(nAvailable / 2, nCount - numRead);
            
            if (needToSwap) {
                for (int i = 0; i < numCharsAvail; ++i) {
                    i0 = fast_read_byte() & 0xff; // LSB
                    i1 = fast_read_byte() & 0xff; // MSB
                    chArr[numRead++] = (char) ((i1 << 8) + (i0 << 0));
                }
            } else {
                for (int i = 0; i < numCharsAvail; ++i) {
                    i0 = fast_read_byte() & 0xff; // MSB
                    i1 = fast_read_byte() & 0xff; // LSB
                    chArr[numRead++] = (char) ((i0 << 8) + (i1 << 0));
                }
            }
        } // while
        // The null counted by pre-1.2 framing is consumed after the text.
        if (preGIOP12_CDR) {
            read_short(); // skip the terminating null char
        }
        char[] result = convertor.convertFromChar(chArr, littleEndian);
        return new String(result);
    }
    
    /**
     * Each array reader fills x from offset through offset+length-1, one element at a time, with
     * the matching single-value reader, so x must already be at least that long.
     */
    @Override
    public final void read_boolean_array(boolean[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_boolean();
        }
    }
    
    @Override
    public final void read_char_array(char[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_char();
        }
    }
    
    @Override
    public final void read_wchar_array(char[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_wchar();
        }
    }
    
    @Override
    public final void read_short_array(short[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_short();
        }
    }
    
    /**
     * Unsigned arrays reuse the signed readers, bits unchanged.
     */
    public final void read_ushort_array(short[] x, int offset, int length) {
        read_short_array(x, offset, length);
    }
    
    /**
     * Elements use the variable-length integer form of read_longInVarint, not a fixed four-byte
     * read.
     */
    @Override
    public final void read_long_array(int[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_longInVarint();
        }
    }
    
    public final void read_ulong_array(int[] x, int offset, int length) {
        read_long_array(x, offset, length);
    }
    
    /**
     * 64-bit elements likewise use read_longlongInVarint.
     */
    @Override
    public final void read_longlong_array(long[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_longlongInVarint();
        }
    }
    
    public final void read_ulonglong_array(long[] x, int offset, int length) {
        read_longlong_array(x, offset, length);
    }
    
    @Override
    public final void read_float_array(float[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_float();
        }
    }
    
    @Override
    public final void read_double_array(double[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_double();
        }
    }
    
    @Override
    public final void read_any_array(Any[] x, int offset, int length) {
        for (int i = 0; i < length; i++) {
            x[i + offset] = read_any();
        }
    }
    
    /**
     * Return a proxy <code>Class</code> implementing the interfaces that the
     * sending context describes for the repositoryID.
     */
    private Class loadProxyClass(final String repIDString) throws ClassNotFoundException,
            IOException {
        // The handler is borrowed around getFVDCodeBase because that call may fall back to the
        // handler's runtime code base; it is returned at once if no enclosing read holds it.
        readValueCounter++;
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
        }
        CodeBase fvdCodeBase = getFVDCodeBase();
        readValueCounter--;
        if (0 == readValueCounter && null != valueHandler) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }
        if (fvdCodeBase != null) {
            // The full value description from the sending context lists the interfaces the proxy
            // class must implement.
            FullValueDescription fvd = fvdCodeBase.meta(repIDString);
            Class cl = null;
            if (fvd.supported_interfaces != null) {
                Class[] interfaces = new Class[fvd.supported_interfaces.length];
                
                // Each interface is loaded from its repository ID, through the stream class loader
                // when there is one.
                for (int i = 0; i < fvd.supported_interfaces.length; i++) {
                    RepositoryId repid = RepositoryId.get(fvd.supported_interfaces[i]);
                    if (streamClassLoader != null) {
                        interfaces[i] = repid.getClassFromType(null, streamClassLoader);
                    } else {
                        interfaces[i] = repid.getClassFromType();
                    }
                }
                // The proxy class is defined in the stream class loader, or the thread's context
                // loader when none is set.
                if (streamClassLoader != null) {
                    cl = Proxy.getProxyClass(streamClassLoader, interfaces);
                } else {
                    cl = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(),
                            interfaces);
                }
            } else {
                if (Trc.enabled()) {
                    Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass2847");
                }
            }
            
            // Null when the description lists no interfaces; callers then proceed with a null
            // valueClass.
            return cl;
        } else {
            if (Trc.enabled()) {
                Trc.warn("No sending context", CLASS, "loadProxyClass2815");
            }
            // No sending context means no description, reported as an IOException, which the
            // value-header readers catch.
            throw new IOException("No sending context");
        }
    }
    
    /**
     * This method is used to read the array of RepositoryId's.
     */
    protected String read_repositoryIds() {
        int nIndirectionOrLength = read_longInVarint();
        // -1 means the whole list was sent before; the next integer indexes repositoryIdList.
        if (nIndirectionOrLength == -1) {
            int arrayIndirection = read_longInVarint();
            try {
                return (String) repositoryIdList.get(arrayIndirection); 
            } catch (Store.NoSuchElementException nsee) {
                throw new MARSHAL("Unable to locate array of repository IDs from indirection "
                        + arrayIndirection, 1229125794,
                        CompletionStatus.COMPLETED_NO); 
            }
        }
        // Only the first ID of the list is returned to the caller.
        String firstID = read_repositoryId();
        // The whole list takes one more slot in repositoryIdList, on top of any slot
        // read_repositoryId added for its first ID.
        repositoryIdList.add(firstID);
        // The remaining IDs are read so the stream advances past them, and each fresh one is still
        // appended by read_repositoryId.
        for (int i = 1; i < nIndirectionOrLength; ++i) {
            // Only the first repository ID is used; skip the rest
            read_repositoryId();
        }
        return firstID;
    }
    
    /**
     * Reads a repositoryID, or resolves an indirection to one read before.
     * A newly read repositoryID is stored in a list for indirection.
     */
    protected final String read_repositoryId() {
        String repositoryID = readRepIdOrIndirection();
        // -1 was read in place of a length, so the next integer indexes an earlier ID.
        if (repositoryID == null) { // indicates an indirection
            int setIndirection = read_longInVarint();
            try {
                return (String) repositoryIdList.get(setIndirection); 
            } catch (Store.NoSuchElementException nsee) {
                throw new MARSHAL("RepID indirection @ " +
                        (getBufferIndex() - getBufferStart()),
                        1229125795,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // New IDs are appended so later indirections can refer to them by position.
        repositoryIdList.add(repositoryID);
        return repositoryID;
    }
    
    /**
     * This methods reads the codebase and assigns
     * an index for future indirection use.
     */
    protected final String read_codebase_URL() {
        // Codebase URLs use the TCS-C decoding of readStringOrIndirection, not the repository ID
        // decoding.
        String URL = readStringOrIndirection(true);
        if (URL == null) {
            int setIndirection = read_longInVarint();
            try {
                return (String) codebaseList.get(setIndirection); 
            } catch (Store.NoSuchElementException nsee) {
                throw new MARSHAL("Codebase indirection @ " + (getBufferIndex() - getBufferStart()),
                        1229125796, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // Appended like repository IDs, but to a separate list with its own indexes.
        codebaseList.add(URL);
        return URL;
    }
    
    //---------------
    //    valuetype API
    //---------------
    
    @Override
    public java.lang.Object read_Abstract() {
        // The valuetype API names delegate to the IDL-style readers.
        return read_abstract_interface();
    }
    
    @Override
    public java.io.Serializable read_Value() {
        return read_value();
    }
    
    /**
     * Each holder variant fills the holder's existing array, so seq.value must already be
     * allocated with room for offset+length elements.
     */
    @Override
    public void read_any_array(AnySeqHolder seq, int offset, int length) {
        read_any_array(seq.value, offset, length);
    }
    
    @Override
    public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
        read_boolean_array(seq.value, offset, length);
    }
    
    @Override
    public void read_char_array(CharSeqHolder seq, int offset, int length) {
        read_char_array(seq.value, offset, length);
    }
    
    @Override
    public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
        read_wchar_array(seq.value, offset, length);
    }
    
    @Override
    public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
        read_octet_array(seq.value, offset, length);
    }
    
    @Override
    public void read_short_array(ShortSeqHolder seq, int offset, int length) {
        read_short_array(seq.value, offset, length);
    }
    
    @Override
    public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
        read_ushort_array(seq.value, offset, length);
    }
    
    @Override
    public void read_long_array(LongSeqHolder seq, int offset, int length) {
        read_long_array(seq.value, offset, length);
    }
    
    @Override
    public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
        read_ulong_array(seq.value, offset, length);
    }
    
    @Override
    public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
        read_ulonglong_array(seq.value, offset, length);
    }
    
    @Override
    public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
        read_longlong_array(seq.value, offset, length);
    }
    
    @Override
    public void read_float_array(FloatSeqHolder seq, int offset, int length) {
        read_float_array(seq.value, offset, length);
    }
    
    @Override
    public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
        read_double_array(seq.value, offset, length);
    }
    
    //---------------
    //    Disable serialization
    //---------------
    
    /**
     * An instance of this class is not Serializable. An attempt to serialize this
     * instance of this object will throw an exception.
     * @exception IOException always, as a NotSerializableException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        
        // Traced through ffdc before being thrown.
        NotSerializableException ex = new NotSerializableException(getClass().getName());
        Trc.ffdc(ex, CLASS, "writeObject:2999");
        throw ex;
        
    }
    
    @Override
    public final Object readValueTagOrIndirection() {
        // Reads only the tag: null and indirection are resolved, and any other tag claims the next
        // value index and returns PENDING_READ, leaving the rest of the header to the caller.
        byte vTag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS,
                    "readValueTagOrIndirection3010");
        }
        if (vTag == 113) {
            return null;
        }
        if (vTag == (byte) 0xFFFFFFFF) {
            return readIndirection();
        }
        // Increment the valueIndirection
        valueIndirection = ++valueIndirectionSequence;
        return PENDING_READ;
    } // readValueTagOrIndirection()
    
    @Override
    public void close() throws IOException {
        // Drops the caches and converters; after close, value, repository ID and codebase reads
        // would find null lists.
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCacheList = null;
        serializedFieldsInfo.clear();
        serializedFieldsInfo = null;
        deepCopyMap = null;
        repositoryIdList = null;
        codebaseList = null;
        // The buffer is released last.
        closeBuffer();
    }
    
    @Override
    final void setMode(byte m) {
        // 1 selects CDR framing; any other byte selects IDR.
        readMode = m;
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST,
                    "setting read mode to " + (m == 1 ? "CDR" : "IDR"), CLASS,
                    "setMode3043");
        }
    }
    
    @Override
    final byte getMode() {
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST,
                    "getting the read mode: " + (readMode == 1 ? "CDR" : "IDR"),
                    CLASS, "getMode3049");
        }
        return readMode;
    }
    
    /**
     * Skip the data of a value whose class could not be loaded, using its
     * type description. The original exception is rethrown when the value
     * cannot be skipped.
     */
    @Override
    Object skipFieldsUsingTypeCode(MARSHAL origException, TypeCode tc) throws ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, tc, CLASS, "skipFieldsUsingTypeCode");
        }
        // indirection to a value that could not be read
        if (origException.minor == 1229125877) {
            // An indirection to a value already known to be unreadable cannot be skipped, so it
            // propagates.
            throw origException;
        }
        if (tc == null) {
            throw new MARSHAL("Illegal TypeCode argument");
        }
        // The deepest non-MARSHAL cause decides: only a missing class is skipped; any other
        // failure is rethrown.
        Throwable reason = getReason(origException);
        // Dont skip if the original exception is not cnf
        if (!(reason instanceof ClassNotFoundException)) {
            throw origException;
        }
        // The MARSHAL is cached at the current index so a later indirection to this value rethrows
        // it through readIndirection.
        addToValueCache(origException);
        
        // Clears the pending ClassNotFoundException so the next value read does not report it.
        setClassNotFound(null);
        TypeCode current_tc = null;
        String lastRepID = getRepositoryIDString();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "Last RepID that was read -- ", lastRepID, CLASS,
                    "skipFieldsUsingTypeCode");
        }
        // If the given TypeCode already names the last repository ID read, it is used; otherwise
        // the sending context's description of that ID is fetched.
        if (getTypeIdentifier(tc).equals(lastRepID)) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Current description for the Type is available ", lastRepID,
                        CLASS, "skipFieldsUsingTypeCode");
            }
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Attempting to get Field description using meta", CLASS,
                        "skipFieldsUsingTypeCode");
            }
            
            current_tc = getDescription(lastRepID).type;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Meta call successful", CLASS, "skipFieldsUsingTypeCode");
            }
        }
        
        // A fetched description that differs replaces the given TypeCode, but only if it is a
        // value TypeCode; otherwise the MARSHAL is rethrown.
        if ((current_tc != null) && (!tc.equal(current_tc))) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "## Type description mismatch ##", CLASS,
                        "skipFieldsUsingTypeCode");
            }
            // Only a value description can be used for skipping
            if (current_tc.kind().value() != TCKind._tk_value) {
                throw origException;
            }
            tc = current_tc;
        }
        Object field;
        try {
            // A TypeCode without members raises BadKind and is skipped as a single field instead;
            // a failure there rethrows the MARSHAL, and other failures become MARSHAL.
            field = skipValueType(tc);
        } catch (BadKind bk) {
            Trc.warn(bk, CLASS, "skipFieldsUsingTypeCode");
            try {
                field = readAndSkipFields(tc);
            } catch (Exception e) {
                Trc.warn(e, CLASS, "skipFieldsUsingTypeCode");
                throw origException;
            }
        } catch (Exception e) {
            Trc.warn(e, CLASS, "skipFieldsUsingTypeCode");
            
            if (e instanceof MARSHAL) {
                throw (MARSHAL) e;
            }
            MARSHAL ma = new MARSHAL();
            ma.initCause(e);
            throw ma;
        }
        
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "skipFieldsUsingTypeCode");
        }
        return field;
    }
    
    /**
     * Skip each member of a value type.
     */
    private Object skipValueType(TypeCode tc) throws BadKind, Bounds, Exception {
        Object lastValue = null;
        // Each member is read and discarded in declaration order, and a member that fails is
        // skipped with its own TypeCode.
        int memCount = tc.member_count();
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "TypeCode: " + tc + " Memcount:" + memCount, CLASS,
                    "skipValueType");
        }
        TypeCode fieldTC = null;
        for (int j = 0; j < memCount; j++) {
            fieldTC = tc.member_type(j);
            try {
                lastValue = readAndSkipFields(fieldTC);
            } catch (MARSHAL e) {
                // Recursion: a member value whose class is missing is itself skipped field by
                // field.
                lastValue = skipFieldsUsingTypeCode(e, fieldTC);
            }
        }
        
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "skipValueType");
        }
        return lastValue;
    }
    
    private String getTypeIdentifier(TypeCode tc) {
        String id = "";
        try {
            id = tc.id();
        } catch (BadKind badkind) {
        }
        return id;
    }
    
    private FullValueDescription getDescription(String repid) {
        CodeBase cb = getFVDCodeBase();
        // Asks the code base for the full value description of the ID.
        return cb.meta(repid);
    }
    
    // Innermost non-null cause below nested MARSHAL exceptions
    private Throwable getReason(MARSHAL origException) {
        // Example: a MARSHAL caused by a MARSHAL caused by ClassNotFoundException gives the
        // ClassNotFoundException; a MARSHAL whose MARSHAL cause has no cause gives that inner
        // MARSHAL; no cause gives null.
        Throwable reason = origException.getCause();
        Throwable cause = reason;
        
        while (cause != null && cause instanceof MARSHAL) {
            cause = ((MARSHAL) cause).getCause();
            if (cause != null)
                reason = cause;
                
        }
        return reason;
    }
    
    /**
     * Read and discard one field described by the TypeCode.
     */
    private Object readAndSkipFields(TypeCode tc) throws Exception {
        // Reads one field of the given kind to move past it; primitives are discarded and null
        // returned, references are returned.
        TCKind kind = tc.kind();
        Object field = null;
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "Field: " + tc, CLASS, "readAndSkipFields");
        }
        
        switch (kind.value()) {
            case TCKind._tk_short: {
                short shortValue = read_short();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read short value " + shortValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_long:
            case TCKind._tk_ulong: {
                // 32-bit integers use the variable-length form here.
                int intValue = read_longInVarint();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read int value " + intValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_float: {
                float floatValue = read_float();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read float value " + floatValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_double: {
                double doubleValue = read_double();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read double value " + doubleValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_boolean: {
                boolean booleanValue = read_boolean();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read boolean value " + booleanValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_char: {
                // chars are read as wide chars
                char wcharValue = read_wchar();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read char value " + wcharValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_octet: {
                byte byteValue = read_octet();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read byte value " + byteValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_any:
                field = read_any();
                break;
            case TCKind._tk_objref:
                field = read_Object();
                break;
            case TCKind._tk_struct:
                // Structs cannot be skipped; the exception makes the caller give up the skip.
                throw new Exception("Unsupported type");
            case TCKind._tk_string:
            case TCKind._tk_wstring: {
                // Strings are read through the value header with anyType false and cast to String.
                String s = (String) fast_read_value_ludcl(false);
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read string value ", CLASS, "readAndSkipFields");
                }
                field = s;
                break;
            }
            case TCKind._tk_sequence:
            case TCKind._tk_array: {
                // The content kind picks how elements are read: a count, then each element, with
                // failing elements skipped by their TypeCode unless they are indirections to
                // unreadable values.
                TypeCode sequence_content_type = tc.content_type();
                int kind_val = sequence_content_type.kind().value();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Content -- " + kind_val, CLASS, "readAndSkipFields");
                }
                switch (kind_val) {
                    case TCKind._tk_alias: {
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Repid read last: " + getRepositoryIDString(),
                                    CLASS, "readAndSkipFields");
                        }
                        int len = read_longInVarint();
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Array length: " + len, CLASS,
                                    "readAndSkipFields");
                        }
                        for (int i = 0; i < len; i++) {
                            try {
                                field = read_any();
                            } catch (MARSHAL e) {
                                if (e.minor == 1229125877) {
                                    throw e;
                                }
                                skipFieldsUsingTypeCode(e, sequence_content_type);
                            }
                        }
                        break;
                    }
                    case TCKind._tk_value: {
                        int len = read_longInVarint();
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Array length: " + len, CLASS,
                                    "readAndSkipFields");
                        }
                        for (int i = 0; i < len; i++) {
                            try {
                                field = read_value();
                            } catch (MARSHAL e) {
                                if (e.minor == 1229125877) {
                                    throw e;
                                }
                                skipFieldsUsingTypeCode(e, sequence_content_type);
                            }
                        }
                        break;
                    }
                    case TCKind._tk_abstract_interface: {
                        int len = read_longInVarint();
                        if (Trc.enabled()) {
                            Trc.info(Trc.FINEST, "Array length: " + len, CLASS,
                                    "readAndSkipFields");
                        }
                        for (int i = 0; i < len; i++) {
                            try {
                                field = read_abstract_interface();
                            } catch (MARSHAL e) {
                                if (e.minor == 1229125877) {
                                    throw e;
                                }
                                skipFieldsUsingTypeCode(e, sequence_content_type);
                            }
                        }
                        break;
                    }
                    // Any other content kind is read as one value.
                    default:
                        field = read_value();
                        break;
                }
                break;
            }
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong: {
                long longValue = read_longlongInVarint();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read long value " + longValue, CLASS,
                            "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_value:
                field = read_value();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read Value type", CLASS, "readAndSkipFields");
                }
                break;
            case TCKind._tk_value_box: {
                // A box is skipped as its content type when one is known; otherwise as a value.
                TypeCode realType = tc.content_type();
                
                if (realType != null) {
                    return readAndSkipFields(realType);
                }
                field = read_value();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read Value type ", CLASS, "readAndSkipFields");
                }
                break;
            }
            case TCKind._tk_abstract_interface:
                field = read_abstract_interface();
                break;
            // Unknown kinds consume nothing.
            default:
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Unknown Type --- " + kind + " Value: " + kind.value(),
                            CLASS, "readAndSkipFields");
                }
                break;
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "readAndSkipFields");
        }
        
        return field;
        
    }
    
    @Override
    final com.ibm.rmi.io.IIOPInputStream getIOInputStream() {
        // A newly borrowed handler's bridge is bound to this encoder stream with no sender; an
        // existing handler's bridge is returned as it is.
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
            com.ibm.rmi.io.IIOPInputStream newStream = valueHandler.getInputStreamBridge();
            newStream.setOrbStream(encoderStream);
            newStream.setSender(null);
            return newStream;
        } else
            return valueHandler.getInputStreamBridge();
    }
    
}
