package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;

/**
 * The common part of the writers an <code>EncoderOutputStream</code> delegates to: CDR
 * (<code>CDRWriter</code>) and IDR (<code>IDRWriter</code>). It holds the state both encodings
 * share (ORB, byte order, GIOP and partner versions, code sets, offsets, chunking and value
 * state) and declares what each encoding writes its own way. It mirrors
 * <code>DataValueReader</code> on the input side.
 */
public abstract class DataValueWriter {

    /** Replaces a value before it is written; the one installed leaves values as they are. */
    public interface ValueWriteTransformer {
        Serializable transformValue(Serializable value, short partnerMajor);
    }

    static final ValueWriteTransformer NO_TRANSFORM = new ValueWriteTransformer() {
        public Serializable transformValue(Serializable value, short partnerMajor) {
            return value;
        }
    };

    /** The TypeCode of a boxed string (WStringValue) written for a String inside an Any. */
    protected static final TypeCodeImpl BOX_STRING_TC = new TypeCodeImpl(null, TCKind._tk_value_box,
            "IDL:omg.org/CORBA/WStringValue:1.0", "WStringValue", TypeCodeImpl.get_primitive_tc(TCKind.tk_wstring));

    /** The TypeCode of an abstract interface, written for a null inside an Any. */
    protected static final TypeCodeImpl ABSTRACT_INTERFACE_TC = new TypeCodeImpl(null, TCKind._tk_abstract_interface,
            "IDL:omg.org/CORBA/AbstractBase:1.0", "AbstractBase");

    protected EncoderOutputStream encoderStream;
    protected org.omg.CORBA.ORB orb;
    protected boolean littleEndian;

    /** The stream offset of the first byte of the current buffer. */
    protected int initialOffset;

    /** The end tag of the value being written (nesting depth, negative). */
    protected int end_flag = 0;
    protected boolean mustChunk = false;
    protected boolean prevMustChunk = false;
    protected boolean inBlock = false;
    protected int addIndirectionBytes = 0;

    /** The 8-byte alignment of a message body is due before the next data. */
    protected boolean paddingPending = false;

    protected ValueHandlerImpl valueHandler = null;
    protected Serializable currentObject = null;
    protected ValueWriteTransformer writeValueTransformer = NO_TRANSFORM;

    /** TypeCodes already written, mapped to their stream positions (for indirections). */
    protected Hashtable typeMap = null;
    protected Hashtable codebaseCache = null;
    protected HashMap serializedFieldsInfo = new HashMap();

    /** Positions of the first String and null TypeCodes written in an Any; -1 while none. */
    protected int firstStringTc = -1;
    protected int firstNullTc = -1;

    protected boolean isCollocated = false;
    protected int crossReferencePointer = -1;

    protected byte streamFormatVersion = 1;
    protected CharToTcsConverter tcsCConverter = null;
    protected CharToTcsConverter tcsWConverter = null;

    int tcsChar = -1;
    int tcsWChar = -1;

    byte GIOPMajor = 1;
    byte GIOPMinor = 2;
    boolean preGIOP12 = false;
    boolean fragmentable = false;

    short partnerMajor = -1;
    short partnerMinor = -1;
    short partnerExtended = -1;

    /** Set while a message header is written (1) rather than its body (0). */
    byte mode = 0;

    int oldSUID = -1;
    private boolean haveCheckedOldNestingDepths;
    private boolean useOldNestingDepths;

    /** The size asked for the first buffer; 0 means the ORB's buffer size. */
    private final int requestedBufferSize;

    Connection connection;
    GIOPConnectionInfo connectionInfo;

    /** The interoperability settings of the ORB for this stream. */
    protected Interop interop = Interop.NO_IBM_ORB;

    // ------------------------------------------------------------------ constructors

    public DataValueWriter(EncoderOutputStream encoderStream) {
        this.encoderStream = encoderStream;
        this.requestedBufferSize = 0;
        if (encoderStream != null && encoderStream.getWriter() != null) {
            this.orb = encoderStream.orb();
            this.littleEndian = encoderStream.littleEndian();
        }
        interop = findInterop();
    }

