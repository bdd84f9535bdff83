/*
 * Decodes CDR-encoded GIOP input from an underlying encoder stream: primitives, narrow and wide
 * strings, TypeCodes and anys, object references, abstract interfaces and valuetypes. Value
 * decoding tracks chunk state in blockLength, isChunked and the negative nesting counter end_flag,
 * opening chunks with start_block and closing them with end_block and readEndTag in matching
 * order. Each decoded value, repository ID and codebase URL is recorded under its stream offset in
 * valueCache, repositoryIdStore or codebaseStore, so a later indirection tag can resolve to it.
 * The fast_read_value family decodes what it can directly and otherwise returns a pending marker;
 * read_value then passes the rest of the work to a value handler before caching the result and
 * closing the value's chunk.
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
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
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
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * This abstract class represents the reader in the CDR data representation.
 */

public abstract class CDRReader extends DataValueReader {
    /**
     * Class name passed as the source identifier to the Trc trace, warn and ffdc calls in this
     * reader.
     */
    private static final String CLASS = CDRReader.class.getName();

    /** stores all read value instances to handle indirection */
    Map valueCache = new HashMap();

    /** stores all read repository IDs, to handle indirection */
    Store repositoryIdStore = new TreeStore();

    /** stores all read codebase, to handle indirection */
    Store codebaseStore = new TreeStore();

    /** indirection to a String instance (either a RepID or a codebase) */
    int stringIndirection = 0;

    /**
     * Constructs and initializes the CDR marshaling stream under construction.
     */
    protected CDRReader(EncoderInputStream encoderInputStream) {
        super(encoderInputStream);
    }

    //
    // Simple datum
    //

    /**
     * Reads a boolean datum from this marshaling stream under construction.
     * <p>
     * Specified by: read_boolean in interface <code>org.omg.CORBA.portable.InputStream</code>
     * 
     * @return a boolean datum.
     */
    public final boolean read_boolean() {
        // Any nonzero octet decodes as true. For example, 0x02 gives true, and only 0x00 gives
        // false.
        return (read_octet() == 0) ? false : true;
    }

    /**
     * Reads an unbounded character string datum from this marshaling stream
     * under construction.
     * <p>
     * Specified by: read_string in interface <code>org.omg.CORBA.portable.InputStream</code>
     * 
     * @return an unbounded character string datum.
     */
    public final String read_string() {
        // Passing false means a length of -1 is not read as an indirection. It fails the
        // negative-length check in readBytesForString instead, and stringIndirection is left
        // unchanged.
        return readStringOrIndirection(false);
    }

    /**
     * Reads an unbounded character string datum from this marshaling stream
     * under construction or its indirection.
     * 
     * @return an unbounded character string datum, or null for an indirection.
     */
    protected final String readStringOrIndirection(boolean forRID) {
        // A null result can only occur when forRID is true and the length field is -1. The caller
        // then reads the indirection offset itself, as read_codebase_URL does.
        byte[] onTheWireBytes = readBytesForString(forRID);
        if (onTheWireBytes == null) {
            return null;
        }

        // A zero length on the wire yields the shared empty array with no terminating NUL, so the
        // converter is skipped.
        if (onTheWireBytes.length == 0) {
            return "";
        }

        // The bytes are decoded with the negotiated char transmission code set, not the platform
        // default charset.
        TcsToCharConverter converter = getTcsCConverter();

        return new String(converter.convertFromByte(onTheWireBytes));
    }

    /**
     * Reads an <code>org.omg.CORBA.Principal</code> datum from this marshaling
     * stream under construction.
     * <p>
     * Specified by: read_Principal in interface <code>org.omg.CORBA.portable.InputStream</code>
     * 
     * @return an <code>org.omg.CORBA.Principal</code> datum.
     */
    public Principal read_Principal() {
        // A Principal is sent as a long byte count followed by that many raw octets, which become
        // the principal's name.
        int length = read_long();
        // The negative length is rejected before allocation. Otherwise new byte[length] would
        // throw NegativeArraySizeException instead of a CORBA MARSHAL.
        if (length < 0) {
            throw new MARSHAL("Invalid Principal length " + length, 1229125824, CompletionStatus.COMPLETED_NO);
        }
        byte[] b = new byte[length];
        read_octet_array(b, 0, length);

        Principal p = new PrincipalImpl();
        p.name(b);

        return p;
    }

    /**
     * Reads the user exception id at the current position without consuming it.
     */
    public String peekUserExceptionId() {
        // Mark the offset so we can reset it right away
        int offset = encoderStream.mark();
        // Reading the id moves the stream forward. Resetting to the mark leaves the id in place,
        // so a later read_string by the exception's reader sees it again.
        String id = read_string();
        encoderStream.reset(offset);// rollback to mark
        return id;
    }

    // Aligns the index and checks that data is available.
    // Parameters:
    // align_amount: The amount to align, also the size of one unit.
    // size1: The number of bytes to be checked.
    public int alignAndCheck(int align_amount, int size1) {
        return alignAndCheck(null, align_amount, size1);
    }// end align

