/*
 * Marshals CORBA data into a growable byte buffer in CDR form, in either byte order: primitives,
 * strings, arrays, anys, type codes, object references and value types. Every primitive write
 * first lets checkChunkStart open any pending chunk, then asks alignAndReserve to pad and make
 * room; that in turn calls grow, which either enlarges the pooled buffer or, when fragmenting,
 * hands a full fragment to sendFragment. The write_value family shares mustChunk, inBlock,
 * blockSizeIndex and end_flag with start_block, end_block and writeEndTag to lay out chunk lengths
 * and end tags. It also keeps caches of written values, repository ids and codebases so that
 * repeats become indirections. Code sets and partner-version checks are resolved lazily from the
 * connection on first use; the partner checks then stay fixed, while setCodeSets discards the
 * cached converters.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Offsets written to the wire are stream-relative: get_offset returns offset plus size. Here
 * offset counts bytes already handed off through reset or, for an encapsulated stream, its
 * starting position inside the enclosing stream, so indirection distances stay consistent across
 * buffer reuse.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
        implements DataOutputStream, PartnerVersion {

    /**
     * True if the stream is written little-endian
     */
    protected boolean littleEndian;

    /**
     * Current size (filled length) of the stream's internal buffer
     */
    protected int size;

    /**
     * Length of the stream's internal buffer
     */
    protected int buflen;

    /**
     * Offset (bytes) from which the memory will be written to the wire.
     */
    protected int offset;

    /**
     * The stream's internal buffer
     */
    protected byte[] buf;

    /**
     * The keeper of buffers, among other ORB things
     */
    protected org.omg.CORBA.ORB orb;

    /**
     * Current chunk buffer size index
     */
    protected int blockSizeIndex = -1;

    /**
     * True when the next write must first start a new chunk.
     */
    protected boolean startNewChunk;

    /**
     * Flag used by the chunking process see if its currently writing a chunked size marker
     */
    protected boolean writingChunkMarker;

    /**
     * TCS negotiated char code set
     */
    protected int tcsChar = -1;

    /**
     * TCS negotiated wchar code set
     */
    protected int tcsWChar = -1;

    /**
     * converters for tcsC and tcsW
     */
    protected CharToTcsConverter tcsCConverter = null;
    protected CharToTcsConverter tcsWConverter = null;

    /**
     * Starting buffer length when no fragment size applies; grow doubles it until a request fits,
     * e.g. a first request of 3000 bytes gives 1024, then 2048, then 4096.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Name of the static helper method that writeIDLEntity looks up reflectively on the entity's
     * Helper class.
     */
    private static final String kWriteMethod = "write";

    /**
     * Maps a codebase string to the stream offset where it was first written, so write_codebase
     * can emit an indirection for later values from the same codebase.
     */
    private Hashtable codebaseCache = null;
    /**
     * Maps each value already written to the offset of its value tag; every write_value overload
     * checks it first and emits an indirection instead of a second copy.
     */
    private IdentityHashtable valueCache = null;
    /**
     * Maps a repository id to the offset of its length word, so a repeated id is written as an
     * indirection to the first copy.
     */
    private Hashtable repositoryIdCache = null;
    /**
     * End tag value for the value being closed. Entering a chunked value lowers it and writing
     * that value's end tag raises it back, so nesting drives it negative: an outer chunked value
     * ends with -1 and one nested directly inside it with -2.
     */
    private int end_flag = 0;
    //used to determine if we need to write our value in a chunk
    //if set to true we will write it in a chunk, if false we wont
    //this indicates that the current top level value being serialized cannot be written unchunked
    private boolean mustChunk = false;
    //used to indicate if we are currently writing inside a chunk
    private boolean inBlock = false;
    /**
     * Value of size just after the most recent end tag; writeEndTag compares it with size to
     * overwrite an end tag that directly precedes a new one, and reset and fragment sends set it
     * back to 0.
     */
    private int end_flag_index = 0;

    /**
     * Created on first use by the array and RMI value paths of write_value.
     */
    private ValueHandler valueHandler = null;
    /**
     * Cached by getConnection; stays null for streams that have no connection.
     */
    private Connection conn = null;
    /**
     * Stream offset of the first null-value type code written by writeNullAnyOpt, or -1 until one
     * is written; later nulls refer back to it when the partner accepts optimised type codes.
     */
    private int firstNullTc = -1;
    /**
     * Same as firstNullTc, but for the boxed string type code written by writeStringAnyOpt.
     */
    private int firstStringTc = -1;

    /**
     * The GIOP version defaults to 1.2 until setGIOPVersion changes it.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 2;

    /**
     * True for GIOP 1.0 and 1.1, which changes how wchar, wchar arrays and wstring are laid out
     * and turns fragmentation off.
     */
    private boolean preGIOP12_CDR = false;
    /**
     * grow sends fragments only when this is set and the ORB reports a positive fragment size.
     */
    private boolean fragmentable = false;
    /**
     * Fragment size read from the ORB inside grow; 0 means buffers grow freely instead of being
     * sent in fragments.
     */
    protected int fragSize = 0;
    private int requestedBufLen = 0;

    /**
     * Set to 4 only while writeIndirection writes its -1 tag, so a chunk length patched by
     * end_block during that write also counts the offset word that follows the tag.
     */
    private int addIndirectionBytes = 0;
    /**
     * Source of backing arrays: the ORB's shared pool when an ORB is given, otherwise a private
     * pool; releaseBuffer returns buf to it.
     */
    private BufferPool bufferPool;
    private int startOffset = 0;

    /**
     * Partner ORB version; 0 means unknown, in which case the getters ask the connection on each
     * call.
     */
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;

    /**
     * Each checked flag marks that the matching partner-version test has run, so its result is
     * computed once per stream and a later setPartnerVersion call does not change it.
     */
    private boolean checkedPartnerVersion = false;
    private boolean checkedOptimisedTCVersion = false;
    private boolean optimisedTCVersion;
    private boolean checkedOldNullTC = false;
    private boolean oldNullTC;
    /**
     * Set by write_value for older partners and passed into every RMI repository id this stream
     * creates.
     */
    boolean oldSUID = false;

    /**
     * Maps a type code to the offset where it was written, so writeAnyOpt can emit an indirection;
     * the table is shared with encapsulated streams built by the copying constructor.
     */
    private Hashtable typeMap = null;

    /**
     * Boxed wstring type code built once per class with String's Java repository id;
     * writeStringAnyOpt writes it ahead of a String value.
     */
    public static TypeCodeImpl boxStringTC = new TypeCodeImpl(null, 30,
                                               RepositoryId.createForJavaType(String.class),
                                               "", TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring));

    /**
     * Abstract interface type code that writeNullAnyOpt writes ahead of a null value for newer
     * partners.
     */
    public static TypeCodeImpl abstractBaseTC = TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface);

    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
    /**
     * Returned by _truncatable_ids for the DataOutputStream interface.
     */
    private static String[] _ids = {_id};

    /**
     * Guards the one-time partner check in useOldNestingDepths, whose result selects how end_flag
     * is adjusted around unchunked values.
     */
    protected boolean haveCheckedOldNestingDepths;

    protected boolean useOldNestingDepths;

    /**
     * A big-endian CDROutputStream with the default buffer size.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb) {
        // Delegates with a big-endian flag; the buffer itself is not allocated until the first
        // write reaches grow.
        this(orb, false);
    }

    /**
     * A big-endian CDROutputStream for the given GIOP version.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, byte GIOPMajor, byte GIOPMinor) {
        // The chained constructor leaves the 1.2 default, so the GIOP version is set afterwards;
        // the stream is created non-fragmentable.
        this(orb, false);
        setGIOPVersion(GIOPMajor, GIOPMinor, false);
    }

    /**
     * A CDROutputStream with the default buffer size.
     * Specify the endianess on the wire.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
        this(orb, littleEndian, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Specify the endianess on the wire and the requested buffer size.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int requestedSize) {

        // The cast requires an ORB of the com.ibm.rmi.ORB type, though a null ORB passes it; the
        // ORB is then used again to pick a buffer pool.
        this.orb = (com.ibm.rmi.ORB)orb;

        this.littleEndian = littleEndian;

        requestedBufLen = requestedSize;

        // Zero offset: positions reported by get_offset start at this buffer's first byte.
        offset = 0;

        if (orb != null) {
            bufferPool = ((com.ibm.rmi.ORB) orb).getBufferPool();
        } else {
            bufferPool = new BufferPool();
        }

    }

    /**
     * A big-endian CDROutputStream with the given char code set and
     * wchar code set (tcs).
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, int charCodeSet, int wcharCodeSet) {

        // The given code sets replace the lazy lookup from the connection.
        this(orb, false);

        setCodeSets(charCodeSet, wcharCodeSet);
    }

    /**
     * Leaves orb null, so the stream is big-endian, uses a private pool and cannot take a fragment
     * size from an ORB.
     */
    public CDROutputStream() {

        bufferPool = new BufferPool();

    }

    /**
     * alternate constructor implementing OSF rule for typecode negative indirection
     */
    public CDROutputStream(CDROutputStream oldStream) {

        // Builds an encapsulated stream that shares the outer stream's type map, so type codes
        // written in either stream can indirect to positions recorded by the other. The outer
        // stream is aligned to 4 with room reserved, any pending chunk there is opened, and this
        // stream's offset starts 4 bytes past that point. For example, an outer stream at offset 0
        // with size 10 pads to 12, giving this stream offset 16. The outer GIOP version is copied,
        // but fragmentation is off.
        this(oldStream.orb, oldStream.littleEndian);
        this.typeMap = oldStream.getTypeMap();

        // leave room for the offset
        oldStream.alignAndReserve(4, 4);

        // set offset to expected location.
        this.offset = oldStream.get_offset(true) + 4;

        setGIOPVersion(oldStream.GIOPMajor, oldStream.GIOPMinor, false);
    }

    /**
     * Only stores the values; a 0 lets the getters consult the connection, and tests that have
     * already run in write_value, isOptimisedTCVersion, useOldNullTC and useOldNestingDepths are
     * not repeated.
     */
    public void setPartnerVersion(short major, short minor) {

        partnerMajor = major;
        partnerMinor = minor;
    }

    /**
     * For GIOP 1.0 and 1.1 the fragmentable argument is ignored and fragmentation is forced off;
     * from 1.2 the flag is taken as given, so (1, 1, true) yields a non-fragmentable stream while
     * (1, 2, true) yields a fragmentable one.
     */
    public void setGIOPVersion(byte major, byte minor, boolean fragmentable) {

        GIOPMajor = major;
        GIOPMinor = minor;

        if ((major == 1) && (minor <= 1)) {
            preGIOP12_CDR = true;
            this.fragmentable = false;
            fragSize = 0;

        } else {
            preGIOP12_CDR = false;
            this.fragmentable = fragmentable;
        }
    }

    public byte getGIOPMajor() {

        return GIOPMajor;
    }

    public byte getGIOPMinor() {

        return GIOPMinor;
    }

    /**
     * While the stored major is 0 it is fetched from the connection, provided that connection
     * implements PartnerVersion; a connection that reports 0 leaves it 0, so the lookup repeats on
     * each call.
     */
    public short getPartnerMajor() {
        if (partnerMajor == 0) {

            Connection conn = getConnection();
            if (conn != null) {
                if (conn instanceof PartnerVersion) {
                    partnerMajor = ((PartnerVersion) conn).getPartnerMajor();
                }
            }
        }

        return partnerMajor;
    }

    /**
     * Same lazy lookup as getPartnerMajor, for the minor version.
     */
    public short getPartnerMinor() {
        if (partnerMinor == 0) {

            Connection conn = getConnection();
            if (conn != null) {
                if (conn instanceof PartnerVersion) {
                    partnerMinor = ((PartnerVersion) conn).getPartnerMinor();
                }
            }
        }

        return partnerMinor;
    }

    /**
     * Stored as given; a nonzero value stops getPartnerExtended from asking the connection.
     */
    public void setPartnerExtended(short minorExtended) {
        partnerExtended = minorExtended;
    }

    public short getPartnerExtended() {
        if (partnerExtended == 0) {

            Connection conn = getConnection();
            if (conn != null) {
                if (conn instanceof PartnerVersion) {
                    partnerExtended = ((PartnerVersion) conn).getPartnerExtended();
                }
            }
        }

        return partnerExtended;
    }

    /**
     * Set the TCS negotiated char and wchar code sets
     */
    public void setCodeSets(int tcsC, int tcsW) {

        // A value of -1 for either code set makes getTcsC or getTcsW look it up again. Clearing
        // both converters makes the next char or wchar write build converters for the new code
        // sets.
        tcsChar = tcsC;
        tcsWChar = tcsW;

        tcsCConverter = null;
        tcsWConverter = null;
    }

    /**
     * Return the TCS negotiated char code set for this stream
     */
    public int getCharCodeSet() {

        return tcsChar;
    }

    /**
     * Return the TCS negotiated wchar code set for this stream
     */
    public int getWCharCodeSet() {

        return tcsWChar;
    }

    /**
     * Set the location of this typeCode in an optimized type table
     */
    public void addTypePosition(TypeCodeImpl typeCode, int offset) {

        // The map is created on first use; a later call with an equal type code replaces the
        // recorded offset.
        if (typeMap == null)
            typeMap = new Hashtable(16);

        typeMap.put(typeCode, Integer.valueOf(offset));
    }

    /**
     * Get the location of this typeCode in an optimized type table
     */
    public int getTypePosition(TypeCodeImpl typeCode) {

        // Returns -1 both when no map exists yet and when the type code was never recorded, which
        // writeAnyOpt treats as a signal to write the full type code.
        if (typeMap == null)
            return -1;

        Object pos = typeMap.get(typeCode);

        if (pos != null)
            return ((Integer) pos).intValue();
        else
            return -1;

    }

    /**
     * After this call buf is null, so toByteArray, which reads buf, must run before it.
     */
    public void releaseBuffer() {
        bufferPool.releaseBuffer(buf); //return the buffer to the pool
        buf = null;
    }

    /**
     * Creates the map on demand, so the outer stream and the encapsulated stream hold the same
     * table even when the outer one had none yet.
     */
    private Hashtable getTypeMap() {
        // For use by the above alternate constructor only...
        if (typeMap == null)
            typeMap = new Hashtable(16);

        return typeMap;
    }

    /**
     * The correct sized byte array containing the data
     */
    public byte[] toByteArray() {

        // Copy rather than hand out buf, since buf may be returned
        // to the pool and offered to other writers
        byte[] localBuf = new byte[size];
        System.arraycopy(buf, 0, localBuf, 0, size);

        return localBuf;
    }

    /**
     * Advances the stream to the next multiple of align (i.e. 2, 4, 8)
     * and ensures (grows if necessary) that buf has room for the request.
     * Returns the number of units of size 'align' that will fit.
     */
    final int alignAndReserve(int align, int len) {
        // Zero padding is written first. The result is in units of align, rounded down and capped
        // by len: with size 6, buflen 16, align 4 and len 12, two padding bytes take size to 8,
        // only 8 bytes remain, and it returns 2. Callers loop, writing that many units and asking
        // again. A len of 0 only pads.
        if (align > 1) {
            // size & (align - 1) is the remainder modulo align, which works because the aligns
            // used are powers of two: size 6 with align 4 gives 2, so 2 padding bytes follow.
            int rem = size & (align - 1);
            if (rem != 0) {
                int pad = align - rem;
                for (int i = 0; i < pad; i++)
                    buf[size++] = 0x00;
            }
        }

        if (len == 0) {
            return 0;
        }

        int i;

        // Grows when not even one aligned unit fits; otherwise the grant is the smaller of len and
        // the room left.
        if (size + align > buflen) {
            i = grow(align, len);
        } else if (size + len >= buflen) {
            i = buflen - size;
        } else {
            i = len;
        }

        // Rounds the byte grant down to whole units, e.g. 7 bytes at align 4 is 1 unit.
        return (i - (i % align)) / align;
    }

    /**
     * Attempts to grow the buffer by an appropriate amount, given that
     * the caller has a non-zero length request.
     */
    protected int grow(int align, int need) {

        // Returns how many of the needed bytes may be written now. On the first allocation the
        // length starts at the ORB fragment size when fragmenting, else at the current buflen or
        // 1024; it doubles until it exceeds need and is capped at the fragment size. Later calls
        // on a fragmenting stream send the full buffer as a fragment instead of growing; on other
        // streams they double the array.
        if (buf == null) {
            // The test stores the ORB's fragment size into fragSize as a side effect, so fragSize
            // is refreshed whenever fragmentation is on.
            if (fragmentable && orb != null && (fragSize = ((ORB)orb).getFragmentSize()) > 0) {
                buflen = fragSize;

            } else {
                if (buflen == 0) {
                    buflen = DEFAULT_BUFFER_SIZE;
                }

                fragSize = 0;
            }

            // The comparison is >=, so a need equal to buflen still doubles it.
            while (need >= buflen)
                buflen *= 2;

            if (fragSize > 0) {
                if (buflen > fragSize) {
                    buflen = fragSize;
                }
            }

            buf = bufferPool.getBuffer(buflen);

            // With a fragment cap the grant can be less than need, and the caller's loop asks
            // again for the rest.
            return ((buflen > need) ? need : buflen);

        } else {
            // Fragmenting path: instead of enlarging, the current buffer is closed off and sent.
            if (fragmentable && orb != null && (fragSize = ((ORB)orb).getFragmentSize()) > 0) {
                if (inBlock && !startNewChunk && !writingChunkMarker) {
                    // When real data sits in an open chunk, the chunk's length is patched now,
                    // counting need extra bytes, before the fragment leaves.
                    end_block(need, true);
                    //In this case we want a "chunk" never to span a fragment boundary.
                    sendFragment();
                    // The next write then opens a fresh chunk in the new fragment.
                    startNewChunk = true;

                } else {
                    sendFragment();
                    if (writingChunkMarker) {
                        // Move the chunk size index back after the data
                        // has been sent, so it points into the next fragment.
                        blockSizeIndex = size + 4;
                    }

                }

                // Resetting end_flag_index keeps the overwrite check in writeEndTag from referring
                // to a position in the sent fragment.
                end_flag_index = 0;

                // Caps the grant at the room left in the new fragment.
                if ((size + need) > fragSize) {
                    return fragSize - size;
                }

                return need;

            }

            // A buffer already at a fixed fragment size is not enlarged; the caller only gets the
            // bytes left.
            if (fragSize > 0) {
                if (buflen == fragSize) {
                    return buflen - size;
                }
            }

            // The new length is at least twice the old one, strictly beyond size + need, and
            // capped at fragSize. For example, a 1024-byte buffer with size 1000 and need 100
            // becomes 2048, and all 100 bytes are granted.
            byte[] oldbuf = buf;

            // Extend by at least a factor of 2, and far enough
            // to satisfy the caller's requirement.
            buflen = oldbuf.length * 2;

            while ((size + need) >= buflen) {
                buflen *= 2;
            }

            if (fragSize > 0) {
                if (buflen > fragSize) {
                    buflen = fragSize;
                }
            }

            buf = (byte[]) ExtendedSystem.resizeArray(buflen, oldbuf, 0, oldbuf.length);

            // Grants all of need when it fits, else what remains up to the cap.
            return (buflen >= size + need) ? need : buflen - size;
        }
    }

    /**
     * In this class every fragment send fails with MARSHAL, so the fragmenting branch of grow
     * completes only in subclasses that override this.
     */
    protected void sendFragment() {
        throw new MARSHAL("OutputStream fragmentation error",
                          1229125818,
                          CompletionStatus.COMPLETED_NO);
    }

    /**
     * Writes the endian flag of this stream.
     */
    public final void putEndian() throws SystemException {

        // Writes the byte-order flag as a boolean octet, 1 for little-endian, as a CDR
        // encapsulation begins.
        write_boolean(littleEndian);
    }

    /**
     * Return whether the stream is littleEndian on the wire
     */
    public final boolean littleEndian() {

        return littleEndian;
    }

    /**
     * Create an inputStream from this one
     */
    public InputStream create_input_stream() {

        // The new input stream covers the size bytes written so far in this stream's buffer, with
        // the same byte order.
        return (InputStream) new CDRInputStream((org.omg.CORBA.ORB) orb, buf, size, littleEndian);
    }

    /**
     * @exception NO_IMPLEMENT - long double is not supported
     */
    public void write_longdouble(double value) {

        throw new NO_IMPLEMENT("Long Double Not Implemented (3)",
                               1229124492,
                               CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Opens a chunk lazily. start_block only sets startNewChunk, and the first real write lands
     * here, emitting a 4-byte zero placeholder that end_block later overwrites with the chunk
     * length. Clearing startNewChunk before write_long keeps that nested call from opening a
     * second chunk, and writingChunkMarker tells grow that the growth is for the placeholder.
     */
    private void checkChunkStart() {
        if (startNewChunk) {
            writingChunkMarker = true;
            startNewChunk = false;
            write_long(0);  // placeholder for the chunk size
            writingChunkMarker = false;
            // blockSizeIndex marks the first data byte of the chunk; end_block backs up 4 bytes
            // from it to find the placeholder.
            blockSizeIndex = size; // pointer to after the block start index
            inBlock = true; // yes we are now inside a block
        }
    }

    /**
     * Align on a 1 byte boundary to write the 1 byte byte value
     */
    public void write_octet(byte value) {

        checkChunkStart();

        // Through alignAndReserve, an unallocated buffer (buflen 0) gets its first allocation
        // here.
        if (size + 1 >= buflen) {
            alignAndReserve(1, 1); // To grow the buffer as necessary
        }

        buf[size++] = value;
    }

    /**
     * align on a 1 byte boundary to write the 1 byte boolean value
     */
    public void write_boolean(boolean value) {

        checkChunkStart();
        // Booleans go on the wire as the octet 1 or 0.
        write_octet((byte) (value == true ? 1 : 0));
    }

    /**
     * char uses transmission code set negotiated with the client
     */
    public void write_char(char value) {

        char[] tmp = new char[]{value};

        // The character is converted with the negotiated char code set, and an encoding longer
        // than one byte raises DATA_CONVERSION.
        CharToTcsConverter conv = getTcsCConverter();

        byte[] encoded = conv.convertToByte(tmp);

        if (encoded.length > 1) {
            throw new DATA_CONVERSION("Character doesn't map to"
                                      + " negotiated transmission char set"
                                      + " - (char) single IDL char > 1 byte when encoded in TCS",
                                      org.omg.CORBA.OMGVMCID.value | 1 ,
                                      CompletionStatus.COMPLETED_NO);
        }

        write_octet(encoded[0]);
    }

    /**
     * Unlike the short and long helpers, these go through write_octet, so each byte gets its own
     * growth check and no prior reservation is needed.
     */
    private final void writeLittleEndianWchar(char value) {

        write_octet((byte) (value & 0xFF));
        write_octet((byte) ((value >>> 8) & 0xFF));
    }

    private final void writeBigEndianWchar(char value) {
        write_octet((byte) ((value >>> 8) & 0xFF));
        write_octet((byte) (value & 0xFF));
    }

    /**
     * The raw short, long and longlong helpers store straight into buf without bounds checks;
     * callers must first secure the room through alignAndReserve.
     */
    private final void writeLittleEndianShort(short value) {
        buf[size++] = (byte) (value & 0xFF);
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
    }

    private final void writeBigEndianShort(short value) {
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
        buf[size++] = (byte) (value & 0xFF);
    }

    private final void writeLittleEndianLong(int value) {
        buf[size++] = (byte) (value & 0xFF);
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
        buf[size++] = (byte) ((value >>> 16) & 0xFF);
        buf[size++] = (byte) ((value >>> 24) & 0xFF);
    }

    private final void writeBigEndianLong(int value) {
        buf[size++] = (byte) ((value >>> 24) & 0xFF);
        buf[size++] = (byte) ((value >>> 16) & 0xFF);
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
        buf[size++] = (byte) (value & 0xFF);
    }

    private final void writeLittleEndianLongLong(long value) {
        buf[size++] = (byte) (value & 0xFF);
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
        buf[size++] = (byte) ((value >>> 16) & 0xFF);
        buf[size++] = (byte) ((value >>> 24) & 0xFF);
        buf[size++] = (byte) ((value >>> 32) & 0xFF);
        buf[size++] = (byte) ((value >>> 40) & 0xFF);
        buf[size++] = (byte) ((value >>> 48) & 0xFF);
        buf[size++] = (byte) ((value >>> 56) & 0xFF);
    }

    private final void writeBigEndianLongLong(long value) {
        buf[size++] = (byte) ((value >>> 56) & 0xFF);
        buf[size++] = (byte) ((value >>> 48) & 0xFF);
        buf[size++] = (byte) ((value >>> 40) & 0xFF);
        buf[size++] = (byte) ((value >>> 32) & 0xFF);
        buf[size++] = (byte) ((value >>> 24) & 0xFF);
        buf[size++] = (byte) ((value >>> 16) & 0xFF);
        buf[size++] = (byte) ((value >>> 8) & 0xFF);
        buf[size++] = (byte) (value & 0xFF);
    }

    /**
     * Before GIOP 1.2 the character must convert to one 2-byte unit, aligned to 2, with no length.
     * From 1.2 a single octet gives the byte length and the units follow unaligned, so a one-unit
     * character is written as the octet 2 followed by its two bytes in the stream's byte order.
     */
    public void write_wchar(char value) {

        char[] tmp = new char[]{value};

        CharToTcsConverter conv = getTcsWConverter();

        char[] encoded = conv.convertToChar(tmp, littleEndian);

        int len = encoded.length;

        if (preGIOP12_CDR) {
            if (len > 1) {

                throw new DATA_CONVERSION("Character doesn't map to"
                                          + " negotiated transmission char set"
                                          + " - (wchar) single IDL char > 1 byte when encoded in TCS",
                                          org.omg.CORBA.OMGVMCID.value | 1 ,
                                          CompletionStatus.COMPLETED_NO);
            }

            alignAndReserve(2, 2);
        } else {
            write_octet((byte) (len * 2)); // byte_length of the following encoding
        }

        for (int i = 0; i < len; i++) {
            if (littleEndian) {
                writeLittleEndianWchar(encoded[i]);
            } else {
                writeBigEndianWchar(encoded[i]);
            }
        }
    }

    /**
     * Align on a 2 byte boundary and write a 2 byte int
     */
    public void write_short(short value) {

        // Any pending chunk is opened before aligning, so the chunk placeholder comes before the
        // padding.
        checkChunkStart();

        alignAndReserve(2, 2);

        if (littleEndian) {
            writeLittleEndianShort(value);

        } else {
            writeBigEndianShort(value);
        }
    }

    /**
     * Align on a 2 byte boundary and write a 2 byte unsigned int
     */
    public void write_ushort(short value) {
        // Same bytes as a signed short; the two IDL types differ only in how the reader interprets
        // them.
        write_short(value);
    }

    /**
     * Align on a 4 byte boundary and write a 4 byte int
     */
    public void write_long(int value) {

        write_long(value, true);
    }

    /**
     * Align on a 4 byte boundary and write a 4 byte int
     */
    public void write_long(int value, boolean forReservingBlockSize) {

        // With false, the call skips checkChunkStart and writes into whatever chunk state already
        // exists.
        if (forReservingBlockSize == true) {

            checkChunkStart();
        }

        // Fast path: alignAndReserve is skipped when size is already a multiple of 4 and more than
        // 4 bytes remain, e.g. size 8 with buflen 16 writes straight into bytes 8 to 11.
        if (((size & 0x03) != 0) || ((size + 4) >= buflen)) {

            alignAndReserve(4, 4);

        }

        if (littleEndian) {
            writeLittleEndianLong(value);

        } else {
            writeBigEndianLong(value);
        }
    }

    /**
     * Align on a 4 byte boundary and write a 4 byte unsigned int
     */
    public void write_ulong(int value) {
        write_long(value);
    }

    /**
     * Align on a 8 byte boundary and write an 8 byte long value
     */
    public void write_longlong(long value) {

        checkChunkStart();
        // Alignment is computed from size, the position within this buffer.
        alignAndReserve(8, 8);

        if (littleEndian) {
            writeLittleEndianLongLong(value);

        } else {
            writeBigEndianLongLong(value);
        }
    }

    /**
     * Align on a 8 byte boundary and write an 8 byte unsigned long value
     */
    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    /**
     * Align on a 4 byte boundary and write a 4 byte float
     */
    public void write_float(float value) {

        // Float.floatToIntBits gives the IEEE 754 bit pattern, which goes out as a 4-byte long.
        write_long(Float.floatToIntBits(value));
    }

    /**
     * Align on a 8 byte boundary and write an 8 byte double
     */
    public void write_double(double value) {

        write_longlong(Double.doubleToLongBits(value));
    }

    /**
     * Insert a String as a CORBA::string into the output stream - the length
     * (including the trailing null) followed by the encoded bytes and a null.
     */
    public void write_string(String value) {

        // A null string raises BAD_PARAM. With a one-byte code set, "ab" is written after padding
        // to 4 as the long 3, then 'a', 'b' and 0.
        if (value == null) {
            throw new BAD_PARAM("Null Param (2) - string",
                                1229124098,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        CharToTcsConverter conv = getTcsCConverter();

        byte[] encoded = conv.convertToByte(value.toCharArray());

        int len = encoded.length;
        int needed, offset, grow;

        checkChunkStart();

        offset = 0;
        needed = 4 + len + 1; // 1 for extra \0

        // align and reserve for length
        alignAndReserve(4, needed);

        // write the length
        if (littleEndian) {
            writeLittleEndianLong(len + 1);
        } else {
            writeBigEndianLong(len + 1);
        }

        // Copies the encoded bytes in as many pieces as the buffer grants. Each request also
        // counts the trailing zero, so when a grant covers everything (len 5 granted 6), one byte
        // is held back and only the 5 string bytes are copied; the zero is added after the loop.
        while (offset < len) {
            grow = alignAndReserve(1, len - offset + 1);

            if ((offset + grow) == (len + 1)) {
                grow--;
            }

            System.arraycopy(encoded, offset, buf, size, grow);

            size += grow;

            offset += grow;
        }

        if (size + 1 >= buflen) {
            alignAndReserve(1, 1); // To grow the buffer as necessary
        }

        buf[size++] = 0x00; // add trailing '\000'
    }

    /**
     * Insert a String as a CORBA::wstring into the output stream, in the
     * endianness of this stream.
     */
    public void write_wstring(String value) {

        // A null string raises BAD_PARAM. From GIOP 1.2 the length is in bytes and there is no
        // terminator, so "hi" as two 2-byte units is written as 4 followed by four bytes. Before
        // 1.2 the length counts wide characters plus a terminator, so "hi" gives 3, the two units
        // and a zero short.
        if (value == null) {
            throw new BAD_PARAM("Null Param (3) - wstring",
                                1229124099,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        int gap = 0;
        int offset = 0;
        CharToTcsConverter conv = getTcsWConverter();
        char[] encoded = conv.convertToChar(value.toCharArray(), littleEndian);
        int len = encoded.length;
        int byteLength = len * 2;
        if (preGIOP12_CDR) {
            write_long(len + 1);
        } else {
            checkChunkStart();
            // Opens any pending chunk, then reserves room for the length and all the units at
            // once.
            alignAndReserve(4, 4 + (len * 2));

            // write the length
            if (littleEndian) {
                writeLittleEndianLong(byteLength);
            } else {
                writeBigEndianLong(byteLength);
            }
        }
        // len is number of wide chars, not 2*wchars
        while (offset < len) {
            // gap counts the 2-byte units that fit; the loop continues until every unit is
            // written.
            gap = alignAndReserve(2, (len - offset) * 2);

            if (littleEndian) {
                for (int ii = 0; ii < gap; ii++) {
                    buf[size++] = (byte) (encoded[offset] & 0xFF);
                    buf[size++] = (byte) ((encoded[offset++] >>> 8) & 0xFF);
                }
            } else {
                for (int ii = 0; ii < gap; ii++) {
                    buf[size++] = (byte) ((encoded[offset] >>> 8) & 0xFF);
                    buf[size++] = (byte) (encoded[offset++] & 0xFF);
                }
            }
        }
        // pre GIOP 1.2 wstrings carry a terminating null wchar
        if (preGIOP12_CDR) {
            write_short((short) 0);
        }
    }

    /**
     * Sequence of octet in it's own method for performance reasons
     */
    public void write_octet_array(byte[] value, int offset, int length) {

        write_octet_array(value, offset, length, true);
    }

    /**
     * Copies in pieces as large as alignAndReserve grants. With forReservingBlockSize false no
     * chunk is opened, which write_repositoryId relies on after opening the chunk itself.
     */
    public void write_octet_array(byte[] value, int offset, int length, boolean forReservingBlockSize) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (4) - octet array",
                                1229124100,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        if (forReservingBlockSize == true) {

            checkChunkStart();
        }

        int count = 0;
        int grow;

        while (count < length) {

            grow = alignAndReserve(1, length - count);
            System.arraycopy(value, offset + count, buf, size, grow);
            size += grow;
            count += grow;
        }
    }

    /**
     * Serialize a Principal as a length followed by its name octets.
     */
    public void write_Principal(Principal value) {
        // Written as a length-prefixed octet sequence of the principal's name.
        write_long(value.name().length);
        write_octet_array(value.name(), 0, value.name().length);
    }

    /**
     * Serialize the &lt;any&gt; that needs to be written.
     */
    public void write_any(Any value) {

        // A null any raises BAD_PARAM. The type code goes first, so a reader knows how to decode
        // the value that the any then writes itself.
        if (value == null) {
            throw new BAD_PARAM("Null Param (5) - any",
                                1229124101,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        write_TypeCode(value.type());
        value.write_value(this);
    }

    /**
     * Write a TypeCode object, marshalled into a CDROutputStream
     */
    public void write_TypeCode(TypeCode typecode) {
        // A TypeCode from another implementation is wrapped in a TypeCodeImpl, so every type code
        // is marshalled by TypeCodeImpl.write_value into this stream.
        if (typecode == null) {
            throw new BAD_PARAM("Null Param (6) - TypeCode",
                                1229124102,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        TypeCodeImpl theTCI;

        if (typecode instanceof com.ibm.rmi.corba.TypeCodeImpl) {

            theTCI = (com.ibm.rmi.corba.TypeCodeImpl) typecode;

        } else {

            theTCI = new com.ibm.rmi.corba.TypeCodeImpl(orb, typecode);
        }

        theTCI.write_value(this);

    }

    /**
     * Writes a Java object as the body of an any. A String becomes a boxed wstring value, and null
     * becomes a null value. Any other object gets its type code from ValueUtility and is then
     * written by kind as a value, an object reference or an abstract interface; other kinds raise
     * BAD_PARAM. With partners that accept optimised type codes, a type code already recorded
     * through addTypePosition is replaced by an indirection.
     */
    public void writeAnyOpt(Object obj) {

        boolean optVersion = isOptimisedTCVersion();

        if (obj instanceof java.lang.String) {
            writeStringAnyOpt((String) obj, optVersion);
        } else if (obj == null) {
            writeNullAnyOpt(optVersion);
        } else {
            // Everything else
            // Auto-connect stubs
            obj = Utility.autoConnect(obj, orb, false);
            TypeCodeImpl tc = (TypeCodeImpl) ValueUtility.getTypeCode(orb, obj, this);

            if (optVersion) {
                int pos = getTypePosition(tc);
                if (pos != -1) {
                    writeIndirection(pos);
                } else {
                    tc.write_value(this);
                }
            } else {
                tc.write_value(this);
            }

            int tci = tc.kind().value();

            switch (tci) {
                case TCKind._tk_value:
                    write_value((Serializable) obj);
                    break;
                case TCKind._tk_value_box:
                    write_value((Serializable) obj);
                    break;
                case TCKind._tk_objref:
                    write_Object((org.omg.CORBA.Object) obj);
                    break;
                case TCKind._tk_abstract_interface:
                    write_abstract_interface(obj);
                    break;
                default:
                    throw new BAD_PARAM("Unexpected type for any",
                                        1229125805,
                                        CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * The first string's type code is written in full and its offset remembered; on optimised
     * partners, later strings point back at it. Aligning to 4 and opening any pending chunk before
     * get_offset makes the remembered offset the exact start of the type code. The string itself
     * goes through write_value, so a repeated String object also becomes a value indirection.
     */
    private void writeStringAnyOpt(String str, boolean optVersion) {

        if ((firstStringTc != -1) && optVersion) {
            // Indirection
            writeIndirection(firstStringTc);
        } else {
            // Put in a TC
            alignAndReserve(4, 4);
            firstStringTc = get_offset(true);
            boxStringTC.write_value(this);
        }

        // Put in string or indirection 
        write_value(str);

    }

    /**
     * Null is encoded in one of three ways. It can be an indirection to the first null type code
     * plus a null abstract interface. For partners that useOldNullTC selects, it is the value type
     * code plus the null value tag 0. Otherwise it is the abstract interface type code plus a null
     * abstract interface.
     */
    private void writeNullAnyOpt(boolean optVersion) {

        if ((firstNullTc != -1) && optVersion) {
            // Indirection
            writeIndirection(firstNullTc);

            // Put in a null object
            write_abstract_interface(null);

        } else {
            alignAndReserve(4, 4);
            // As in writeStringAnyOpt, the offset is recorded before the type code is written.
            firstNullTc = get_offset(true);

            if (useOldNullTC()) {

                // Older partners expect a value TypeCode
                TypeCodeImpl jdk16_abs_tci = TypeCodeImpl.get_primitive_tc(TCKind.tk_value);
                jdk16_abs_tci.write_value(this);
                write_value(null);
            } else {

                // Put in a TC
                abstractBaseTC.write_value(this);

                // Put in a null object
                write_abstract_interface(null);
            }
        }
    }

    /**
     * Writes the -1 indirection tag, then the distance from the offset word back to
     * originPosition, which is negative: an origin at 40 with the offset word at stream offset 100
     * gives -60. Chunk opening, alignment and room for the tag come first.
     */
    public void writeIndirection(int originPosition) {

        checkChunkStart();

        addIndirectionBytes = 4; // counted by end_block if growing
        // the buffer ends the current chunk
        if (((size & 0x03) != 0) || ((size + 4) >= buflen)) {

            alignAndReserve(4, 4);

        }

        if (littleEndian) {
            writeLittleEndianLong(-1);

        } else {
            writeBigEndianLong(-1);
        }
        // Cleared once the tag is in place, so later chunk lengths are unaffected.
        addIndirectionBytes = 0;

        // Reserves room for the offset word; the tag left size aligned, so this only grows or
        // fragments when needed.
        alignAndReserve(4, 4);

        if (littleEndian) {
            // get_offset here is the position of the offset word itself, since its bytes have not
            // been written yet.
            writeLittleEndianLong(originPosition - get_offset());
        } else {
            writeBigEndianLong(originPosition - get_offset());
        }
    }

    /**
     * Write out the <code>org.omg.CORBA.Object</code> as an IOR.
     */
    public void write_Object(org.omg.CORBA.Object o) {

        // A null reference is written as the null IOR, and a LocalObject raises MARSHAL. Otherwise
        // the IOR comes from the object's client delegate. If that fails (BAD_OPERATION when there
        // is no delegate; other exceptions are logged), the object is connected first: a Stub
        // through connect, anything else through the ORB's internalConnect. Objects that are not
        // ObjectImpl fail the cast with ClassCastException.
        if (o == null) {
            // write a null IOR
            (IOR.NULL).write(this);
            return;
        }

        if (o instanceof LocalObject) {
            // local objects cannot be marshalled
            throw new org.omg.CORBA.MARSHAL(1330446340,
                                            CompletionStatus.COMPLETED_MAYBE);
        }

        ObjectImpl oi = (ObjectImpl) o;
        ClientSubcontract delegate;
        IOR ior = null;

        // Try to get an IOR out of the object, probably just a stub
        try {
            delegate = (ClientSubcontract) oi._get_delegate();
            ior = (IOR) delegate.marshal();

        } catch (BAD_OPERATION bop) {
            // no delegate yet; connected below
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "write_Object:1013", e);
        }

        if (ior == null) {
            // if we got here - we have an unconnected stub or a servant, connect it
            if (o instanceof Stub) {
                Stub stub = (Stub) o;

                try {
                    stub.connect(orb);
                } catch (RemoteException e1) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "write_Object:1025", e1);
                    throw new org.omg.CORBA.MARSHAL("no IOR: servant was not connected to ORB",
                                                    1229125797,
                                                    CompletionStatus.COMPLETED_MAYBE);
                }
            } else {
                // we must have a normal servant
                ((com.ibm.rmi.corba.ORB) orb).internalConnect(o);
            }
            // The delegate is read again because connecting attaches one.
            delegate = (ClientSubcontract) oi._get_delegate();

            // A servant whose delegate is a client callback is written with a callback IOR built
            // from the local host and port of this stream's connection.
            if (isSkeleton(o) && ((ClientDelegate)delegate).isClientCallback()) {
                Connection conn = (GIOPConnection) getConnection();
                ior = (IOR) ((ClientDelegate)delegate).getCallbackIOR(conn.localHost(), conn.localPort());
            } else {
                ior = (IOR) delegate.marshal();
            }
        }

        ior.write(this);
    }

    /**
     * Test if the object is a servant rather than a stub.
     */
    private boolean isSkeleton(org.omg.CORBA.Object o) {

        // An object counts as a servant when it is an InvokeHandler skeleton, when its delegate
        // reports it as local, or when it is a DynamicImplementation.
        return (o instanceof InvokeHandler
                || ((ObjectImpl) o)._is_local()
                || o instanceof DynamicImplementation);
    } // End isSkeleton

    /**
     * Write out an abstract interface.
     */
    public void write_abstract_interface(Object o) {

        // Writes a boolean discriminator: true followed by an IOR for CORBA objects, and false
        // followed by a value for everything else; null is written as false plus the null value
        // tag.
        boolean is_object = false;
        org.omg.CORBA.Object obj_abs = null;

        if (o != null) {
            if (o instanceof org.omg.CORBA.Object) {
                // Is a CORBA::Object
                obj_abs = (org.omg.CORBA.Object) o;
                is_object = true;
            } else {
                // Is a Serializable
                is_object = false;
            }
        }

        write_boolean(is_object);
        if (is_object) {
            write_Object(obj_abs);
        } else {
            try {
                write_value((Serializable) o);
            } catch (ClassCastException cce) {
                ORBRas.orbTrcLogger.exception(4104L, this, "write_abstract_interface:1085", cce);
                // A ClassCastException from a Serializable object came from inside value
                // marshalling and is rethrown as is; for a non-Serializable object the cast itself
                // failed, and the helper reports the class as not serializable.
                if (o instanceof Serializable) {
                    throw cce;
                }

                Utility.throwNotSerializableForCorba(o.getClass().getName());

            }

        }
    }

    /**
     * Serialize a value object; the class is not used.
     */
    public void write_value(Serializable value, java.lang.Class clz) {

        // The class argument is ignored; marshalling follows the runtime class.
        this.write_value(value);
    }

    /**
     * Serialize an Object, using the given repository id for Class values.
     */
    public void write_value(Serializable value, String repositoryID) {
        // Takes the same steps as write_value(Serializable) except that a Class value is written
        // with repositoryID rather than the class-description id.
        try {
            // A null value is written as the null value tag 0, and a value seen before becomes an
            // indirection to its first value tag.
            if (value == null) {
                write_long(0);
                return;
            }

            if ((valueCache != null) && (valueCache.containsKey(value))) {

                writeIndirection(((Integer) valueCache.get(value)).intValue());

            } else {

                Class repclz = value.getClass();

                // Saves the enclosing chunking mode: nested values may switch mustChunk on, and it
                // is restored after this value so sibling values are written as before.
                boolean startMustChunk = mustChunk;

                // The old-SUID decision is made once per stream: partner 11.1 sets oldSUID, while
                // 12.1 or an unknown partner (0) does not.
                if (!checkedPartnerVersion) {

                    short partnerMajor = getPartnerMajor();
                    short partnerMinor = getPartnerMinor();

                    if ((partnerMajor != 0) &&
                        (partnerMajor < 12) &&
                        (partnerMinor < 2)) {
                        oldSUID = true;
                    }

                    checkedPartnerVersion = true;
                }

                // The value header is written outside any chunk: an open chunk of the enclosing
                // value is closed here and reopened at the end.
                if (inBlock) {

                    end_block();
                }

                // Strings are written as boxed IDL WStringValue values whose body is a wstring.
                if (value instanceof java.lang.String) {

                    int pos = 0;

                    // In chunked mode the body goes into its own chunk and end_flag is lowered for
                    // its end tag. In unchunked mode end_flag moves only under the old nesting
                    // scheme, where writeEndTag raises it again.
                    if (mustChunk) {
                        pos = writeValueTag(true, false, null);

                        write_repositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
                        // The entry is recorded after the repository id but at the value tag's
                        // offset, so a later copy of the same object becomes an indirection to the
                        // tag.
                        updateIndirectionTable(pos, value, value);

                        start_block();
                        end_flag--;

                        write_wstring((String) value);
                        end_block();

                        writeEndTag(true);

                    } else {

                        pos = writeValueTag(false, false, null);

                        write_repositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
                        updateIndirectionTable(pos, value, value);

                        if (useOldNestingDepths()) {

                            end_flag--;
                        }

                        write_wstring((String) value);
                        writeEndTag(false);
                    }

                } else if (repclz.isArray()) {
                    // Arrays get a sequence repository id, and the value handler writes the length
                    // and the elements.
                    if (valueHandler == null) {
                        valueHandler = new ValueHandlerImpl(false);
                    }
                    int pos = 0;

                    if (mustChunk) {
                        pos = writeValueTag(true, false, Util.getCodebase(repclz));

                        write_repositoryId(RepositoryId.createSequenceRepID(repclz, oldSUID));
                        updateIndirectionTable(pos, value, value);

                        start_block();
                        end_flag--;

                        valueHandler.writeValue(this, value); // writes array length
                        end_block();
                        writeEndTag(true);

                    } else {
                        pos = writeValueTag(false, false, Util.getCodebase(repclz));

                        write_repositoryId(RepositoryId.createSequenceRepID(repclz, oldSUID));
                        updateIndirectionTable(pos, value, value);

                        if (useOldNestingDepths()) {
                            end_flag--;
                        }

                        valueHandler.writeValue(this, value); // writes array length

                        writeEndTag(false);
                    }

                } else if (value instanceof ValueBase) {

                    // IDL values are always chunked
                    mustChunk = true;

                    // Setting mustChunk also makes values nested inside this one chunked, until
                    // the saved mode is restored below.
                    int pos = writeValueTag(true, false, Util.getCodebase(repclz));

                    // The first element in the returned array is the most derived
                    String repositoryId = ((ValueBase) value)._truncatable_ids()[0];

                    write_repositoryId(repositoryId);
                    updateIndirectionTable(pos, value, value);

                    start_block();
                    end_flag--;

                    writeIDLValue(value, repositoryId);

                    end_block();

                    writeEndTag(true);

                } else if (this.shouldWriteAsIDLEntity(value)) {
                    // An IDL entity that is neither a valuetype nor an object reference is written
                    // through its generated Helper class.
                    writeIDLEntity((IDLEntity) value);

                } else if (value instanceof Class) {
                    writeClass(repositoryID, (Class) value);

                } else {
                    if (valueHandler == null) {
                        valueHandler = new ValueHandlerImpl(false);
                    }
                    Serializable origValue = value;
                    // writeReplace may substitute another object. A null result is written as a
                    // null value, and a substitute already written becomes an indirection.
                    value = valueHandler.writeReplace(origValue);

                    if (value == null) {
                        write_long(0);
                        return;
                    }

                    if (value != origValue) {
                        if ((valueCache != null) && (valueCache.containsKey(value))) {
                            writeIndirection(((Integer) valueCache.get(value)).intValue());
                            return;
                        } else {
                            repclz = value.getClass();
                        }
                    }

                    // Custom-marshalled classes, and any value inside an already chunked value,
                    // use the chunked RMI encoding; setting mustChunk makes everything nested
                    // inside this value chunked as well.
                    if (mustChunk || valueHandler.isCustomMarshaled(repclz)) {

                        // Use RMI Custom Protocol
                        mustChunk = true;

                        int pos = writeValueTag(true, false, Util.getCodebase(repclz));
                        write_repositoryId(RepositoryId.createForJavaType(repclz, oldSUID));
                        // Both the substitute and the original object are mapped to this value
                        // tag, so writing either object again produces an indirection.
                        updateIndirectionTable(pos, value, origValue);
                        end_flag--;
                        start_block();
                        valueHandler.writeValue(this, value);
                        end_block();
                        writeEndTag(true);

                    } else {

                        // Use RMI Default Protocol
                        int pos = writeValueTag(false, false, Util.getCodebase(repclz));
                        write_repositoryId(RepositoryId.createForJavaType(repclz, oldSUID));
                        updateIndirectionTable(pos, value, origValue);
                        if (useOldNestingDepths()) {

                            end_flag--;
                        }

                        valueHandler.writeValue(this, value);

                        writeEndTag(false);
                    }

                }

                // Restoring the enclosing mode and reopening its chunk lets the enclosing value's
                // remaining fields continue in a new chunk.
                mustChunk = startMustChunk;
                if (mustChunk) {
                    start_block();
                }

            }

        } catch (java.lang.OutOfMemoryError ex) {

            ORBRas.orbTrcLogger.trace(4104L, this,
                                      "write_value (Serializable, String):1348",
                                      ex.toString(), ex);
            // Running out of memory while marshalling is reported as the CORBA NO_MEMORY exception
            // with completion status COMPLETED_NO.
            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(),
                                1229126019,
                                CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Serialize an Object.
     */
    public void write_value(Serializable value) {
        // Writes the null value tag 0, an indirection for a value already written, or a full
        // value. A full value is a value tag with an optional codebase, a repository id, the body
        // and an end tag, with the body chunked when the enclosing value is chunked or this value
        // requires it.
        try {
            if (value == null) {
                write_long(0);
                return;
            }

            if ((valueCache != null) && (valueCache.containsKey(value))) {

                writeIndirection(((Integer) valueCache.get(value)).intValue());

            } else {

                Class repclz = value.getClass();

                boolean startMustChunk = mustChunk;

                // As in the repositoryID overload, the partner check runs once per stream.
                if (!checkedPartnerVersion) {

                    short partnerMajor = getPartnerMajor();
                    short partnerMinor = getPartnerMinor();

                    if ((partnerMajor != 0) &&
                        (partnerMajor < 12) &&
                        (partnerMinor < 2)) {
                        oldSUID = true;
                    }

                    checkedPartnerVersion = true;
                }

                // Closing the enclosing chunk here is matched by the start_block after the value,
                // so the value header lies between chunks.
                if (inBlock) {

                    end_block();
                }

                if (value instanceof java.lang.String) {

                    int pos = 0;

                    if (mustChunk) {
                        pos = writeValueTag(true, false, null);

                        write_repositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
                        updateIndirectionTable(pos, value, value);

                        start_block();
                        end_flag--;

                        write_wstring((String) value);
                        end_block();

                        writeEndTag(true);

                    } else {

                        pos = writeValueTag(false, false, null);

                        write_repositoryId("IDL:omg.org/CORBA/WStringValue:1.0");
                        updateIndirectionTable(pos, value, value);

                        if (useOldNestingDepths()) {

                            end_flag--;
                        }

                        write_wstring((String) value);
                        writeEndTag(false);
                    }

                } else if (repclz.isArray()) {
                    if (valueHandler == null) {
                        valueHandler = new ValueHandlerImpl(false);
                    }
                    int pos = 0;

                    if (mustChunk) {
                        pos = writeValueTag(true, false, Util.getCodebase(repclz));

                        write_repositoryId(RepositoryId.createSequenceRepID(repclz, oldSUID));
                        updateIndirectionTable(pos, value, value);

                        start_block();
                        end_flag--;

                        valueHandler.writeValue(this, value); // writes array length
                        end_block();
                        writeEndTag(true);

                    } else {
                        pos = writeValueTag(false, false, Util.getCodebase(repclz));

                        write_repositoryId(RepositoryId.createSequenceRepID(repclz, oldSUID));
                        updateIndirectionTable(pos, value, value);

                        if (useOldNestingDepths()) {
                            end_flag--;
                        }

                        valueHandler.writeValue(this, value); // writes array length

                        writeEndTag(false);
                    }

                } else if (value instanceof ValueBase) {

                    // IDL values are always chunked
                    mustChunk = true;

                    int pos = writeValueTag(true, false, Util.getCodebase(repclz));

                    // The first element in the returned array is the most derived
                    String repositoryId = ((ValueBase) value)._truncatable_ids()[0];

                    write_repositoryId(repositoryId);
                    updateIndirectionTable(pos, value, value);

                    start_block();
                    end_flag--;

                    writeIDLValue(value, repositoryId);

                    end_block();

                    writeEndTag(true);

                } else if (this.shouldWriteAsIDLEntity(value)) {
                    writeIDLEntity((IDLEntity) value);

                } else if (value instanceof Class) {
                    // Class values use the class-description repository id.
                    writeClass(RepositoryId.kClassDescValueRepID, (Class) value);

                } else {
                    if (valueHandler == null) {
                        valueHandler = new ValueHandlerImpl(false);
                    }
                    Serializable origValue = value;
                    // The substitute returned by writeReplace is what gets written, and its class
                    // then decides the encoding and the repository id.
                    value = valueHandler.writeReplace(origValue);

                    if (value == null) {
                        write_long(0);
                        return;
                    }

                    if (value != origValue) {
                        if ((valueCache != null) && (valueCache.containsKey(value))) {
                            writeIndirection(((Integer) valueCache.get(value)).intValue());
                            return;
                        } else {
                            repclz = value.getClass();
                        }
                    }

                    if (mustChunk || valueHandler.isCustomMarshaled(repclz)) {

                        // Use RMI Custom Protocol
                        mustChunk = true;

                        int pos = writeValueTag(true, false, Util.getCodebase(repclz));
                        write_repositoryId(RepositoryId.createForJavaType(repclz, oldSUID));
                        updateIndirectionTable(pos, value, origValue);
                        end_flag--;
                        start_block();
                        valueHandler.writeValue(this, value);
                        end_block();
                        writeEndTag(true);

                    } else {

                        // Use RMI Default Protocol
                        int pos = writeValueTag(false, false, Util.getCodebase(repclz));
                        write_repositoryId(RepositoryId.createForJavaType(repclz, oldSUID));
                        updateIndirectionTable(pos, value, origValue);
                        if (useOldNestingDepths()) {

                            end_flag--;
                        }

                        valueHandler.writeValue(this, value);

                        writeEndTag(false);
                    }

                }

                // The enclosing chunking mode is restored even when this value switched it on.
                mustChunk = startMustChunk;
                if (mustChunk) {
                    start_block();
                }

            }

        } catch (java.lang.OutOfMemoryError ex) {

            ORBRas.orbTrcLogger.trace(4104L, this,
                                      "write_value (Serializable):1611",
                                      ex.toString(), ex);
            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(),
                                1229126020,
                                CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Serialize a boxed value through its helper.
     */
    public void write_value(Serializable value, BoxedValueHelper factory) {

        // Writes a boxed value through its helper: the repository id comes from factory.get_id()
        // and factory.write_value writes the body. Null and repeated values are handled as in the
        // other overloads.
        try {
            if (value == null) {
                write_long(0);
                return;
            }

            if ((valueCache != null) && (valueCache.containsKey(value))) {
                writeIndirection(((Integer) valueCache.get(value)).intValue());
                return;
            }

            boolean startMustChunk = mustChunk;

            if (mustChunk) {
                int pos = 0;
                boolean isCustom = false;

                // An open chunk is closed before the value header and reopened after the value.
                if (inBlock) {
                    end_block();
                }
                pos = writeValueTag(true, false, Util.getCodebase(value.getClass()));

                write_repositoryId(factory.get_id());
                updateIndirectionTable(pos, value, value);
                start_block();
                end_flag--;

                if (isCustom) {
                    ((CustomMarshal) value).marshal(this);
                } else {
                    factory.write_value(this, value);
                }
                end_block();
                writeEndTag(true);

            } else {
                int pos = writeValueTag(false, false, Util.getCodebase(value.getClass()));
                write_repositoryId(factory.get_id());
                updateIndirectionTable(pos, value, value);
                if (useOldNestingDepths()) {
                    end_flag--;
                }

                factory.write_value(this, value);

                writeEndTag(false);

            }

            mustChunk = startMustChunk;
            if (mustChunk) {
                start_block();
            }
        } catch (java.lang.OutOfMemoryError ex) {

            ORBRas.orbTrcLogger.trace(4104L, this,
                                      "write_value (Serializable, org.omg.CORBA.portable.BoxedValueHelper):1701",
                                      ex.toString(), ex);
            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(),
                                1229126021,
                                CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * @return the current (next available if writing) offset in the stream
     */
    public int get_offset() {
        // Returns the position of the next byte relative to the whole stream.
        return get_offset(false);
    }

    /**
     * With true, a pending chunk is opened first, so the result is where the next data byte will
     * actually go. With offset 0, size 20 and a pending chunk, the placeholder fills bytes 20 to
     * 23 and the result is 24.
     */
    public int get_offset(boolean forReservingBlockSize) {
        if (forReservingBlockSize == true) {
            checkChunkStart();
        }
        return offset + size;
    }

    /**
     * Start a block of chunked data
     */
    public void start_block() {

        // Only marks a chunk as pending; nothing is written until checkChunkStart sees data. size
        // is moved up to a multiple of 4 directly, and blockSizeIndex is set to the expected data
        // start 4 bytes later; checkChunkStart sets the real value.
        int reminder = size & 0x03;

        if (reminder != 0) {

            size += (4 - reminder);
        }

        startNewChunk = true;
        inBlock = true;

        blockSizeIndex = size + 4; // Save the place where we will want to write the chunk size
    }

    /**
     * End the current block of chunked data
     */
    public void end_block() {

        // Closes the chunk normally, with no extra bytes counted.
        end_block(0, false);
    }

    /**
     * With forFragmentSending false the stream leaves the chunk, and a chunk that never received
     * data (startNewChunk still set) is dropped with nothing written. Otherwise the placeholder 4
     * bytes before blockSizeIndex is overwritten with the chunk length. With blockSizeIndex 24 and
     * size 40, size moves to 20, 16 is written into bytes 20 to 23, and size returns to 40. For a
     * fragment send, inBlock stays true and needed plus addIndirectionBytes are added to the
     * length.
     */
    public void end_block(int needed, boolean forFragmentSending) {

        if (!inBlock) {
            return;

        } else {
            if (!forFragmentSending) {
                inBlock = false;

                if (startNewChunk) {
                    // Nothing was written into this chunk, so no size is written
                    blockSizeIndex = -1;
                    startNewChunk = false;
                    return;
                }
            }
            startNewChunk = false;

            int save = size;

            size = blockSizeIndex - 4;

            int length = save - blockSizeIndex + needed + addIndirectionBytes;

            write_long(length);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "end_block (int, boolean):1773",
                                          "start block index_hex " + Integer.toHexString(get_offset()) +
                                          " blockLength_hex " + Integer.toHexString(length));
            }

            size = save;

            blockSizeIndex = -1;

        }
    }

    public org.omg.CORBA.ORB orb() {

        return orb;
    }

    /**
     * Cached after the first non-null lookup. Only IIOPOutputStream instances can supply a
     * connection, so other streams fall back to default code sets and unknown partner versions.
     */
    private Connection getConnection() {

        if (conn != null) {
            return conn;
        }

        // only an IIOPOutputStream has a connection
        if (this instanceof IIOPOutputStream) {

            conn = ((IIOPOutputStream) this).getConnection();
        }

        return conn;
    }

    /**
     * Negotiated char code set, from the connection if not set.
     */
    private int getTcsC() {

        // -1 means not yet resolved: the connection's char code set is taken, or a fixed default
        // when there is no connection. A 0 from the connection is kept here and mapped by
        // getTcsCConverter.
        if (tcsChar != -1) {
            return tcsChar;
        }

        Connection conn = getConnection();
        if (conn != null) {
            tcsChar = conn.getCharCodeSet();
        } else {
            tcsChar = 0x00010001;
        }

        return tcsChar;

    }

    /**
     * Resolved like getTcsC. A 0 from the connection is first replaced by the ORB's wchar default
     * when that is nonzero, and then by the no-connection default when the partner is 11.x below
     * minor 2. Any other 0 stays, and getTcsWConverter then raises INV_OBJREF.
     */
    private int getTcsW() {

        if (tcsWChar != -1) {
            return tcsWChar;
        }

        Connection conn = getConnection();
        if (conn != null) {
            tcsWChar = conn.getWCharCodeSet();
            if (0 == tcsWChar && 0 != ((ORB) orb).getWCharDefault()) {
                tcsWChar = ((ORB) orb).getWCharDefault();
            }
        } else {
            tcsWChar = 0x00010100;
        }

        // Older partners with no wchar code set default to UTF-16
        if (tcsWChar == 0 && getPartnerMajor() == 11 && getPartnerMinor() < 2) {
            tcsWChar = 0x00010100;
        }

        return tcsWChar;
    }

    /**
     * Returns the converter for the negotiated char code set.
     *
     * @exception INTERNAL - negotiated char code set is not byte oriented
     */
    private CharToTcsConverter getTcsCConverter() {

        // Built once from getTcsC and kept until setCodeSets clears it; the char converter must be
        // byte oriented because each char is written as octets.
        if (tcsCConverter == null) {
            int tcsC = getTcsC();
            if (tcsC == 0)
                tcsC = 0x00010001; // default ISO 8859-1

            tcsCConverter = CharToTcsConverter.getConverter(tcsC);
            if (!tcsCConverter.isByteOriented()) {

                throw new INTERNAL("non-byte-oriented char code set specified",
                                   1229125042,
                                   CompletionStatus.COMPLETED_NO);
            }
        }

        return tcsCConverter;

    }

    /**
     * Returns the converter for the negotiated wchar code set.
     *
     * @exception INV_OBJREF - no wchar codeset negotiated
     * @exception INTERNAL - negotiated wchar code set is byte oriented
     */
    private CharToTcsConverter getTcsWConverter() {

        // Built once from getTcsW and kept until setCodeSets clears it; a code set of 0 means none
        // was negotiated.
        if (tcsWConverter == null) {

            int tcsW = getTcsW();

            if (0 == tcsW) {

                throw new INV_OBJREF("wchar code set support not specified", 1330446337,
                                     CompletionStatus.COMPLETED_NO);
            }

            tcsWConverter = CharToTcsConverter.getConverter(tcsW);
            if (tcsWConverter.isByteOriented()) {

                throw new INTERNAL("byte-oriented wchar code set specified",
                                   1229125044,
                                   CompletionStatus.COMPLETED_NO);
            }
        }

        return tcsWConverter;
    }

    /**
     * Check the partner level to see if we should use the info (Optimisation)
     */
    public boolean isOptimisedTCVersion() {

        // Computed once per stream from the partner version. For example, 12.3, 13.3 and 4865.2
        // qualify, as does any major above 4865, while 12.2 and an unknown partner (0.0) do not.
        if (!checkedOptimisedTCVersion) {
            short partnerMajor = getPartnerMajor();
            short partnerMinor = getPartnerMinor();

            if (((partnerMajor == 12) && (partnerMinor >= 3)) ||
                ((partnerMajor == 13) && (partnerMinor >= 3)) ||
                ((partnerMajor == 4865) && (partnerMinor >= 2)) ||
                (partnerMajor > 4865)) {
                optimisedTCVersion = true;
            } else {
                optimisedTCVersion = false;
            }

            checkedOptimisedTCVersion = true;
        }

        return optimisedTCVersion;
    }

    /**
     * Check different partner versions to see which
     * NullValueOmg tc to write.
     */
    protected boolean useOldNullTC() {

        // Computed once per stream: any 11.x partner, 12 below minor 4, 13 below minor 3 and 4865
        // below minor 2 get the older null encoding, while an unknown partner (0) does not.
        if (!checkedOldNullTC) {
            short partnerMajor = getPartnerMajor();
            short partnerMinor = getPartnerMinor();

            if ((partnerMajor == 11) ||
                (partnerMajor == 12 && partnerMinor < 4) ||
                (partnerMajor == 13 && partnerMinor < 3) ||
                (partnerMajor == 4865 && partnerMinor < 2)) {
                oldNullTC = true;

            } else {
                oldNullTC = false;
            }

            checkedOldNullTC = true;
        }

        return oldNullTC;
    }

    /****
     * Write operation arrays
     * *
     */
    public void write_boolean_array(boolean[] value, int offset, int length) {

        // A null array raises BAD_PARAM. Each boolean is one octet, copied in pieces as large as
        // the buffer grants.
        if (value == null) {
            throw new BAD_PARAM("Null Param (7) - boolean array",
                                1229124103,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        checkChunkStart();

        int count = 0;

        while (count < length) {

            int grow = alignAndReserve(1, length - count);

            for (int i = 0; i < grow; i++) {
                buf[size++] = value[offset + count++] ? (byte)0x01 : (byte)0x00;
            }
        }
    }

    /**
     * char uses transmission code set negotiated with the client
     */
    public void write_char_array(char[] value, int offset, int length) {

        // Only the requested slice is converted; it is copied out first unless it is the whole
        // array. An encoding longer than length means some char needed more than one byte, and it
        // raises DATA_CONVERSION before anything is written.
        if (value == null) {
            throw new BAD_PARAM("Null Param (8) - char array",
                                1229124104,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        CharToTcsConverter conv = getTcsCConverter();

        byte[] encoded;

        // avoid array copy wherever possible - since offset/length often whole array

        if ((offset == 0) && (length == value.length)) {

            encoded = conv.convertToByte(value);

        } else {
            char[] tmp = new char[length];
            System.arraycopy(value, offset, tmp, 0, length);
            encoded = conv.convertToByte(tmp);
        }

        if (encoded.length > length) {

            throw new DATA_CONVERSION("Character doesn't map to"
                                      + " negotiated transmission char set",
                                      org.omg.CORBA.OMGVMCID.value | 1 ,
                                      CompletionStatus.COMPLETED_NO);
        }

        int count = 0;

        checkChunkStart();

        int grow;

        while (count < length) {

            grow = alignAndReserve(1, length - count); // Get the number of bytes we can write in 1 big chunk

            System.arraycopy(encoded, count, buf, size, grow);

            size += grow;

            count += grow;
        }

    }

    /**
     * Before GIOP 1.2 each wchar must convert to a single 2-byte unit, written aligned to 2 with
     * no length. From 1.2 each wchar is converted on its own and written as a byte-length octet
     * followed by its units, without alignment; a one-unit character gives the octet 2 followed by
     * two bytes.
     */
    public void write_wchar_array(char[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (9) - wchar array",
                                1229124105,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        CharToTcsConverter conv = getTcsWConverter();

        int encodedLen;

        if (preGIOP12_CDR) {

            char[] encoded;

            // avoid array copy wherever possible - since offset/length often whole array

            if ((offset == 0) && (length == value.length)) {

                encoded = conv.convertToChar(value, littleEndian);

            } else {
                char[] tmp = new char[length];
                System.arraycopy(value, offset, tmp, 0, length);
                encoded = conv.convertToChar(tmp, littleEndian);
            }

            encodedLen = encoded.length;

            if (encodedLen > length) {

                throw new DATA_CONVERSION("Character doesn't map to"
                                          + " negotiated transmission char set"
                                          + " - wchar array",

                                          org.omg.CORBA.OMGVMCID.value | 1 ,
                                          CompletionStatus.COMPLETED_NO);
            }

            if (length > 0) {
                // Aligns and reserves room for all units at once; the per-byte writes then check
                // growth again through write_octet.
                alignAndReserve(2, length * 2);
            }
            if (littleEndian) {
                for (int i = 0; i < length; i++) {
                    writeLittleEndianWchar(encoded[i]);
                }
            } else {
                for (int i = 0; i < length; i++) {
                    writeBigEndianWchar(encoded[i]);
                }
            }

        } else {

            // From GIOP 1.2 each wchar is written as its byte length
            // followed by its encoded bytes.
            byte[] bytestream = new byte[length * 3];

            // The temporary buffer starts at 3 bytes per wchar, enough for a length octet and one
            // 2-byte unit each.
            int ipos = 0;
            int opos = 0;

            char[] cbits;

            for (ipos = 0; ipos < length; ipos++) {

                cbits = conv.convertToChar(new char[]{value[offset + ipos]}, littleEndian);

                // grow the temporary buffer if needed
                if ((opos + (cbits.length * 2) + 1) > bytestream.length) {

                    // Doubled whenever the next character's length octet and units would not fit;
                    // the larger array keeps the bytes written so far.
                    byte[] tmp = bytestream;

                    bytestream = new byte[bytestream.length * 2];

                    System.arraycopy(tmp, 0, bytestream, 0, tmp.length);
                }

                bytestream[opos++] = (byte) (cbits.length * 2);
                for (int i = 0; i < cbits.length; i++) {
                    if (littleEndian) {

                        bytestream[opos++] = (byte) (cbits[i] & 0xFF);
                        bytestream[opos++] = (byte) ((cbits[i] >>> 8) & 0xFF);
                    } else {
                        bytestream[opos++] = (byte) ((cbits[i] >>> 8) & 0xFF);
                        bytestream[opos++] = (byte) (cbits[i] & 0xFF);
                    }
                }
            }

            // The whole encoding is written as octets, so it needs no alignment.
            write_octet_array(bytestream, 0, opos);
        }

    }

    /****
     * Write the rest of the sequence values
     * *
     */
    public void write_short_array(short[] value, int offset, int length) {

        // A null array raises BAD_PARAM. grow counts 2-byte units, so each pass writes as many
        // shorts as fit before asking alignAndReserve again.
        if (value == null) {
            throw new BAD_PARAM("Null Param (10) - short_array",
                                1229124106,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        checkChunkStart();

        int count = 0;
        while (count < length) {

            int grow = alignAndReserve(2, (length - count) * 2);

            for (int i = 0; i < grow; i++) {

                if (littleEndian) {
                    writeLittleEndianShort(value[offset + count++]);
                } else {
                    writeBigEndianShort(value[offset + count++]);
                }
            }
        }

    }

    /**
     * Same bytes as a short array.
     */
    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    /**
     * Each pass writes as many 4-byte values as alignAndReserve grants, in the stream's byte
     * order.
     */
    public void write_long_array(int[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (11) - ushort_array",
                                1229124107,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        if (length > 0) {

            checkChunkStart();  // must be >0 or will start a chunk for nothing
        }

        int count = 0;
        while (count < length) {

            int grow = alignAndReserve(4, (length - count) * 4);

            if (littleEndian) {
                for (int i = 0; i < grow; i++) {
                    writeLittleEndianLong(value[offset + count++]);
                }
            } else {
                for (int i = 0; i < grow; i++) {
                    writeBigEndianLong(value[offset + count++]);
                }
            }
        }

    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    /**
     * Works like write_long_array, with 8-byte units aligned to 8.
     */
    public void write_longlong_array(long[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (12) - ulong_array",
                                1229124108,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        if (length > 0) {

            checkChunkStart();  // must be >0 or will start a chunk for nothing
        }

        int count = 0;
        while (count < length) {

            int grow = alignAndReserve(8, (length - count) * 8);

            if (littleEndian) {
                for (int i = 0; i < grow; i++) {
                    writeLittleEndianLongLong(value[offset + count++]);
                }
            } else {
                for (int i = 0; i < grow; i++) {
                    writeBigEndianLongLong(value[offset + count++]);
                }
            }
        }

    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    /**
     * Each float goes out as its IEEE 754 bit pattern from Float.floatToIntBits, aligned to 4.
     */
    public void write_float_array(float[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (13) - ulonglong_array",
                                1229124109,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        if (length > 0) {

            checkChunkStart();  // must be >0 or will start a chunk for nothing
        }

        int count = 0;
        int grow = 0;
        while (count < length) {

            int grow2 = alignAndReserve(4, (length - count) * 4);

            if (littleEndian) {
                for (int i = 0; i < grow2; i++) {
                    writeLittleEndianLong(Float.floatToIntBits(value[offset + count++]));
                }
            } else {
                for (int i = 0; i < grow2; i++) {
                    writeBigEndianLong(Float.floatToIntBits(value[offset + count++]));
                }
            }
        }

    }

    /**
     * Each double goes out as its IEEE 754 bit pattern from Double.doubleToLongBits, aligned to 8.
     */
    public void write_double_array(double[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (14) - double_array",
                                1229124110,
                                CompletionStatus.COMPLETED_MAYBE);
        }
        if (length > 0) {

            checkChunkStart();  // must be >0 or will start a chunk for nothing
        }

        int count = 0;
        int grow = 0;
        while (count < length) {

            int grow2 = alignAndReserve(8, (length - count) * 8);

            if (littleEndian) {
                for (int i = 0; i < grow2; i++) {
                    writeLittleEndianLongLong(Double.doubleToLongBits(value[offset + count++]));
                }
            } else {
                for (int i = 0; i < grow2; i++) {
                    writeBigEndianLongLong(Double.doubleToLongBits(value[offset + count++]));
                }
            }
        }

    }

    /**
     * Each element is a full CORBA string with its own length, alignment and terminator; a null
     * element raises BAD_PARAM in write_string.
     */
    public void write_string_array(String[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (15) - string_array",
                                1229124111,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        for (int i = 0; i < length; i++) {
            write_string(value[i + offset]);
        }

    }

    /**
     * Each element is a complete wstring laid out for the current GIOP version.
     */
    public void write_wstring_array(String[] value, int offset, int length) {

        if (value == null) {
            throw new BAD_PARAM("Null Param (16) - wstring_array",
                                1229124112,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        for (int i = 0; i < length; i++) {
            write_wstring(value[i + offset]);
        }

    }

    /**
     * Each element is written with its own type code; a null element raises BAD_PARAM in
     * write_any.
     */
    public void write_any_array(Any[] value, int offset, int length) {

        for (int i = 0; i < length; i++) {
            write_any(value[i + offset]);
        }

    }

    /****
     * Clears our the internal data and allows the object to be reused.
     * *
     */
    public final void reset() {
        // Moving size into offset keeps get_offset continuous: after a 1024-byte buffer is sent,
        // offset becomes 1024 and size 0, so the next byte still reports 1024. End tag tracking
        // restarts, while chunk state and the caches are kept.
        offset += size; // Advance the offset beyond our filled buffer space.
        size = 0; // Reset our data offset to use all of our internal buffer we just sent part of.

        end_flag = 0;
        end_flag_index = 0;
    }

    /****
     * Write the bytes to the output stream.
     * *
     */
    public void writeTo(OutputStream outputSocket) throws IOException {

        // Writes only the filled part of buf, not the spare capacity.
        outputSocket.write(buf, 0, size);
    }

    /****
     * Write the octet buffer and length to the output stream
     * *
     */
    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream os) {

        // Writes the content into another stream as an IDL octet sequence: the size as a long,
        // then the bytes.
        os.write_long(size);
        os.write_octet_array(buf, 0, size);
    }

    /**
     * Bytes filled in the current buffer, excluding anything already counted into offset.
     */
    public final int getSize() {
        return size;
    }

    /**
     * Returns buf itself, whose length is usually larger than size.
     */
    protected byte[] getBuffer() {
        // Careful what you do with this buffer directly; it is the
        // stream's live internal buffer.

        return buf;
    }

    /**
     * Maps the written object, and also the original object when writeReplace substituted another,
     * to the value tag offset pos.
     */
    private final void updateIndirectionTable(int pos, Object has_been_serialized, Object origin) {

        if (valueCache == null) {
            valueCache = new IdentityHashtable();
        }

        // remember the offset of the value for later indirections
        valueCache.put(has_been_serialized, pos);
        if (origin != has_been_serialized) {

            valueCache.put(origin, pos);
        }
    }

    /**
     * The first time an id appears it is written as a CORBA string: a length that counts a
     * trailing zero, then one byte per char, then 0, so an id of 9 chars gives the length 10 and
     * 10 bytes. The byte form is reused from RepositoryId.getByteArray when it returns one;
     * otherwise it is built here and stored with setByteArray, and a char above 0xFF raises
     * DATA_CONVERSION. A repeated id becomes an indirection to its length word.
     */
    private final void write_repositoryId(String repId) {
        if ((repositoryIdCache == null) ||
            (!repositoryIdCache.containsKey(repId))) {

            int len = repId.length() + 1;

            // The chunk is opened here, which is why the octet copy below passes false.
            checkChunkStart();

            alignAndReserve(4, 4 + len);

            if (littleEndian) {
                buf[size++] = (byte) (len & 0xFF);
                buf[size++] = (byte) ((len >>> 8) & 0xFF);
                buf[size++] = (byte) ((len >>> 16) & 0xFF);
                buf[size++] = (byte) ((len >>> 24) & 0xFF);
            } else {
                buf[size++] = (byte) ((len >>> 24) & 0xFF);
                buf[size++] = (byte) ((len >>> 16) & 0xFF);
                buf[size++] = (byte) ((len >>> 8) & 0xFF);
                buf[size++] = (byte) (len & 0xFF);
            }

            len--;
            byte[] repId2 = RepositoryId.getByteArray(repId);

            if (repId2 == null) {
                repId2 = new byte[len + 1];
                int pos2 = 0;
                char[] repIdc = new char[repId.length()];
                repId.getChars(0, len, repIdc, 0);
                for (int i = 0; i < len; i++) {
                    if (repIdc[i] <= 0xFF) {
                        repId2[pos2++] = (byte) ((repIdc[i] >>> 0) & 0xFF);
                    } else {
                        throw new DATA_CONVERSION("Character doesn't map to"
                                                  + " negotiated transmission char set"
                                                  + " (6) - repositoryId",
                                                  org.omg.CORBA.OMGVMCID.value | 1 ,
                                                  CompletionStatus.COMPLETED_NO);
                    }
                }
                repId2[pos2++] = 0;

                RepositoryId.setByteArray(repId, repId2);
            }

            if (repositoryIdCache == null) {
                repositoryIdCache = new Hashtable();
            }

            // After the length, get_offset minus 4 is the length word's own offset, which later
            // indirections point to.
            repositoryIdCache.put(repId, get_offset() - 4);

            write_octet_array(repId2, 0, repId2.length, false);

        } else {

            writeIndirection(((Integer) repositoryIdCache.get(repId)).intValue());
        }
    }

    /**
     * Writes the codebase, or an indirection to it if it was written before.
     *
     * @param theCodebase the string representing the codebase we should be caching
     * @param valueTagIndex the offset recorded for later indirections to this codebase
     */
    private void write_codebase(String theCodebase, int valueTagIndex) {

        // A repeated codebase is written as an indirection. A new one is written as a string and
        // remembered at valueTagIndex, which callers pass as the offset just after the value tag,
        // where the string's length word begins.
        if ((codebaseCache != null) && codebaseCache.containsKey(theCodebase)) {

            writeIndirection(((Integer) codebaseCache.get(theCodebase)).intValue());

        } else {

            write_string(theCodebase);

            if (codebaseCache == null) {

                codebaseCache = new Hashtable();
            }
            codebaseCache.put(theCodebase, valueTagIndex);
        }
    }

    /**
     * Writes the value tag into the stream, followed by the codebase if one is given.
     *
     * @param chunked - set to true to indicate there is chunking going on
     * @param useRepId - set to true to write a tag without a repository id
     * @param codebase - the codebase to write, or null for none
     * @return the offset to the valuetag
     */
    private final int writeValueTag(boolean chunked, boolean useRepId, String codebase) {
        // Picks one of the precomputed tags held by RepositoryId from the chunked, useRepId and
        // codebase choices, writes it as a long, and returns its stream offset as get_offset after
        // the write minus 4. A non-null codebase follows the tag directly.
        int pos = 0;
        int vt = 0;
        if (chunked && useRepId) {

            if (codebase == null) {
                vt = RepositoryId.kPreComputed_StandardRMIChunked_NoRep;
                write_long(vt);
                pos = get_offset(true) - 4;

            } else {

                vt = RepositoryId.kPreComputed_CodeBaseRMIChunked_NoRep;

                write_long(vt); // write value tag with chunking, no rep id and codebase

                pos = get_offset(true) - 4;

                write_codebase(codebase, get_offset());

            }

        } else if (chunked && !useRepId) {

            if (codebase == null) {
                // write standard rmi with chunking
                vt = RepositoryId.kPreComputed_StandardRMIChunked;
                write_long(vt);

                pos = get_offset(true) - 4;

            } else {

                vt = RepositoryId.kPreComputed_CodeBaseRMIChunked;

                write_long(vt);

                pos = get_offset(true) - 4;

                write_codebase(codebase, get_offset());

            }

        } else {

            if (codebase == null) {
                vt = RepositoryId.kPreComputed_StandardRMIUnchunked;
                write_long(vt);

                pos = get_offset(true) - 4;
            } else {

                vt = RepositoryId.kPreComputed_CodeBaseRMIUnchunked;

                write_long(vt);

                pos = get_offset(true) - 4;

                write_codebase(codebase, get_offset());

            }

        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this,
                                      "writeValueTag:2359",
                                      "write value tag " + Integer.toHexString(vt) + " index_hex " + Integer.toHexString(pos));
        }

        return pos;
    }

    /**
     * Serialize an IDL value
     */
    private void writeIDLValue(Serializable value, String repositoryId) {

        // StreamableValue and CustomValue values write themselves; any other valuetype is written
        // through the helper that Utility.getHelper finds for its class and repository id.
        if (value instanceof StreamableValue) {

            ((StreamableValue) value)._write(this);

        } else if (value instanceof CustomValue) {

            ((CustomValue) value).marshal(this);

        } else { // Truncatable

            BoxedValueHelper helper = com.ibm.rmi.util.Utility.getHelper(value.getClass(), null, repositoryId);
            boolean isCustom = false;

            if (isCustom == true) {

                ((CustomMarshal) value).marshal(this);

            } else {

                helper.write_value(this, value);

            }
        }

    }

    /**
     * Writes the valuetags end_tag into the stream
     */
    private void writeEndTag(boolean chunked) {
        // For chunked values the current end_flag is written as the end tag. If the previous end
        // tag ended exactly here, size backs up 4 and this tag overwrites it, so one tag closes
        // both levels: an inner -2 in bytes 100 to 103, followed at once by the outer end, is
        // replaced there by -1. end_flag then rises by one, in the new scheme only for chunked
        // values and in the old scheme for every value.
        if (chunked) {
            // Overwrite an end tag written directly before this one

            if (size == end_flag_index)
            {
                size -= 4;
            }
            write_long(end_flag);
            if (!useOldNestingDepths()) {

                end_flag++;
            }
        }

        end_flag_index = size;
        if (useOldNestingDepths()) {

            end_flag++;
        }
    }

    /**
     * Writes a Class value the way a String is written: value tag, indirection entry, repository
     * id (the class-description id when repositoryID is null), then Utility.writeClassValue as the
     * body, chunked when mustChunk is set.
     */
    private void writeClass(String repositoryID, Class value) {
        int pos = 0;

        if (mustChunk) {
            pos = writeValueTag(true, false, null);
            updateIndirectionTable(pos, value, value);
            if (repositoryID != null) {
                write_repositoryId(repositoryID);
            } else {
                write_repositoryId(RepositoryId.kClassDescValueRepID);
            }

            start_block();
            end_flag--;

            // Write the class information
            Utility.writeClassValue(this, (Class) value);
            end_block();

            writeEndTag(true);

        } else {
            pos = writeValueTag(false, false, null);
            updateIndirectionTable(pos, value, value);
            if (repositoryID != null) {
                write_repositoryId(repositoryID);
            } else {
                write_repositoryId(RepositoryId.kClassDescValueRepID);
            }
            if (useOldNestingDepths()) {

                end_flag--;
            }

            Utility.writeClassValue(this, (Class) value);

            writeEndTag(false);
        }
    }

    /**
     * True only for an IDLEntity that is neither a ValueBase nor a CORBA Object.
     */
    private boolean shouldWriteAsIDLEntity(Serializable value) {
        if (!(value instanceof IDLEntity) ||
            (value instanceof ValueBase) ||
            (value instanceof org.omg.CORBA.Object)) {
            return false;
        }

        return true;
    }

    /**
     * Always written chunked, and setting mustChunk lasts until write_value restores the saved
     * mode. The body is written by the static write(OutputStream, T) method of the class named
     * after the entity with a Helper suffix, which is loaded with the entity's codebase and class
     * loader and invoked reflectively.
     */
    private void writeIDLEntity(IDLEntity value) {

        mustChunk = true;

        String repositoryId = RepositoryId.createForJavaType((IDLEntity) value);

        Class repclz = value.getClass();

        String cbs = Util.getCodebase(repclz);

        int pos = 0;

        pos = writeValueTag(true, false, cbs);
        updateIndirectionTable(pos, value, value);

        write_repositoryId(repositoryId);
        end_flag--;

        start_block();

        try {
            ClassLoader recvCL = repclz == null ? null : repclz.getClassLoader();
            final Class helperClass = Utility.loadClassForClass(repclz.getName() + "Helper", cbs, recvCL, repclz, recvCL);
            final Class[] _argc = new Class[] {(org.omg.CORBA.portable.OutputStream.class), repclz};

            // The method lookup runs inside doPrivileged, so reflection uses this code's own
            // permissions under a security manager.
            final Method method = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {

                    return helperClass.getMethod(kWriteMethod, _argc);
                }
            });

            method.invoke(null, new Object[] {this, value});

        } catch (java.lang.ClassNotFoundException cnfe) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writeIDLEntity:2520", cnfe);
            // No helper class found
            throw new org.omg.CORBA.MARSHAL(cnfe.getMessage(), 1229125798, CompletionStatus.COMPLETED_NO);

        } catch (PrivilegedActionException pae) {

            // No write(...) method in the helper class
            Exception e = pae.getException();
            // Each failure becomes MARSHAL with its own minor code after the cause is logged.
            ORBRas.orbTrcLogger.exception(4104L, this, "writeIDLEntity:2529", e);
            throw new org.omg.CORBA.MARSHAL(e.getMessage(), 1229125799, CompletionStatus.COMPLETED_NO);

        } catch (java.lang.IllegalAccessException iae) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writeIDLEntity:2537", iae);
            // write(...) method in the helper class is not accessible
            throw new org.omg.CORBA.MARSHAL(iae.getMessage(), 1229125800, CompletionStatus.COMPLETED_NO);

        } catch (InvocationTargetException ite) {

            // User code for the helper class threw an exception
            Throwable e = ite.getTargetException();
            // ThreadDeath is rethrown unchanged rather than wrapped, so thread termination still
            // propagates.
            if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;

            } else if (e instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "writeIDLEntity:2549", (Exception) e);

            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "writeIDLEntity:2554", e.getMessage(), e);
            }

            throw new org.omg.CORBA.MARSHAL("InvocationTargetException:" + e.getMessage(), 1229125801, CompletionStatus.COMPLETED_NO);
        }

        end_block();

        writeEndTag(true);
    }

    /**
     * DataOutputStream alias for write_abstract_interface.
     */
    public void write_Abstract(Object value) {
        write_abstract_interface(value);
    }

    /**
     * DataOutputStream alias for write_value.
     */
    public void write_Value(Serializable value) {
        write_value(value);

    }

    public String[] _truncatable_ids() {
        return _ids;
    }

    /****
     * Used for debugging the buffer by walking
     * the buffer one row at a time and converting each
     * byte to an HEX representation and printing each 16 character row.
     * *
     */
    public void printBuffer() {
        for (int i = 0; i < size; i += 16) {

            for (int j = 0; j < 16; j++) {
                int ib = buf[i + j];

                // Negative bytes are shifted into the range 0 to 255 before formatting, so -1
                // prints as ff.
                if (ib < 0) {
                    ib = (256 + ib);
                }

                String s = Integer.toHexString(ib);

                if (s.length() == 1) {
                    s = "0" + s;
                }

                System.out.print(s + " ");

            }

            System.out.println(new String(buf, i, 16));
        }
    }

    /**
     * Decided once per stream: a known partner major below 4880 selects the old scheme, in which
     * unchunked values also lower and raise end_flag, while an unknown partner (0) keeps the new
     * scheme.
     */
    protected boolean useOldNestingDepths() {
        if (!haveCheckedOldNestingDepths) {
            short partnerMajor = getPartnerMajor();

            if (partnerMajor != 0) {
                if (partnerMajor < 4880) {
                    useOldNestingDepths = true;
                }
            }

            haveCheckedOldNestingDepths = true;
        }

        return useOldNestingDepths;
    }

    /**
     * Reflects the last setGIOPVersion, and is false whenever the version is below 1.2.
     */
    public boolean isFragmentable() {
        return fragmentable;
    }

}