    public DataValueWriter(org.omg.CORBA.ORB orb, boolean littleEndian, int bufSize, EncoderOutputStream encoderStream) {
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.requestedBufferSize = bufSize;
        this.encoderStream = encoderStream;
        interop = findInterop();
    }

    public DataValueWriter(org.omg.CORBA.ORB orb, byte major, byte minor, EncoderOutputStream encoderStream) {
        this(orb, false, 0, encoderStream);
        setGIOPVersion(major, minor, false);
    }

    public DataValueWriter(org.omg.CORBA.ORB orb, int major, int minor, EncoderOutputStream encoderStream) {
        this(orb, (byte) major, (byte) minor, encoderStream);
    }

    // ------------------------------------------------------------------ what each encoding writes

    protected abstract void pad(int n);

    protected abstract void align(int n);

    protected abstract int alignAndReserve(int n, int size);

    protected abstract void allocateBuffer();

    protected abstract void checkPadding();

    protected abstract void checkChunkStart();

    protected abstract void completeFragment(int lastDataPosition);

    protected abstract void rememberBlockSizePosition();

    protected abstract void forgetBlockSizePosition();

    protected abstract void writeBlockSizeHere(int size);

    protected abstract void clearEndFlagMarker();

    protected abstract boolean resetBufferData();

    protected abstract void rewriteBlockSize(int lastDataPosition, int indirectionBytes);

    protected abstract byte[] convertStringToTcsBytes(String s);

    protected abstract byte[] getBuffer();

    /** Writes the octet of a boolean with no alignment, padding or chunk check. */
    protected abstract void writeBoolean(boolean value);

    /** Writes the bytes of a number, least significant first when <code>reverse</code>. */
    protected abstract void writeShort(int value, boolean reverse);

    protected abstract void writeLong(int value, boolean reverse);

    protected abstract void writeLongLong(long value, boolean reverse);

    /** Forgets the data written; the writers with a buffer drop it too. */
    void clearStreamData() {
        initialOffset = 0;
    }

    abstract boolean getStartNewChunk();

    abstract void setStartNewChunk(boolean startNewChunk);

    public abstract void write_octet(byte value);

    public abstract void write_boolean(boolean value);

    public abstract void write_char(char value);

    public abstract void write_wchar(char value);

    public abstract void write_short(short value);

    public abstract void write_ushort(short value);

    public abstract void write_long(int value);

    public abstract void write_long(int value, boolean littleEndian);

    public abstract void write_ulong(int value);

    public abstract void write_longlong(long value);

    public abstract void write_ulonglong(long value);

    public abstract void write_float(float value);

    public abstract void write_double(double value);

    public abstract void write_string(String value);

    public abstract void write_wstring(String value);

    public abstract void write_boolean_array(boolean[] value, int offset, int length);

    public abstract void write_char_array(char[] value, int offset, int length);

    public abstract void write_wchar_array(char[] value, int offset, int length);

    public abstract void write_octet_array(byte[] value, int offset, int length);

    /** Writes octets, without a chunk-start check when <code>skipCheckChunk</code> is false. */
    public abstract void write_octet_array(byte[] value, int offset, int length, boolean skipCheckChunk);

    public abstract void write_short_array(short[] value, int offset, int length);

    public abstract void write_ushort_array(short[] value, int offset, int length);

    public abstract void write_long_array(int[] value, int offset, int length);

    public abstract void write_ulong_array(int[] value, int offset, int length);

    public abstract void write_longlong_array(long[] value, int offset, int length);

    public abstract void write_ulonglong_array(long[] value, int offset, int length);

    public abstract void write_float_array(float[] value, int offset, int length);

    public abstract void write_double_array(double[] value, int offset, int length);

    public abstract void write_string_array(String[] value, int offset, int length);

    public abstract void write_any_array(org.omg.CORBA.Any[] value, int offset, int length);

    public abstract void write_Principal(org.omg.CORBA.Principal value);

    public abstract void write_any(org.omg.CORBA.Any value);

    public abstract void write_TypeCode(org.omg.CORBA.TypeCode value);