    // Aligns the index and checks that data is available. Returns the number
    // of units of align_amount bytes that can be read from the current buffer.
    // Parameters:
    // aligner: The aligner. If null, do normal processing.
    // align_amount: The amount to align, also the size of one unit.
    // size1: The number of bytes to be checked.
    public int alignAndCheck(Aligner aligner, int align_amount, int size1) {

        if (customStreamEnd) {
            throw new MARSHAL("No more custom marshaled data", 1330446344, CompletionStatus.COMPLETED_MAYBE);
        }

        // Records whether a chunk was open before the end-of-chunk step below may close it. The
        // custom-data check further down uses this to detect that the enclosing custom chunk has
        // just run out.
        boolean currently_fragemented = blockLength < 2147483392L;
        // When the index has reached the end of the current chunk, the next chunk header must be
        // read before any data. The sentinel is set first because start_block returns early on
        // unchunked streams and would otherwise leave the stale end offset in place.
        if (blockLength == getBufferIndex()) {
            blockLength = 2147483392L;
            start_block();
        }
        // align data
        if (align_amount > 1) {
            // Padding is applied after any new chunk header is read, so the alignment is measured
            // inside the new chunk.
            toAlign(aligner, align_amount);

        }

        // check if data exists
        if (size1 == 0) {
            // A zero-byte request only aligns and returns 0 units. Buffers and chunk bounds are
            // not checked.
            return 0;
        }

        // customStreamLevel is nonzero only between start_value and end_value. Inside a chunk, one
        // unit past the index must not pass the chunk end. For example, index 96 with blockLength
        // 100 allows a 4-byte long (100 is not greater than 100) but rejects an 8-byte longlong
        // (104).
        if (customStreamLevel != 0) {
            if (blockLength < 2147483392L) {
                if (getBufferIndex() + align_amount > blockLength) {
                    throw new MARSHAL("Not enough custom marshaled data in chunk", 1330446344, CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (currently_fragemented && (customStreamLevel <= end_flag)) {
                throw new MARSHAL("Not enough custom marshaled data in enclosure: " + customStreamLevel + " & " + end_flag, 1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // The unit size equals the alignment, so the result counts whole aligned elements.
        return availableData(align_amount, size1, align_amount);
    }// end align

    public int availableData(int align_amount, int size1, int unit_size) {
        // Returns how many whole units of unit_size can be read from the current buffer, capped at
        // size1 bytes. When not even one unit fits, the next buffer is fetched or the current one
        // grown first.
        int numToRead = size1;
        int currentIndex = getBufferIndex();

        if (currentIndex + unit_size > getSize()) {
            try {
                // Fragmented messages continue in the next fragment buffer. An open chunk keeps
                // the same number of bytes to its end. For example, with the chunk end at 120, the
                // old index at 110 and the new buffer index at 12, blockLength becomes 120 - 110 +
                // 12 = 22.
                if (fragmentable) {
                    encoderStream.getNextBuffer();
                    if (blockLength != 2147483392L) {
                        blockLength = blockLength - currentIndex + getBufferIndex();
                    }
                } else {
                    // Unfragmented streams ask the encoder stream to grow the buffer instead.
                    encoderStream.grow(align_amount, size1);
                }
            } catch (MARSHAL e) {
                // not enough data in buffers
                throw new MARSHAL("No available data: " + e.getMessage(), 1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // The index is re-read because fetching a new buffer changes it.
        currentIndex = getBufferIndex();
        if (currentIndex + numToRead > getSize()) {
            numToRead = getSize() - currentIndex;
        }

        // Partial units are dropped. For example, 7 bytes left with unit size 2 gives (7 - 1) / 2
        // = 3 units.
        return (numToRead - (numToRead % unit_size)) / unit_size;
    }

    public final char read_char() {
        // alignAndCheck guarantees one byte is present, so fast_read_byte can skip its own bounds
        // check. Only the first converted char is returned, so a single byte must map to a single
        // char.
        alignAndCheck(1, 1);
        byte[] bytes = { fast_read_byte() };

        char[] chars = getTcsCConverter().convertFromByte(bytes);
        return chars[0];
    }

    public final short read_ushort() {
        // The unsigned forms reuse the signed readers because the bits are the same. Interpreting
        // the value as unsigned is left to the caller.
        return read_short();
    }

    public final int read_ulong() {
        return read_long();
    }

    /*
     * This is very CDR specific
     */
    public long read_longlong_from_long() {
        // Builds a 64-bit value from two 32-bit reads in wire byte order. The low half is masked
        // to stop sign extension. For example, a low word of 0xFFFFFFFF reads as -1 and without
        // the mask would set all 32 high bits in the OR.
        long n1, n2;
        if (littleEndian) {
            n1 = read_long() & 0xFFFFFFFFL;
            n2 = read_long();
            return n1 | ((n2) << 32);
        }
        // For big-endian data the first long is the high half, so the masking applies to the
        // second read.
        n1 = read_long();
        n2 = read_long() & 0xFFFFFFFFL;
        return n2 | ((n1) << 32);
    }

    public final long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        // The 32 bits read are reinterpreted as an IEEE float without numeric conversion.
        // read_double does the same with 64 bits.
        return Float.intBitsToFloat(read_long());
    }// end read_float

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }// end read_double

    //
    // Complex datum
    //

    /**
     * Reads a repository ID value as a string from this marshaling stream under
     * construction or its indirection.
     * <p>
     * This method can return "" if you have an empty RepositoryID.
     * 
     * @return a repository ID value, or null for an indirection.
     */
    protected final String readRepIdOrIndirection() {
        // Passing true makes a -1 length come back as null, and records the offset of the length
        // field in stringIndirection for read_repositoryId to register.
        byte[] onTheWireBytes = readBytesForString(true);
        if (onTheWireBytes == null) {
            return null;
        }

        if (onTheWireBytes.length == 0) {
            return "";
        }

        String id = null;
        // With the alternative encoding, the ID is decoded with the negotiated char code set and
        // then escaped by RepositoryId. Otherwise a fixed converter fetched independently of the
        // connection is used.
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            id = RepositoryId.escape(new String(getTcsCConverter().convertFromByte(onTheWireBytes)));
        } else {
            id = new String(TcsToCharConverter.getConverter(65537).convertFromByte(onTheWireBytes));
        }
        return id;
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }// end read_TypeCode

    // For org.omg.CORBA.portable InputStream
    public Any read_any() {
        // The TypeCode comes first on the wire. Any.read_value then reads the matching value from
        // the same encoder stream.
        Any a = orb.create_any();
        org.omg.CORBA.TypeCode t = TypeCodeImpl.readTypeCode(encoderStream, null);
        // read value of type t into a, handles indirections
        a.read_value(encoderStream, t);
        return a;
    }// end read_any

    // similar to read_any - implemented for better performance.

    public Object fast_readAnyOpt() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "fast_readAnyOpt:467");
        // The first long is either the collocated marker -16 (when collocated) or the TypeCode
        // kind. It is passed on to readTypeCode so the kind is not read a second time.
        int value_tag = read_long();
        if (isCollocated && value_tag == -16) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, Integer.valueOf(value_tag), CLASS, "fast_readAnyOpt:473");
            // For a collocated reference, the following long is stored as the cross-reference
            // pointer, and no TypeCode or value is read.
            DataValueReader.COLLOCATED_REF_VALUE cc = new DataValueReader.COLLOCATED_REF_VALUE();
            cc.crossRefPointer = read_long();
            return cc;
        }

        TypeCode t = TypeCodeImpl.readTypeCode(encoderStream, value_tag, null);
        int type = t.kind().value();// read kind which is long

        // Only value, value box, object reference and abstract interface kinds are accepted. Value
        // kinds use fast_read_value, so the caller may get PENDING_READ back and must complete
        // that read itself.
        if (type == TCKind._tk_value) {
            return fast_read_value();
        }
        if (type == TCKind._tk_value_box) {
            return fast_read_value();
        }
        if (type == TCKind._tk_objref) {
            return read_Object();
        }
        if (type == TCKind._tk_abstract_interface) {
            return fast_read_abstract_interface();
        }

        throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Unlike fast_readAnyOpt, this version reads the whole TypeCode and uses read_value, which
     * finishes any pending handler read before returning.
     */
    public Object readAnyOpt() {
        TypeCode t = TypeCodeImpl.readTypeCode(encoderStream, null);
        int type = t.kind().value();// read kind which is long
        if (type == TCKind._tk_value) {
            return read_value();
        }
        if (type == TCKind._tk_value_box) {
            return read_value();
        }
        if (type == TCKind._tk_objref) {
            return read_Object();
        }
        if (type == TCKind._tk_abstract_interface) {
            return read_abstract_interface();
        }
        throw new MARSHAL("Unexpected type " + type + " in any", 1229125804, CompletionStatus.COMPLETED_NO);
    }

    //
    // Object
    //

    /**
     * Reads an <code>org.omg.CORBA.Object</code> datum from this marshaling
     * stream under construction.
     * <p>
     * Specified by: read_Object in interface <code>org.omg.CORBA.portable.InputStream</code>
     * 
     * @return an <code>org.omg.CORBA.Object</code> datum.
     * @see org.omg.CORBA.Object
     */
    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }

    /**
     * Reads an object reference from this marshaling stream under
     * construction and narrows it to the specified class when that class is
     * not an <code>ObjectImpl</code>.
     * 
     * @param clz
     *                expected class of the reference to read.
     * @return an <code>org.omg.CORBA.Object</code> datum.
     */
    public org.omg.CORBA.Object read_Object(java.lang.Class clz) {
        // Create an ior from the stream
        IOR ior = getIOR();
        // The IOR is filled from the stream before any stub is created. The stream must therefore
        // be positioned at an encoded object reference.
        ior.read(encoderStream);
        // Create a delegate from this ior
        if (clz == null || ObjectImpl.class.isAssignableFrom(clz)) {
            return newObjRef(ior, clz, null);
        }
        // For a dynamic stub class, the class's first implemented interface becomes the narrowing
        // target.
        if (DynamicStub.class.isAssignableFrom(clz)) {
            // narrow to the interface the dynamic stub implements
            clz = clz.getInterfaces()[0];
        }

        // The stub comes from the interface-to-stub cache and is then narrowed to clz.
        // PortableRemoteObject.narrow throws ClassCastException when the stub cannot be narrowed
        // to clz.
        Object cachedStub = DataValueReader.InterfaceClassToStubClassInfoCache.createNewObjRef(clz, ior, ior.getCodebase(), ior.getTypeId(), this);
        return (org.omg.CORBA.Object) PortableRemoteObject.narrow(cachedStub, clz);

    }// end read_Object

    //
    // Methods for use by ChunkedInputStreams only.
    //

    // if the current chunk ends at this offset, open the next one
    protected void check_start_block(int offset) {
        // Lets a chunked stream open the next chunk when the caller-supplied offset is exactly the
        // current chunk end. Other offsets do nothing.
        if (blockLength == offset) {
            blockLength = 2147483392L;
            start_block();
        }
    }// end check_start_block

    // opens chunk if necessary
    private void start_block() {
        // Unchunked values have no chunk headers, so nothing is read and blockLength is left as it
        // is.
        if (!isChunked) {
            return;
        }

        // blockLength is reset before the length is read, so no earlier chunk end stays in effect
        // during that read.
        blockLength = 2147483392L;
        blockLength = read_long();
        // A positive length below the sentinel is a chunk size. It becomes an absolute end index.
        // For example, a length of 24 read so that the index is then 40 gives blockLength 64.
        if (blockLength > 0 && blockLength < 2147483392L) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "start block index_hex " + Integer.toHexString(get_offset()) + " blocklength_hex " + Long.toHexString(blockLength), CLASS, "start_block583");
            blockLength += getBufferIndex();

        } else {
            // this is no chunk
            blockLength = 2147483392L;
            skip(-4);
        }
    }// end start_block

    // closes chunk
    void end_block() {
        // With a chunk open, the index must be exactly at its end. A short or overlong read of the
        // value's data is reported here with the offending offsets.
        if (blockLength != 2147483392L) {
            if (blockLength != getBufferIndex()) {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(), 1229125854, CompletionStatus.COMPLETED_NO);
            }
            blockLength = 2147483392L;
        }
    }// end end_block

    private void skipToEndOfValue() {

        // Finishes the chunk currently open before scanning the tags that follow.
        if (blockLength != 2147483392L) {
            skipToEndOfChunk();
        }

        for (;;) {
            // Marks the position of each tag so it can be left unread when the scan stops.
            int savedOffset = encoderStream.mark();

            int tag = read_long();
            // end_flag grows more negative with nesting. A negative tag at or above it ends this
            // value or an enclosing one, so the tag is left for readEndTag. For example, with
            // end_flag -2, a tag of -2 or -1 stops the scan, and -3 is skipped.
            if ((tag < 0) && (tag >= end_flag)) {
                encoderStream.reset(savedOffset);
                return;
            } else if (tag < end_flag) {
                // An end tag deeper than this value closes a nested value and has already been
                // consumed, so the scan continues.
                continue;
            } else if (tag >= 2147483392) {
                if (RepositoryId.isCodeBasePresent(tag)) {
                    read_codebase_URL();
                }

                int type_info = RepositoryId.getTypeInfo(tag);
                switch (type_info) {
                case 0:
                    break;

                case 2:
                    read_repositoryId();
                    break;

                case 6:
                    read_repositoryIds();
                    break;

                default:
                    throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag));
                }

                start_block();
                skipToEndOfChunk();
            } else {
                encoderStream.reset(savedOffset);
                start_block();
                skipToEndOfChunk();
            }
        }
    }// end skipToEndOfValue

    private void skipToEndOfChunk() {
        // Bytes left before the open chunk ends. Nothing is skipped when the index is already at
        // or past the end.
        int leftToRead = (int) (blockLength - getBufferIndex());
        if (leftToRead <= 0) {
            return;
        }

        // The rest of the chunk lies in the current buffer, so a single skip is enough.
        if (leftToRead < getSize() - getBufferIndex()) {
            skip(leftToRead);
        } else {
            // Need to read all of the rest of buffers, until reach one
            // containing end of chunk. Grow if necessary.
            int read_amount = 0;
            int index = 0;
            while (index < leftToRead) {
                // leftToRead - index is how much we really need to read
                int value_amount = leftToRead - index;
                // A chunk that runs past the buffer is consumed piece by piece. alignAndCheck with
                // unit 1 fetches the next buffer and returns how many bytes it holds, up to what
                // is still needed.
                if (getSize() - getBufferIndex() > value_amount) {
                    read_amount = value_amount;
                } else {
                    read_amount = alignAndCheck(1, value_amount);
                }
                skip(read_amount);
                index += read_amount;
            }
        }

    }// end skipToEndOfChunk

    //
    // Abstract interface
    //

    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }
    /**
     * Reads an abstract interface from this marshaling stream under
     * construction, using the specified class as expected class of the instance
     * to read.
     * <p>
     * Specified by: read_abstract_interface in interface
     * <code>org.omg.CORBA.portable.InputStream</code>
     * </p>
     * This method reads an indicator: a single byte.
     * <ul>
     * <li>if the indicator is 1, it then reads an object reference ;</li>
     * <li>if the indicator is 0, it then reads a value;</li>
     * <li>any other indicator raises a MARSHAL exception.</li>
     * </ul>
     * 
     * @param clz
     *                expected class of the instance to read.
     * @return an abstract interface.
     * @see #read_Object(java.lang.Class)
     */

    public Object read_abstract_interface(java.lang.Class clz) {

        String vm = "read_abstract_interface";

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, vm + ":698");
        }

        // Any indicator other than 1 or 0 is a stub/tie mismatch. The error offset is get_offset()
        // - 1 because the indicator byte has already been consumed.
        byte b = read_octet();
        if (b == 1) {
            if (Trc.enabled()) {
                String className = (clz == null) ? (null) : (clz.getName());
                Trc.complete(Trc.FINEST, className, CLASS, vm + ":715");
            }
            return read_Object(clz);
        } else if (b == 0) {
            // read_value handles stub indirection
            if (Trc.enabled()) {
                String className = (clz == null) ? (null) : (clz.getName());
                Trc.complete(Trc.FINEST, className, CLASS, vm + ":720");
            }
            return read_value();
        }

        MARSHAL minorEx = new MARSHAL("Incompatibility between" + " Stub and Tie " + '0' + 'x' + Integer.toHexString(b) + " at offset " + "0x" + Integer.toHexString(get_offset() - 1),
                1229125878, CompletionStatus.COMPLETED_NO);

        // The failure is logged through ffdc before being thrown, so the offending indicator value
        // is recorded even if the caller swallows the exception.
        Trc.ffdc(minorEx, CLASS, vm + ":728");

        throw minorEx;
    }// end read_abstract_interface

    //
    // Valuetypes
    //

    /**
     * Reads one instance of a valuetype from this marshaling stream under
     * construction.
     * <p>
     * Specified by: read_value in interface <code>org.omg.CORBA.portable.InputStream</code>
     * 
     * @return one instance of a valuetype.
     */

    public java.io.Serializable read_value() {
        Serializable returnObj = null;
        int saveOffset = 0;
        // The read is either finished here, or comes back as a PendingReadMarker carrying LUDCL
        // state when only the value handler can build the object.
        returnObj = fast_read_value_ludcl();
        // if returnObj is a PendingReadMarker, then the object was not read
        if (returnObj != null && returnObj.getClass() == PendingReadMarker.class) {
            PendingReadMarker prm = (PendingReadMarker) returnObj;
            returnObj = null;
            try {
                // The value's tag offset is taken from valueIndirection before the handler reads
                // nested values that overwrite it. It is restored below for caching.
                saveOffset = valueIndirection;
                // prevIsChunked is the chunking state fast_read_value_ludcl saved before entering
                // this value. post_fast_read_value restores it afterwards.
                boolean saveChunked = prevIsChunked;
                boolean newHandler = false;

                // A pooled handler is borrowed only when none is attached, and returned in the
                // finally block. An existing handler stays in place and a borrowed one is not kept
                // past this call.
                if (valueHandler == null) {
                    newHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }

                try {
                    // The handler reads the value state from the encoder stream, positioned just
                    // after the value header and the first chunk length, using the class and
                    // repository ID resolved by fast_read_value_ludcl.
                    returnObj = valueHandler.readValue(encoderStream, saveOffset, valueClass, repositoryIDString, null);
                } catch (CancelRequestException e) {
                    throw e;
                } catch (NO_IMPLEMENT no_implement) {
                    Trc.ffdc(no_implement, CLASS, "read_value:763");
                    if (classNotFound != null) {
                        no_implement.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw no_implement;
                } catch (Exception e) {
                    Trc.ffdc(e, CLASS, "read_value:770");
                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125782, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                } catch (java.lang.OutOfMemoryError oome) {
                    Trc.ffdc(oome.toString(), CLASS, "read_value:778");
                    NO_MEMORY nme = new NO_MEMORY("Unable to read value from underlying bridge : " + oome.getMessage(), 1229126017, CompletionStatus.COMPLETED_NO);
                    nme.initCause(oome);
                    throw nme;
                } catch (java.lang.Error err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:786");
                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + err.getMessage(), 1229125783, CompletionStatus.COMPLETED_NO);
                    me.initCause(err);
                    throw me;
                } finally {
                    if (newHandler) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }

                // If there is an indirection the prior call can overwrite
                // the valueIndirection which is used in the addToValueCache
                // call - so we reset it here. saveOffset is set from
                // valueIndirection at the start.
                valueIndirection = saveOffset;
                // The result is cached under the value's own tag offset, and the rest of the value
                // plus its end tag are then consumed.
                addToValueCache(returnObj);
                post_fast_read_value(saveChunked);
            } finally {
                // If this is J9VM and we have pushed a new LUDCL for this class
                // make sure to pop it.
                if (prm.popLudcl && isJ9VM)
                    popLUDCL();
            }

        }

        return returnObj;

    }// end read_value

    private Serializable fast_read_value_ludcl(Class clz) {
        // Same steps as fast_read_value(Class), plus LUDCL bookkeeping for read_value(Class). It
        // returns a fresh PendingReadMarker when the value handler has to build the object.
        int tag = readValueTag();
        PendingReadMarker prm = new PendingReadMarker();

        // A zero tag encodes a null value. Nothing else is read and the chunk state stays
        // unchanged.
        if (tag == 0) {
            return null;
        }
        // Offset just after the tag, where an indirection's relative offset field starts.
        int saveOffset = get_offset();

        if (isCollocated && tag == -16) {
            DataValueReader.COLLOCATED_REF_VALUE val = new DataValueReader.COLLOCATED_REF_VALUE();
            val.crossRefPointer = read_long();
            return val;
        }

        // A -1 tag is an indirection. The next long is a relative offset to a value cached earlier
        // under its tag offset.
        if (tag == -1) {
            return readIndirection(saveOffset);
        }

        // a top byte of 0x00 or 0x01 is not a valid value tag
        int tagType = (tag >> 24) & 0xFF;

        if (tagType == 0x00 || tagType == 0x01) {
            MARSHAL mexBad = new MARSHAL("Incompatibility between" + " Stub and Tie " + '0' + 'x' + Integer.toHexString(tag) + " at offset " + "0x" + Integer.toHexString(get_offset() - 4),
                    1229125878, CompletionStatus.COMPLETED_NO);

            Trc.ffdc(mexBad, CLASS, "fast_read_value_ludcl(Class):850");
            throw mexBad;
        }

        // Steps back to the start of the tag, the offset under which this value is cached for
        // later indirections.
        saveOffset -= 4;
        valueIndirection = saveOffset;

        // For IDLEntity check if valueClass is same as currentClass
        // in that case we can skip repID and codeBase.

        String interoperabilityRepID = null;
        if (clz != null) {
            // The repository ID the expected class would be sent with for this partner's version.
            // It fills in a missing repository ID and allows class lookup to be skipped when the
            // wire ID matches.
            interoperabilityRepID = RepositoryId.createForAnyType(clz, false, getPartnerMajor(), getPartnerMinor());
        }

        // The enclosing chunking state is saved in both the local and prevIsChunked, then replaced
        // by this value's own state from the tag.
        boolean saveChunked = isChunked;
        prevIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        // When present, the codebase URL comes before the repository ID, so it must be read first.
        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        // Type info 0 means no repository ID, 2 means one ID and 6 means a list of IDs whose first
        // entry is used.
        int type_info = RepositoryId.getTypeInfo(tag);
        switch (type_info) {
        case 0:
            if (clz != null) {
                repositoryIDString = interoperabilityRepID;
            } else {
                // Without a repository ID on the wire and without an expected class, the value
                // cannot be typed.
                throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784, CompletionStatus.COMPLETED_NO);
            }
            break;

        case 2:
            repositoryIDString = read_repositoryId();
            break;

        case 6:
            repositoryIDString = read_repositoryIds();
            break;

        default:
            throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
        }

        // Opens the value's first chunk after the header, so chunk bounds apply from the value's
        // data onward.
        start_block();

        // Nesting depth: under the old rule every value goes one level deeper, under the new rule
        // only chunked values do. readEndTag undoes this under the same rule.
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {

                // do nothing - all values are un-chunked "top-level"
            }
        }

        Object obj;
        // special cases
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            // Boxed wide strings and class descriptors are read directly here rather than by the
            // handler.
            obj = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            obj = readClass(saveOffset);
        } else if (repositoryIDString.equals("MPO:2.0")) {
            // For "MPO:2.0" the class name follows as a wide string and the class is loaded here.
            // A LUDCL is pushed if the stack is empty, and popLudcl is set so read_value pops
            // after the handler has read the state.
            String className = read_wstring();
            try {
                prm.popLudcl = true;
                if (null == peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(), false);
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe1) {
                valueClass = null;
                classNotFound = cnfe1;
                Trc.warn(cnfe1, CLASS, "fast_read_value_ludcl(Class):924");
                // On failure no marker reaches read_value, so the LUDCL is popped here before the
                // exception is thrown.
                if (prm.popLudcl && isJ9VM)
                    popLUDCL();
                throw new MARSHAL(cnfe1.getMessage());
            }
            return prm;
        } else if (repositoryIDString.equals("SPO:2.0")) {
            // For "SPO:2.0" no class is resolved, and any earlier lookup failure is cleared before
            // handing off to the handler.
            valueClass = null;
            classNotFound = null;
            return prm;
        } else {
            // On J9, repository IDs with the value prefix get a LUDCL pushed if none is present,
            // and are marked so read_value pops after the read.
            if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                prm.popLudcl = true;
                if (null == peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(), false);
            }

            RepositoryId repid = RepositoryId.get(repositoryIDString);
            valueClass = clz;

            boolean unknownDynamicProxy = false;
            // A proxy class is built from the sender's codebase metadata. A ClassNotFoundException
            // marks the proxy as unknown, so the read continues with a null class instead of
            // failing.
            if (repid.isProxy()) {
                // For Dynamic Proxies
                try {
                    this.valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {

                        classNotFound = (ClassNotFoundException) e;
                        unknownDynamicProxy = true;
                    }

                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value_ludcl(Class):960");
                }
            } else {

                if (valueClass == null && repid.isIDLType()) {
                    readFactoryValue(saveOffset, repositoryIDString, valueClass, codeBase);
                } else if (valueClass == null || !interoperabilityRepID.equals(repositoryIDString)) {
                    try {
                        // Get the valueClass from the repid
                        valueClass = repid.getClassFromType(valueClass, codeBase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                    } catch (ClassNotFoundException cne) {
                        classNotFound = cne;
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, cne, CLASS, "fast_read_value_ludcl(Class):975");
                    }
                }

            }

            // Classes that are not IDLEntity go to the value handler. A recorded lookup failure
            // fails here instead, except for an unknown dynamic proxy.
            if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) {
                if (classNotFound != null && unknownDynamicProxy == false) {
                    if (prm.popLudcl && isJ9VM)
                        popLUDCL();
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl(Class):990");
                    MARSHAL me2 = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);

                    me2.initCause(classNotFound);
                    throw me2;
                }
                return prm;
            }

            // Special case for IDLEntities that get read as
            // valuetypes.

            obj = readIDLValue(saveOffset, repositoryIDString, valueClass, codeBase);
            classNotFound = null;
        }

        // they may appear as target in indirections (per spec)
        addToValueCache(obj); // use valueIndirection

        // skip to end of chunked section
        post_fast_read_value2(saveChunked);

        return (Serializable) obj;
    }

    private Serializable fast_read_value_ludcl() {
        // Same steps as fast_read_value_ludcl(Class) without an expected class. The class always
        // comes from the repository ID via repid.getClassFromType(codeBase, streamClassLoader).
        int tag = readValueTag();
        PendingReadMarker prm = new PendingReadMarker();

        if (tag == 0) {
            return null;
        }

        int saveOffset = get_offset();

        if (isCollocated && tag == -16) {
            DataValueReader.COLLOCATED_REF_VALUE val = new DataValueReader.COLLOCATED_REF_VALUE();
            val.crossRefPointer = read_long();
            return val;
        }

        if (tag == -1) {
            return readIndirection(saveOffset);
        }

        // a top byte of 0x00 or 0x01 is not a valid value tag
        int tagType = (tag >> 24) & 0xFF;

        if (tagType == 0x00 || tagType == 0x01) {
            MARSHAL mexBad = new MARSHAL("Incompatibility between" + " Stub and Tie " + '0' + 'x' + Integer.toHexString(tag) + " at offset " + "0x" + Integer.toHexString(get_offset() - 4),
                    1229125878, CompletionStatus.COMPLETED_NO);
            throw mexBad;
        }

        saveOffset -= 4;
        valueIndirection = saveOffset;

        boolean saveChunked = isChunked;
        prevIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        int type_info = RepositoryId.getTypeInfo(tag);
        switch (type_info) {
        case 0:
            // With no repository ID in the tag, the ID is whatever
            // RepositoryId.createForAnyType(null) returns.
            repositoryIDString = RepositoryId.createForAnyType(null);
            break;

        case 2:
            repositoryIDString = read_repositoryId();
            break;

        case 6:
            repositoryIDString = read_repositoryIds();
            break;

        default:
            throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag), 1229125789, CompletionStatus.COMPLETED_NO);
        }

        start_block();

        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {

                // do nothing - all values are un-chunked "top-level"
            }
        }

        Object obj;
        // special cases
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            obj = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            obj = readClass(saveOffset);
        } else if (repositoryIDString.equals("MPO:2.0")) {
            String className = read_wstring();
            try {
                prm.popLudcl = true;
                if (null == peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(), false);
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe1) {
                valueClass = null;
                classNotFound = cnfe1;
                Trc.warn(cnfe1, CLASS, "fast_read_value_ludcl:1107");
                if (prm.popLudcl && isJ9VM)
                    popLUDCL();
                throw new MARSHAL(cnfe1.getMessage());
            }
            return prm;
        } else if (repositoryIDString.equals("SPO:2.0")) {
            valueClass = null;
            classNotFound = null;
            return prm;
        } else {
            if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                prm.popLudcl = true;
                if (null == peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(), false);
            }

            RepositoryId repid = RepositoryId.get(repositoryIDString);

            boolean unknownDynamicProxy = false;
            if (repid.isProxy()) {
                // For Dynamic Proxies
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    Trc.warn(e, CLASS, "fast_read_value_ludcl:1130");
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {

                        classNotFound = (ClassNotFoundException) e;
                        unknownDynamicProxy = true;
                    }
                }
            } else {

                try {
                    // Get the valueClass from the repid
                    valueClass = repid.getClassFromType(codeBase, streamClassLoader);
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value_ludcl:1144");
                }
            }

            // Unlike the expected-class version, an IDL-typed repository ID goes on to
            // readIDLValue even without a class. That method then reads through the helper named
            // by the repository ID.
            if ((valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) && !repid.isIDLType()) {
                if (classNotFound != null && unknownDynamicProxy == false) {
                    if (prm.popLudcl && isJ9VM)
                        popLUDCL();
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl:1159");
                    MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);

                    mex.initCause(classNotFound);
                    throw mex;
                }
                return prm;
            }

            // Special case for IDLEntities that get read as
            // valuetypes.

            obj = readIDLValue(saveOffset, repositoryIDString, valueClass, codeBase);
            classNotFound = null;
        }

        // they may appear as target in indirections (per spec)
        addToValueCache(obj); // use valueIndirection

        // skip to end of chunked section
        post_fast_read_value2(saveChunked);

        return (Serializable) obj;

    }

    // Reads a value directly where possible; returns PENDING_READ when the
    // value has to be read by the value handler.
    public Serializable fast_read_value() {
        // Same decoding as fast_read_value_ludcl() but without LUDCL handling and without the
        // 0x00/0x01 top-byte check. It returns the shared PENDING_READ instead of a marker, so a
        // caller must finish the read itself.
        int tag = readValueTag();

        if (tag == 0) {
            return null;
        }
        int saveOffset = get_offset();

        if (isCollocated && tag == -16) {
            DataValueReader.COLLOCATED_REF_VALUE val = new DataValueReader.COLLOCATED_REF_VALUE();
            val.crossRefPointer = read_long();
            return val;
        }

        if (tag == -1) {
            return readIndirection(saveOffset);
        }

        saveOffset -= 4;
        valueIndirection = saveOffset;

        boolean saveChunked = isChunked;
        prevIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        int type_info = RepositoryId.getTypeInfo(tag);
        switch (type_info) {
        case 0:
            repositoryIDString = RepositoryId.createForAnyType(null);
            break;

        case 2:
            repositoryIDString = read_repositoryId();
            break;

        case 6:
            repositoryIDString = read_repositoryIds();
            break;

        default:
            throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag), 1229125789, CompletionStatus.COMPLETED_NO);
        }

        start_block();

        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {

                // do nothing - all values are un-chunked "top-level"
            }
        }

        Object obj;
        // special cases
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            obj = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            obj = readClass(saveOffset);
        } else if (repositoryIDString.equals("MPO:2.0")) {
            String className = read_wstring();
            try {
                valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe1) {
                valueClass = null;
                classNotFound = cnfe1;
                Trc.warn(cnfe1, CLASS, "fast_read_value:1257");
                throw new MARSHAL(cnfe1.getMessage());
            }
            return PENDING_READ;
        } else if (repositoryIDString.equals("SPO:2.0")) {
            valueClass = null;
            classNotFound = null;
            return PENDING_READ;
        } else {
            RepositoryId repid = RepositoryId.get(repositoryIDString);

            boolean unknownDynamicProxy = false;
            if (repid.isProxy()) {
                // For Dynamic Proxies
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    Trc.warn(e, CLASS, "fast_read_value:1274");
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {

                        classNotFound = (ClassNotFoundException) e;
                        unknownDynamicProxy = true;
                    }
                }
            } else {

                try {
                    // Get the valueClass from the repid
                    valueClass = repid.getClassFromType(codeBase, streamClassLoader);
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value:1298");
                }
            }

            if ((valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) && !repid.isIDLType()) {
                if (classNotFound != null && unknownDynamicProxy == false) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1312");
                    MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);

                    mex.initCause(classNotFound);
                    throw mex;
                }
                return PENDING_READ;
            }

            // Special case for IDLEntities that get read as
            // valuetypes.

            obj = readIDLValue(saveOffset, repositoryIDString, valueClass, codeBase);
            classNotFound = null;
        }

        // they may appear as target in indirections (per spec)
        addToValueCache(obj); // use valueIndirection

        // skip to end of chunked section
        post_fast_read_value2(saveChunked);

        return (Serializable) obj;

    }// end fast_read_value

    // used by RMI/IIOP stubs read().
    public void addToValueCache(Object value) {
        // Uses valueIndirection, which the value readers set to the tag offset of the value being
        // read.
        addToValueCache(valueIndirection, value);
    }

    public void addToValueCache(int indirection, Object value) {
        // A null value is not cached, so an indirection to it later fails in readIndirection.
        // Caching at an existing offset replaces the earlier entry.
        if (null != value) {
            valueCache.put(indirection, value);

            // serializedFieldsInfo is keyed by the offsets on the stream,
            // so in the collocated case both maps are updated.

            if (isCollocated) {
                // In the collocated case, the field info recorded at the same stream offset is
                // also mapped to the value in deepCopyMap.
                Object fieldsInfo = serializedFieldsInfo.get(indirection);
                if (fieldsInfo != null) {
                    deepCopyMap.put(fieldsInfo, value);
                }
            }
        }
    }// end addToValueCache

    /*
     * Skips to the end of the value, reads the end tag and restores the
     * chunking state. Running out of data after the value is tolerated.
     */
    public void post_fast_read_value(boolean saveChunked) {
        try {
            // After a handler read, anything the handler left unread in the value and its nested
            // chunks is skipped. The end tag is then read.
            if (isChunked) {
                skipToEndOfValue();
            }
            end_block();
            readEndTag();
            // Restores the enclosing value's chunking state and opens its next chunk, if one
            // follows.
            isChunked = saveChunked;
            start_block();
        } catch (MARSHAL ex) {
            // This minor code is the one alignAndCheck and availableData throw when data runs out.
            // Here it means the stream ended just after a fully read value, which is accepted.
            if (ex.minor == 1330446344) {
                // We can get this if we have completely read the last object.
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "End of stream after object is fully read :", ex.getMessage(), CLASS, "fast_read_value:1373");
            } else {
                throw ex;
            }
        }

    }// end post_fast_read_value

    // Reads the end tag and restores the chunking state.
    public void post_fast_read_value2(boolean saveChunked) {
        // For values read directly, the reader must have consumed exactly up to the chunk end.
        // Unlike post_fast_read_value, nothing is skipped and running out of data is not
        // tolerated.
        end_block();
        readEndTag();
        isChunked = saveChunked;
        start_block();
    }// end post_fast_read_value

    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    // Abstract interface counterpart of fast_read_value.
    public Object fast_read_abstract_interface(Class clz) {
        // The discriminator is read as a boolean, so any nonzero octet selects an object
        // reference. A value read may return PENDING_READ.
        if (read_boolean()) {
            return read_Object(clz);
        }
        return fast_read_value();
    }

    public Serializable fast_read_value(Class clz) {
        // Same as fast_read_value_ludcl(Class) without LUDCL handling. It returns PENDING_READ,
        // and the "SPO:2.0" branch leaves classNotFound as it was.
        int tag = readValueTag();
        if (tag == 0) {
            return null;
        }
        int saveOffset = get_offset();

        if (isCollocated && tag == -16) {
            DataValueReader.COLLOCATED_REF_VALUE val = new DataValueReader.COLLOCATED_REF_VALUE();
            val.crossRefPointer = read_long();
            return val;
        }
        if (tag == -1) {
            return readIndirection(saveOffset);
        }

        saveOffset -= 4;
        valueIndirection = saveOffset;

        // For IDLEntity check if valueClass is same as currentClass
        // in that case we can skip repID and codeBase.

        String interoperabilityRepID = null;
        if (clz != null) {
            interoperabilityRepID = RepositoryId.createForAnyType(clz, false, getPartnerMajor(), getPartnerMinor());
        }

        boolean saveChunked = isChunked;
        prevIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        int type_info = RepositoryId.getTypeInfo(tag);
        switch (type_info) {
        case 0:
            if (clz != null) {
                repositoryIDString = interoperabilityRepID;
            } else {
                throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784, CompletionStatus.COMPLETED_NO);
            }
            break;

        case 2:
            repositoryIDString = read_repositoryId();
            break;

        case 6:
            repositoryIDString = read_repositoryIds();
            break;

        default:
            throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
        }

        start_block();

        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {

                // do nothing - all values are un-chunked "top-level"
            }
        }

        Object obj;
        // special cases
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            obj = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            obj = readClass(saveOffset);
        } else if (repositoryIDString.equals("MPO:2.0")) {
            String className = read_wstring();
            try {

                this.valueClass = Util.loadClass(className, null, streamClassLoader);
            } catch (ClassNotFoundException cnfe1) {
                this.valueClass = null;
                classNotFound = cnfe1;
                Trc.warn(cnfe1, CLASS, "fast_read_value:1512");
                throw new MARSHAL(cnfe1.getMessage());
            }
            return PENDING_READ;
        } else if (repositoryIDString.equals("SPO:2.0")) {
            this.valueClass = null;
            return PENDING_READ;
        } else {
            RepositoryId repid = RepositoryId.get(repositoryIDString);
            valueClass = clz;

            boolean unknownDynamicProxy = false;
            if (repid.isProxy()) {
                // For Dynamic Proxies
                try {
                    this.valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    this.valueClass = null;
                    if (e instanceof ClassNotFoundException) {

                        classNotFound = (ClassNotFoundException) e;
                        unknownDynamicProxy = true;
                    }

                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value:1542");
                }
            } else {

                if (valueClass == null && repid.isIDLType()) {
                    readFactoryValue(saveOffset, repositoryIDString, valueClass, codeBase);
                } else if (valueClass == null || !interoperabilityRepID.equals(repositoryIDString)) {
                    try {
                        // Get the valueClass from the repid
                        valueClass = repid.getClassFromType(valueClass, codeBase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                    } catch (ClassNotFoundException cne) {
                        classNotFound = cne;
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, cne, CLASS, "fast_read_value:1567");
                    }
                }

            }

            if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) {
                if (classNotFound != null && unknownDynamicProxy == false) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1580");
                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(), 1229125786, CompletionStatus.COMPLETED_MAYBE);

                    me.initCause(classNotFound);
                    throw me;
                }
                return PENDING_READ;
            }

            // Special case for IDLEntities that get read as
            // valuetypes.

            obj = readIDLValue(saveOffset, repositoryIDString, this.valueClass, codeBase);
            classNotFound = null;
        }

        // they may appear as target in indirections (per spec)
        addToValueCache(obj); // use valueIndirection

        // skip to end of chunked section
        post_fast_read_value2(saveChunked);

        return (Serializable) obj;
    }// end fast_read_value

    /**
     * Reads a valuetype instance, using the given class as the expected type.
     */
    public java.io.Serializable read_value(Class clz) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, clz, CLASS, "read_value:1600");

        Serializable returnObj = null;
        int saveOffset = 0;

        // Same flow as read_value() with an expected class that guides repository ID defaults and
        // class lookup.
        returnObj = fast_read_value_ludcl(clz);
        if (returnObj != null && returnObj.getClass() == PendingReadMarker.class) {
            PendingReadMarker prm = (PendingReadMarker) returnObj;
            try {
                saveOffset = valueIndirection;
                boolean saveChunked = prevIsChunked;
                boolean newHandler = false;
                if (valueHandler == null) {
                    newHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }

                try {
                    returnObj = valueHandler.readValue(encoderStream, saveOffset, valueClass, repositoryIDString, null);
                } catch (CancelRequestException e) {
                    throw e;
                } catch (NO_IMPLEMENT no_implement) {
                    Trc.ffdc(no_implement, CLASS, "read_value:1626");
                    if (classNotFound != null) {
                        no_implement.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw no_implement;
                } catch (Exception e) {
                    Trc.ffdc(e, CLASS, "read_value:1633");
                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125786, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                } catch (java.lang.OutOfMemoryError oome) {
                    Trc.ffdc(oome.toString(), CLASS, "read_value:1641");
                    NO_MEMORY mex = new NO_MEMORY("Unable to read value from underlying bridge : " + oome.getMessage(), 1229126018, CompletionStatus.COMPLETED_NO);
                    mex.initCause(oome);
                    throw mex;
                } catch (java.lang.Error err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:1649");
                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + err.getMessage(), 1229125787, CompletionStatus.COMPLETED_NO);
                    me.initCause(err);
                    throw me;
                } finally {
                    if (newHandler) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }
                // If there is an indirection the prior call can overwrite
                // the valueIndirection which is used in the addToValueCache
                // call - so we reset it here. saveOffset is set from
                // valueIndirection at the start.

                valueIndirection = saveOffset;

                addToValueCache(returnObj);

                post_fast_read_value(saveChunked);
            } finally {
                // If this is J9VM and we have pushed a new LUDCL for this class
                // make sure to pop it.
                if (prm.popLudcl && isJ9VM)
                    popLUDCL();
            }
        }

        // A result that cannot be assigned to clz is only logged. It is still returned, so any
        // cast failure happens in the caller.
        if (returnObj != null && clz != null && !clz.isAssignableFrom(returnObj.getClass())) {
            Trc.ffdc("returning " + returnObj.getClass().getName() + ", CL:" + returnObj.getClass().getClassLoader() + " is not assignable to:" + clz.getName() + ", CL:"
                    + clz.getClassLoader(), CLASS, "read_value:1683");
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, returnObj == null ? null : returnObj.getClass().getName(), CLASS, "read_value:1689");
        return returnObj;
    }// end read_value

    public java.io.Serializable read_value(BoxedValueHelper factory) {
        // Reads a boxed value through the given helper. No collocated tag check is made and
        // prevIsChunked is not updated.
        int tag = readValueTag();
        if (tag == 0) {
            return null;
        }

        int saveOffset = get_offset();
        if (tag == -1) {
            return readIndirection(saveOffset);
        }

        BoxedValueHelper newFactory = null;

        saveOffset -= 4;
        valueIndirection = saveOffset;
        boolean saveChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        int type_info = RepositoryId.getTypeInfo(tag);
        // Without a repository ID the supplied helper is used. A repository ID other than the
        // helper's own switches to the helper looked up by that ID and the codebase.
        if (type_info != 0) {
            String repID = null;
            switch (type_info) {
            case 2:
                repID = read_repositoryId();
                break;

            case 6:
                repID = read_repositoryIds();
                break;

            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag), 1229125788, CompletionStatus.COMPLETED_NO);
            }

            if (!repID.equals(factory.get_id())) {
                newFactory = Utility.getHelper(null, codeBase, repID);
            }
        }
        start_block();
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {
                // do nothing - all values are un-chunked "top-level"
            }
        }

        if (newFactory != null) {
            factory = newFactory;
        }

        // value is initialized here
        Serializable obj = factory.read_value(encoderStream);
        addToValueCache(obj);
        post_fast_read_value2(saveChunked);

        return obj;
    }// end read_value

    /**
     * Reads the state of an already created value from this stream.
     */
    public java.io.Serializable read_value(final java.io.Serializable value) {
        // Add a pointer to the object to the value_cache
        // so that objects can refer to previously read objects
        addToValueCache(value);

        // Only streamable and custom values read state here. Any other Serializable is returned
        // without reading anything.
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._read(encoderStream);
        } else if (value instanceof CustomValue) {
            ((CustomValue) value).unmarshal(encoderStream);
        }

        return value;
    }// end read_value

    public java.io.Serializable read_value(java.lang.String id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, id, CLASS, "read_value1781");
        // The given id is used only when the tag has no repository ID. The value itself is always
        // built through the factory for the repository ID.
        int tag = readValueTag();

        if (tag == 0) {
            if (Trc.enabled())
                Trc.complete(Trc.FINEST, id, CLASS, "read_value1785");
            return null;
        }

        int saveOffset = get_offset();
        if (tag == -1) {
            Serializable s = readIndirection(saveOffset);
            if (Trc.enabled())
                Trc.complete(Trc.FINEST, id, CLASS, "read_value1793");
            return s;
        }

        saveOffset -= 4;
        valueIndirection = saveOffset;
        boolean saveChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);
        String codeBase = null;

        if (RepositoryId.isCodeBasePresent(tag)) {
            codeBase = read_codebase_URL();
        }

        int type_info = RepositoryId.getTypeInfo(tag);
        String repID = null;

        switch (type_info) {
        case 0:
            repID = id;
            break;

        case 2:
            repID = read_repositoryId();
            break;

        case 6:
            repID = read_repositoryIds();
            break;

        default:
            throw new MARSHAL("Undefined type information value in value_tag" + '0' + 'x' + Integer.toHexString(tag), 1229125781, CompletionStatus.COMPLETED_NO);
        }

        start_block();
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            } else {
                // do nothing - all values are un-chunked "top-level"
            }
        }

        Object value = readFactoryValue(saveOffset, repID, null, codeBase);
        addToValueCache(value);
        post_fast_read_value2(saveChunked);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, id, CLASS, "read_value1838");
        return (Serializable) value;
    }// end read_value

    public final byte[] readBytesForString(boolean checkForIndirection) {
        byte[] byteArray;
        // Wire form: a long byte count that includes a trailing NUL, the bytes, then the NUL. For
        // example, a count of 6 gives 5 bytes of content followed by the NUL.
        int length = read_long();
        // Only repository IDs and codebases may be indirected. stringIndirection becomes the
        // offset of the length field, the key later readers use.
        if (checkForIndirection) {
            if (length == -1) {
                return null;
            }
            stringIndirection = get_offset() - 4;
        }
        if (length < 0) {
            throw new MARSHAL("Invalid string length " + length, 1229125824, CompletionStatus.COMPLETED_NO);
        }
        // With Indirection -1 is only used for null
        if (length == 0) {
            // A zero count has no NUL to consume, so the shared empty array is returned.
            return EMPTY_BYTE_ARRAY;
        }

        // Discard the trailing NUL
        length--;
        byteArray = new byte[length];
        read_octet_array(byteArray, 0, length);
        // Since we know the buffer has the NUL here we may
        // not check before skipping.
        read_octet();

        return byteArray;
    }

    //
    // Utility methods
    //

    private Class readClass(int offset) {

        // Reading the class value may read nested values that overwrite valueIndirection, so it is
        // reset to this value's tag offset for caching.
        Class clz = Utility.readClassValue(encoderStream);
        valueIndirection = offset;
        return clz;
    }// end readClass

    // Morph read_value (ValueFactory) down to a call to the factory
    private Object readFactoryValue(int offset, String repID, Class clz, String codeBase) {
        // The factory is looked up by class, codebase and repository ID. valueIndirection is
        // restored afterwards because the factory may read nested values.
        Serializable obj = Utility.getFactory(clz, codeBase, orb, repID).read_value(encoderStream);
        valueIndirection = offset;
        return obj;
    }// end readFactoryValue

    /**
     * Parameter types of the static read(InputStream) method looked up on a generated Helper
     * class.
     */
    private final static Class[] argTypes = { InputStream.class };
    private static final long serialVersionUID = 0L;

    // Reads a boxed IDL entity through the read method of its Helper class.
    private Object readBoxedIDLEntity(final Class clz, String codeBase) {

        try {
            // The Helper is named class name + "Helper" and is loaded with the entity class's own
            // loader. The method lookup runs privileged, and invoke passes null because read is
            // static.
            java.lang.ClassLoader loader = (clz == null) ? (null) : (clz.getClassLoader());
            final Class helperClass = Utility.loadClassForClass(clz.getName() + "Helper", codeBase, loader, clz, loader);
            Method helperMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod("read", argTypes);
                }
            });
            return helperMethod.invoke(null, encoderStream);
        } catch (ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:1932");
            MARSHAL me = new MARSHAL(e.getMessage(), 1229125790, CompletionStatus.COMPLETED_NO);
            me.initCause(e);
            throw me;
        } catch (PrivilegedActionException pae) {
            Exception e1 = pae.getException();
            Trc.ffdc(e1, CLASS, "readBoxedIDLEntity:1940");
            MARSHAL me1 = new MARSHAL(e1.getMessage(), 1229125791, CompletionStatus.COMPLETED_NO);
            me1.initCause(e1);
            throw me1;
        } catch (IllegalAccessException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:1947");
            MARSHAL me = new MARSHAL(e.getMessage(), 1229125792, CompletionStatus.COMPLETED_NO);
            me.initCause(e);
            throw me;
        } catch (InvocationTargetException ite) {
            java.lang.Throwable t = ite.getTargetException();

            // ThreadDeath is rethrown as is. Other target exceptions are logged and wrapped in
            // MARSHAL with the original as cause.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;
            else if (t instanceof java.lang.Exception)
                Trc.ffdc((Exception) t, CLASS, "readBoxedIDLEntity:1958");
            else
                Trc.warn(t.getMessage(), CLASS, "readBoxedIDLEntity:1960");

            MARSHAL me = new MARSHAL("InvocationTargetException:" + t.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
            me.initCause(t);
            throw me;
        }
    }// end readBoxedIDLEntity

    private Object readIDLValue(int saveOffset, String repositoryIDString, Class valueClass, String codeBase) {

        // Dispatch: no class means the helper named by the repository ID; streamable or custom
        // means the factory; another ValueBase means its helper; anything else is a boxed IDL
        // entity read through its Helper.
        if (valueClass == null) {
            return Utility.getHelper(null, codeBase, repositoryIDString).read_value(encoderStream);
        } else if (StreamableValue.class.isAssignableFrom(valueClass) || CustomValue.class.isAssignableFrom(valueClass)) {
            return readFactoryValue(saveOffset, repositoryIDString, valueClass, codeBase);
        } else if (ValueBase.class.isAssignableFrom(valueClass)) {
            return Utility.getHelper(valueClass, codeBase, repositoryIDString).read_value(encoderStream);
        } else {
            return readBoxedIDLEntity(valueClass, codeBase);
        }

    }// end readIDLValue

    private Serializable readIndirection(int saveOffset) {

        // Read offset to target from origin tag
        int indirectionOffset = read_long();

        // Calculate offset to target
        int indirection = saveOffset + indirectionOffset;

        Serializable value = (Serializable) valueCache.get(indirection);
        if (null == value) {
            // No cached value at the target raises FastIndirectionException carrying the target
            // offset.
            throw new FastIndirectionException(indirection);
        }
        return value;
    }// end readIndirection

    private void readEndTag() {
        // The depth of nesting is indicated by a negative number. This is
        // stored in the end_flag.

        if (isChunked) {
            // consume the end tag only if it matches the current depth
            int tag = encoderStream.mark();
            // The end tag is consumed only if it matches the current depth. A tag for a shallower
            // level is left for the enclosing value's readEndTag.
            if (read_long() != end_flag) {
                encoderStream.reset(tag);
            }
            // end_flag is restored under the same rule used when it was decremented: only chunked
            // values under the new rule, every value under the old rule.
            if (!useOldNestingDepths())
                end_flag++;
        }

        if (useOldNestingDepths())
            end_flag++;
    }// end readEndTag

    //
    // CustomMarshal-related
    //

    public void start_value() {

        // A zero tag means the custom data has ended. customStreamEnd makes later reads fail until
        // end_value clears it.
        int tag = readValueTag();

        if (tag == 0) {
            customStreamEnd = true;
            return;
        }

        // Only chunked tags with a single repository ID and no codebase are accepted, and only
        // while the enclosing value is chunked.
        if (RepositoryId.isChunkedEncoding(tag) && RepositoryId.getTypeInfo(tag) == 2 && !RepositoryId.isCodeBasePresent(tag)) {
            if (!isChunked) {
                throw new MARSHAL("start_value called outside of chunked encoding", 1229125868, CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            throw new MARSHAL("Invalid start_value valuetag: " + Integer.toHexString(tag), 1229125867, CompletionStatus.COMPLETED_MAYBE);
        }

        read_repositoryId();

        start_block();

        end_flag--;

        if (customStreamStack == null)
            customStreamStack = new Stack();
        // The previous level is saved so nested start_value/end_value pairs restore it.
        // customStreamLevel then marks this depth for the checks in alignAndCheck.
        customStreamStack.push(customStreamLevel);
        customStreamLevel = end_flag;
    }// end start_value

    public void end_value() {

        // After a zero tag, start_value pushed nothing, so only the end flag is cleared.
        if (customStreamEnd == true) {
            customStreamEnd = false;
            return;
        }

        // Restores the outer level, skips whatever the custom reader left unread, and then closes
        // the value the same way post_fast_read_value does.
        customStreamLevel = (Integer) customStreamStack.pop();

        skipToEndOfValue();
        end_block();
        readEndTag();
        start_block();
    }// end end_value

    public int readValueTag() {
        int tag = read_long();
        // Indirection tags are not traced. Other tags are traced with the offset where they began.
        if (tag != -1) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(tag) + " index_hex " + Integer.toHexString(get_offset() - 4), CLASS, "readValueTag2082");
        }
        return tag;
    }// end readValueTag

    public CodeBase getFVDCodeBase() {

        // The delegate is created once and reused. The connection's codebase reference is
        // preferred, with this reader's own as fallback.
        if (cbDelegate == null) {
            Connection bound = encoderStream.getConnection();
            try {
                if (bound != null) {
                    codeBaseServerIOR = bound.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }

                // Without a remote codebase, the value handler's runtime codebase is used and
                // cached. A handler must therefore be attached at this point, which loadProxyClass
                // ensures.
                if (codeBaseServerIOR == null) {

                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }

                    runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                    return runTimeCodeBase;
                } else {
                    if (bound != null) {
                        cbDelegate = (FVDCodeBaseDelegate) bound.getFVDCodeBase();
                    } else {
                        cbDelegate = com.ibm.rmi.iiop.FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                    }
                }
            } catch (ClassCastException e) {
                // A codebase object of the wrong type gives null, which loadProxyClass turns into
                // an IOException.
                Trc.ffdc(e, CLASS, "getFVDCodeBase2128");
                return null;
            }
        }

        return (CodeBase) cbDelegate;
    }// end getFVDCodeBase

    //
    // Char/String-related
    //

    public final char read_wchar() {
        // Wide characters were explicitly excluded from GIOP 1.0.
        GIOPVersion giopVersion = GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor());
        if (!giopVersion.allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }

        TcsToCharConverter converter = getTcsWConverter();
        boolean isSwapped = converter.needToSwap(littleEndian);
        int length = 0;
        // Before GIOP 1.2 a wchar is a fixed 2 bytes aligned to 2. From 1.2 on, a length octet
        // precedes it with no alignment.
        if (preGIOP12_CDR) {
            // For a wide character the length is always 2
            length = 2;
            alignAndCheck(Aligner.TWO, 2, length);
        } else {
            // the length octet precedes the character
            length = read_octet();
        }

        // The length octet is checked against the converter's maximum bytes per char before any
        // buffer is sized from it.
        if (length > converter.getMaxBytesPerChar()) {
            throw new MARSHAL("wchar length " + length + " exceeds expected max " + converter.getMaxBytesPerChar() + " octets per char", 1229125824, CompletionStatus.COMPLETED_NO);
        }

        // The bytes are read as 16-bit units. The converter decides whether each pair is swapped
        // for the stream's byte order.
        char[] formBuffer = new char[length / 2];
        int index = 0;
        for (int i = 0; i < formBuffer.length; i++) {
            int upper = read_octet() & 0xff;
            int lower = read_octet() & 0xff;
            if (isSwapped) {
                formBuffer[index++] = (char) ((lower << 8) + upper);
            } else {
                formBuffer[index++] = (char) ((upper << 8) + lower);
            }
        }

        return converter.convertFromChar(formBuffer, littleEndian)[0];
    }// end read_wchar

    public final String read_wstring() {
        // Wide characters were explicitly excluded from GIOP 1.0.
        GIOPVersion giopVersion = GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor());
        if (!giopVersion.allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }

        int size_of_string = 0;
        int length = 0;
        // Before GIOP 1.2 the count is in characters including a 2-byte NUL. From 1.2 on it is in
        // bytes with no NUL. For example, a 1.2 count of 10 gives 5 chars.
        if (preGIOP12_CDR) {
            length = read_long();

            if (length == 0)
                return "";

            // the length counts characters including the terminating NUL
            size_of_string = length - 1;
        } else {
            length = read_long();

            if (length == 0)
                return "";

            size_of_string = length / 2;
        }

        char[] str = new char[size_of_string];
        int index = 0;

        TcsToCharConverter converter = getTcsWConverter();
        boolean isSwapped = converter.needToSwap(littleEndian);

        while (index < str.length) {
            // Aligns to 2 and returns how many whole 2-byte chars the current buffer holds, at
            // most the number still needed.
            length = alignAndCheck(Aligner.TWO, 2, (str.length - index) * 2);

            // Exactly one byte left in the buffer means a char spans the buffer edge. It is read
            // byte by byte with checkSize(1) between its halves.
            if (getCurrentRemaining() != 1) {
                if (isSwapped) {
                    // Swapped order puts the low byte first. Both loops build each char from
                    // big-endian halves.
                    for (int j = 0; j < length; j++) {
                        int lower = fast_read_byte() & 0xff;
                        int upper = fast_read_byte() & 0xff;
                        str[index++] = (char) ((upper << 8) + (lower << 0));
                    }
                } else {
                    for (int j = 0; j < length; j++) {
                        int upper = fast_read_byte() & 0xff;
                        int lower = fast_read_byte() & 0xff;
                        str[index++] = (char) ((upper << 8) + (lower << 0));
                    }
                }
                continue;
            }

            // a character spans the end of the current buffer
            if (isSwapped) {
                int lower = fast_read_byte() & 0xff;
                checkSize(1);
                int upper = fast_read_byte() & 0xff;
                str[index++] = (char) ((upper << 8) + (lower << 0));
                length--;
            } else {
                int upper = fast_read_byte() & 0xff;
                checkSize(1);
                int lower = fast_read_byte() & 0xff;
                str[index++] = (char) ((upper << 8) + (lower << 0));
                length--;
            }

            if (index >= str.length) {
                break;
            }
        }

        // The pre-1.2 terminating NUL is counted in the length but not stored, so it is consumed
        // here.
        if (preGIOP12_CDR) {
            read_short();
        }

        return new String(converter.convertFromChar(str, littleEndian));
    }

    //
    // Arrays
    //

    public final void read_boolean_array(boolean[] value, int offset, int length) {
        // Elements are read one at a time so each read does its own alignment and chunk and buffer
        // checks. The array must have room for offset + length elements.
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_boolean();
        }
    }

    public final void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_char();
        }
    }

    public final void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_wchar();
        }
    }

    public final void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_short();
        }
    }

    public final void read_ushort_array(short[] value, int offset, int length) {
        // Unsigned arrays reuse the signed readers because the bits are the same.
        this.read_short_array(value, offset, length);
    }

    public final void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_long();
        }
    }

    public final void read_ulong_array(int[] value, int offset, int length) {
        this.read_long_array(value, offset, length);
    }

    public final void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_longlong();
        }
    }

    public final void read_ulonglong_array(long[] value, int offset, int length) {
        this.read_longlong_array(value, offset, length);
    }

    public final void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_float();
        }
    }

    public final void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            value[i + offset] = read_double();
        }
    }

    public final void read_any_array(org.omg.CORBA.Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_any();
        }
    }

    //
    // Utility methods
    //

    private Class loadProxyClass(String repositoryId) throws ClassNotFoundException, IOException {

        // A handler is borrowed because getFVDCodeBase may fall back to the handler's runtime
        // codebase. It is returned straight afterwards.
        boolean newHandler = false;
        if (valueHandler == null) {
            newHandler = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }

        CodeBase codeBase = getFVDCodeBase();

        if (newHandler) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }

        // Without a sending context the proxy cannot be described. The IOException is caught by
        // the value readers, which then continue with a null class.
        if (codeBase == null) {
            // no Sender ...
            if (Trc.enabled())
                Trc.warn("No sending context", CLASS, "loadProxyClass2356");
            throw new java.io.IOException("No sending context");
        }

        FullValueDescription fvd = codeBase.meta(repositoryId);

        Class[] interfaces = null;
        Class proxyClass = null;

        // Each interface the sender lists is resolved by repository ID. When no interfaces are
        // listed, null is returned and no proxy is built.
        if (fvd.supported_interfaces != null) {
            interfaces = new Class[fvd.supported_interfaces.length];

            for (int k = 0; k < fvd.supported_interfaces.length; ++k) {
                RepositoryId proxyInterface = RepositoryId.get(fvd.supported_interfaces[k]);
                if (streamClassLoader != null) {
                    interfaces[k] = proxyInterface.getClassFromType(null, streamClassLoader);
                } else {
                    interfaces[k] = proxyInterface.getClassFromType();
                }
            }
        } else {
            if (Trc.enabled())
                Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass2388");
            return null;
        }

        // The proxy class is defined in the stream's class loader when one is set, and otherwise
        // in the thread's context loader.
        if (streamClassLoader != null) {
            proxyClass = Proxy.getProxyClass(streamClassLoader, interfaces);
        } else {
            proxyClass = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), interfaces);
        }

        return proxyClass;
    }

    protected String read_repositoryIds() {

        // A -1 count is an indirection to an earlier list. The offset is relative to the offset
        // field, just as in readIndirection.
        int arrayLen = read_long();
        if (arrayLen == -1) {
            int indirection = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(indirection);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("Unable to locate array of repository IDs" + " from indirection " + indirection, 1229125794, CompletionStatus.COMPLETED_NO);
            }
        }

        // The list is registered at its count's offset and mapped to its first ID. The remaining
        // IDs are read, and registered individually, but not returned.
        int saveLocation = get_offset() - 4;
        String firstRepID = read_repositoryId();

        repositoryIdStore.add(saveLocation, firstRepID);

        for (int i = 1; i < arrayLen; ++i) {
            read_repositoryId();
        }

        return firstRepID;
    }// end read_repositoryIds

    protected final String read_repositoryId() {
        // A null result means a -1 length. The following long is then an offset relative to its
        // own position, pointing at an ID stored earlier.
        String id = readRepIdOrIndirection();
        if (id == null) {
            int indirection = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(indirection);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("RepID indirection @ " + (getBufferIndex() - getBufferStart()), 1229125795, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // Note: the offset is already aligned
        repositoryIdStore.add(stringIndirection, id);
        return id;
    }// end read_repositoryId

    protected final String read_codebase_URL() {
        String id = readStringOrIndirection(true);
        if (id == null) {
            // Codebase URLs are indirected and registered the same way as repository IDs, but in a
            // separate store.
            int indirection = get_offset() + read_long();
            try {
                return (String) codebaseStore.get(indirection);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL("Codebase indirection @ " + (getBufferIndex() - getBufferStart()), 1229125796, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // Note: the offset is already aligned
        codebaseStore.add(stringIndirection, id);
        return id;
    }// end read_codebase_URL

    public Object read_Abstract() {
        // Aliases for the abstract-interface and value readers.
        return read_abstract_interface();
    }

    public Serializable read_Value() {
        return read_value();
    }

    public void read_any_array(AnySeqHolder seq, int offset, int length) {
        read_any_array(seq.value, offset, length);
    }

    public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
        read_boolean_array(seq.value, offset, length);
    }

    public void read_char_array(CharSeqHolder seq, int offset, int length) {
        read_char_array(seq.value, offset, length);
    }

    public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
        read_wchar_array(seq.value, offset, length);
    }

    public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
        read_octet_array(seq.value, offset, length);
    }

    public void read_short_array(ShortSeqHolder seq, int offset, int length) {
        read_short_array(seq.value, offset, length);
    }

    public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
        read_ushort_array(seq.value, offset, length);
    }

    public void read_long_array(LongSeqHolder seq, int offset, int length) {
        read_long_array(seq.value, offset, length);
    }

    public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
        read_ulong_array(seq.value, offset, length);
    }

    public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
        read_ulonglong_array(seq.value, offset, length);
    }

    public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
        read_longlong_array(seq.value, offset, length);
    }

    public void read_float_array(FloatSeqHolder seq, int offset, int length) {
        read_float_array(seq.value, offset, length);
    }

    public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
        read_double_array(seq.value, offset, length);
    }


    private void writeObject(ObjectOutputStream stream) throws java.io.IOException {
        // Serialization of this reader always fails with NotSerializableException naming the
        // runtime class.
        NotSerializableException nse = new NotSerializableException(getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:2548");
        throw nse;
    }

    public static Stack getludclStack() {
        // Returns the current thread's LUDCL stack held in threadLocalStack.
        return threadLocalStack.get();
    }

    @Override
    public void close() throws IOException {
        // Drops converters, caches and stores before closing the buffer. The reader must not be
        // used for reads after close.
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCache = null;

        // collocation maps are cleared before the references are dropped
        serializedFieldsInfo.clear();
        serializedFieldsInfo = null;
        deepCopyMap = null;
        repositoryIdStore = null;
        codebaseStore = null;

        closeBuffer();
    }

    public int getValueIndirection() {
        // Gives callers access to the offset addToValueCache(Object) uses as its key, so they can
        // save and restore it around nested reads.
        return valueIndirection;
    }

    public void setValueIndirection(int flag) {
        valueIndirection = flag;
    }
}