    /**
     * Writes an object reference as its IOR (a nil reference as the null IOR); an object not yet
     * exported is connected to the ORB first.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            com.ibm.rmi.IOR.NULL.write(encoderStream);
            return;
        }
        ((com.ibm.rmi.corba.ORB) orb).objectToIOR(value).write(encoderStream);
    }

    public abstract void write_abstract_interface(Object value);

    public abstract void write_value(Serializable value);

    public abstract void write_value(Serializable value, Class clz);

    public abstract void write_value(Serializable value, String repositoryId);

    public abstract void write_value(Serializable value, org.omg.CORBA.portable.BoxedValueHelper factory);

    public abstract void writeAnyOpt(Object value);

    /** DataOutputStream.write_Abstract: an abstract interface. */
    public abstract void write_Abstract(Object value);

    /** DataOutputStream.write_Value: a value. */
    public abstract void write_Value(Serializable value);

    public abstract Object fast_writeAnyOpt(Object value);

    public abstract Object fast_write_abstract_interface(Object value);

    public abstract Object fastWriteVal(Serializable value);

    public abstract Object fastWriteVal(Serializable value, String repositoryId);

    public abstract void postFastWriteVal(boolean mustChunk);

    public abstract void writeIndirection(int position);

    public abstract void start_block();

    public abstract void start_value(String repositoryId);

    public abstract void end_value();

    public abstract void writeSpecialPadding(int size);

    public abstract void close();

    public abstract void reset();

    public abstract Object writePlaceHolderBoolean(boolean value);

    public abstract void rewriteBoolean(boolean value, Object position);

    public abstract Object writePlaceHolderOctet(byte value);

    public abstract void rewriteOctet(byte value, Object position);

    public abstract Object writePlaceHolderLong(int value);

    public abstract void rewriteLong(int value, Object position);

    public abstract int get_offset(boolean canThrowMarshal);

    public abstract int getSize();

    public abstract byte[] toByteArray();

    public abstract WsByteBuffer[] toByteBuffer();

    public abstract void releaseBuffer();

    public abstract void writeTo(java.io.OutputStream stream) throws java.io.IOException;

    public abstract void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream stream);

    public abstract void writeOctetArrayPiece(byte[] value, int offset, int length, boolean isHead,
                                              int startBoundaryMarker);

    public abstract InputStream create_input_stream();

    public abstract void printBuffer();

    // ------------------------------------------------------------------ shared behaviour

    /** The offset of the next byte written, with any chunk header due written first. */
    public int get_offset() {
        return get_offset(true);
    }

    /** Closes a chunked block; the CDR writer closes its blocks as values end. */
    public void end_block(int lastDataPosition) {
    }

    /** Writes the byte-order flag of an encapsulation. */
    public final void putEndian() {
        write_boolean(littleEndian);
    }

    public final boolean littleEndian() {
        return littleEndian;
    }

    public final org.omg.CORBA.ORB orb() {
        return orb;
    }

    public void setConnectionInfo(Connection connection) {
        this.connection = connection;
        this.connectionInfo = connection;
        if (connection != null)
            setPartnerVersion(connection.getPartnerMajor(), connection.getPartnerMinor(),
                              connection.getPartnerExtended());
    }

    public void setConnectionInfo(GIOPConnectionInfo info) {
        this.connectionInfo = info;
        if (info instanceof Connection)
            this.connection = (Connection) info;
        if (info != null)
            setPartnerVersion(info.getPartnerMajor(), info.getPartnerMinor(), info.getPartnerExtended());
    }

    Connection getConnection() {
        return connection;
    }

    private void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    /** Sets the partner from a packed version (major in the high, minor in the low half). */
    public void setPartnerVersion(int partnerVersion) {
        partnerMajor = PartnerVersionUtil.unpackMajor(partnerVersion);
        partnerMinor = PartnerVersionUtil.unpackMinor(partnerVersion);
    }

    public void setGIOPVersions(byte major, byte minor, short partnerMajor, short partnerMinor,
                                short partnerExtended, byte streamFormatVersion, boolean otherSideConstrained) {
        setPartnerVersion(partnerMajor, partnerMinor, partnerExtended);
        this.streamFormatVersion = streamFormatVersion;
        setGIOPVersion(major, minor, otherSideConstrained);
    }

    /**
     * GIOP 1.0 and 1.1 streams use the older rules and are never sent in fragments; a 1.2 stream
     * may be unless the other side is constrained.
     */
    public void setGIOPVersion(byte major, byte minor, boolean otherSideConstrained) {
        GIOPMajor = major;
        GIOPMinor = minor;
        preGIOP12 = major == 1 && minor <= 1;
        fragmentable = !preGIOP12 && !otherSideConstrained;
    }

    public byte getGIOPMajor() {
        return GIOPMajor;
    }

    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    protected final boolean isPreGiop12() {
        return preGIOP12;
    }

    public final boolean isFragmentable() {
        return fragmentable;
    }

    public short getPartnerMajor() {
        if (partnerMajor == -1)
            partnerMajor = connection != null ? connection.getPartnerMajor() : 0;
        return partnerMajor;
    }

    public short getPartnerMinor() {
        if (partnerMinor == -1)
            partnerMinor = connection != null ? connection.getPartnerMinor() : 0;
        return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerExtended == -1)
            partnerExtended = connection != null ? connection.getPartnerExtended() : 0;
        return partnerExtended;
    }

    public void setStreamFormatVersion(byte streamFormatVersion) {
        this.streamFormatVersion = streamFormatVersion;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public void setCodeSets(int tcsChar, int tcsWChar) {
        this.tcsChar = tcsChar;
        this.tcsWChar = tcsWChar;
        this.tcsCConverter = null;
        this.tcsWConverter = null;
    }

    public int getCharCodeSet() {
        return tcsChar;
    }

    public int getWCharCodeSet() {
        return tcsWChar;
    }

    /** The char code set: the one set, else the connection's, else ISO 8859-1. */
    public int getTcsC() {
        if (tcsChar != -1)
            return tcsChar;
        if (connectionInfo != null)
            tcsChar = connectionInfo.getCharCodeSet();
        else
            tcsChar = 0x00010001;
        return tcsChar;
    }

    /** The wchar code set: the one set, else the connection's (or the ORB default), else UTF-16. */
    public int getTcsW() {
        if (tcsWChar != -1)
            return tcsWChar;
        if (connectionInfo != null) {
            tcsWChar = connectionInfo.getWCharCodeSet();
            if (tcsWChar == 0 && orb instanceof com.ibm.rmi.corba.ORB
                    && ((com.ibm.rmi.corba.ORB) orb).getWCharDefault() != 0)
                tcsWChar = ((com.ibm.rmi.corba.ORB) orb).getWCharDefault();
        } else {
            tcsWChar = 0x00010100;
        }
        if (tcsWChar == 0 && PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor()))
            tcsWChar = 0x00010100;
        return tcsWChar;
    }

    public Interop getInterop() {
        return interop;
    }

    private Interop findInterop() {
        if (orb instanceof com.ibm.rmi.ORB)
            return ((com.ibm.rmi.ORB) orb).getInterop(encoderStream);
        return Interop.NO_IBM_ORB;
    }

    public void addTypePosition(TypeCodeImpl tc, int position) {
        if (typeMap == null)
            typeMap = new Hashtable();
        typeMap.put(tc, Integer.valueOf(position));
    }

    /** The position a TypeCode was written at, or -1. */
    public int getTypePosition(TypeCodeImpl tc) {
        if (typeMap == null)
            return -1;
        Integer pos = (Integer) typeMap.get(tc);
        return pos == null ? -1 : pos.intValue();
    }

    public Hashtable getTypeMap() {
        return typeMap;
    }

    void setPaddingPending() {
        paddingPending = true;
    }

    void clearPaddingPending() {
        paddingPending = false;
    }

    boolean isPaddingPending() {
        return paddingPending;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getMode() {
        return mode;
    }

    void setInitialOffset(int offset) {
        initialOffset = offset;
    }

    int getInitialOffset() {
        return initialOffset;
    }

    /** The fragment size when this stream is sent in fragments, else 0. */
    protected int fragmentSize() {
        if (fragmentable && orb instanceof ORB && !isUseCFW() && encoderStream != null
                && encoderStream instanceof IIOPOutputStream
                && ((IIOPOutputStream) encoderStream).getConnection() != null)
            return ((ORB) orb).getFragmentSize();
        return 0;
    }

    protected final boolean fragmenting() {
        return fragmentSize() > 0;
    }

    /** The size of a new buffer: the fragment size when fragmenting, else the size asked for. */
    protected int bufferSize() {
        int f = fragmentSize();
        if (f > 0)
            return f;
        if (requestedBufferSize > 0)
            return requestedBufferSize;
        if (orb instanceof ORB && ((ORB) orb).getBufferSize() > 0)
            return ((ORB) orb).getBufferSize();
        return EncoderOutputStream.getDefaultBufferSize();
    }

    boolean isUseCFW() {
        return orb instanceof ORB && ((ORB) orb).useChannelFramework();
    }

    /** Any TypeCodes repeated in a stream may be written as indirections to this ORB's partners. */
    public final boolean isOptimisedTCVersion() {
        short major = getPartnerMajor();
        return major != 0 && PartnerVersionUtil.isORB14OrGreater(major, getPartnerMinor());
    }

    /** Partners older than 1.4 expect a null in an Any as a value TypeCode. */
    protected final boolean useOldNullTC() {
        short major = getPartnerMajor();
        return major != 0 && !PartnerVersionUtil.isORB14OrGreater(major, getPartnerMinor());
    }

    protected boolean useOldNestingDepths() {
        if (!haveCheckedOldNestingDepths) {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }
        return useOldNestingDepths;
    }

    /** Whether the partner uses the old (RMI-IIOP 1.0) serial version UIDs. */
    public final boolean getOldSUID() {
        if (oldSUID == -1)
            oldSUID = PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor()) ? 1 : 0;
        return oldSUID == 1;
    }

    public final boolean getPrevMustChunk() {
        return prevMustChunk;
    }

    public final Serializable getCurrentObject() {
        return currentObject;
    }

    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }

    public void setCrossReferencePointer(int pointer) {
        this.crossReferencePointer = pointer;
    }

    public void setSerializedFieldsInfo(Object key, Object info) {
        if (serializedFieldsInfo == null)
            serializedFieldsInfo = new HashMap();
        serializedFieldsInfo.put(key, info);
    }

    public HashMap getSerializedFieldsInfo() {
        return serializedFieldsInfo;
    }

    private static final String[] ids = { "IDL:omg.org/CORBA/DataOutputStream:1.0" };

    public String[] _truncatable_ids() {
        return ids;
    }

    /** The RMI-IIOP object stream bridging value state onto this stream. */
    com.ibm.rmi.io.IIOPOutputStream getIOOutputStream() {
        if (valueHandler == null)
            valueHandler = ValueHandlerPool.getValueHandler();
        com.ibm.rmi.io.IIOPOutputStream result = valueHandler.getOutputStreamBridge();
        result.setOrbStream(encoderStream);
        return result;
    }

    /** The class descriptor of the value last written; only the IDR writer keeps one. */
    ObjectStreamClass getPreviousOSC() {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    /**
     * The class descriptor a field written next is declared with (Serializer.writeObject); only
     * the IDR writer uses it.
     */
    void setOSC(ObjectStreamClass osc) {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    public boolean writeValueTagAndUpdateIndirectionForSchema(Object information, byte tag) {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    /** The buffers of a channel-framework writer (jtc.orb.nio.CDROutputHandler). */
    public com.ibm.jtc.orb.nio.BufferHandler getBufferHandler() {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    public ByteBuffer getByteBuffer() {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    void setByteBuffer(ByteBuffer b) {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    /** A long whose encoding may be variable in length; CDR writes it as a plain long. */
    public void write_longInVarint(int value) {
        write_long(value);
    }

    public void write_longlongInVarint(long value) {
        write_longlong(value);
    }

    /**
     * The shift of each byte of an n-byte unit, in the order the bytes are written: most
     * significant first, or least significant first when swapped.
     */
    protected static int[] getByteShifts(int n, boolean swap) {
        int[] shifts = new int[n];
        for (int i = 0; i < n; i++)
            shifts[i] = swap ? 8 * i : 8 * (n - 1 - i);
        return shifts;
    }

    /** 1 for true, 0 for false. */
    protected static byte booleanToByte(boolean b) {
        return b ? (byte) 1 : (byte) 0;
    }
}
