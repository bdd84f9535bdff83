package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.portable.InputStream;

/**
 * Writes the IDR ("schema") encoding into a byte buffer, the counterpart of IDRInputStream. The
 * value logic is IDRWriter's; this class places the bytes. While a message header is written
 * (mode 1) the primitives are aligned as in CDR; in the IDR body they are not aligned, only the
 * chunk lengths are (4 bytes). Lengths and indirections of strings, repository ids and long
 * arrays are zigzag varints (7 bits a byte, low group first, high bit set while more follow).
 */
public class IDROutputStream extends IDRWriter {

    private final static String CLASS = IDROutputStream.class.getName();

    // Buffer of data - either a SimpleByteBuffer (fragmenting) or a SequentialByteBuffer
    protected ByteBuffer byteBuf;

    // Where the length of the open chunk is to be written once known
    private ByteBuffer.Position blockSizePosition = null;

    // Scratch space for one number; shared by all writes of this stream
    private byte[] tempData = new byte[10];

    public IDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int bufSize, EncoderOutputStream owner) {
        super(orb, littleEndian, bufSize, owner);
    }

    /**
     * The writer of the next fragment of stream: its offsets continue from the old stream's.
     */
    public IDROutputStream(EncoderOutputStream stream, EncoderOutputStream owner) {
        super(stream, owner);
    }

    /**
     * Takes over from a CDR writer whose partner asked for IDR: the bytes written so far (the
     * message header), the offsets, versions, code sets and connection stay as they are, and the
     * rest of the stream is written in IDR.
     */
    public IDROutputStream(CDROutputStream cdr, EncoderOutputStream owner) {
        super(cdr.orb(), cdr.littleEndian(), 0, owner);
        byteBuf = cdr.byteBuf;
        initialOffset = cdr.initialOffset;
        typeMap = cdr.typeMap;
        mode = cdr.mode;
        paddingPending = cdr.paddingPending;
        connection = cdr.connection;
        connectionInfo = cdr.connectionInfo;
        partnerMajor = cdr.partnerMajor;
        partnerMinor = cdr.partnerMinor;
        partnerExtended = cdr.partnerExtended;
        streamFormatVersion = cdr.streamFormatVersion;
        isCollocated = cdr.isCollocated;
        setCodeSets(cdr.tcsChar, cdr.tcsWChar);
        setGIOPVersion(cdr.GIOPMajor, cdr.GIOPMinor, !cdr.fragmentable && !cdr.preGIOP12);
    }

    // -------------------------- Clean up methods --------------------------

    @Override
    public void releaseBuffer() {
        if (byteBuf != null)
            byteBuf.reset();
    }

    @Override
    public byte[] toByteArray() {
        return byteBuf == null ? ByteBuffer.ZERO_BYTE_ARRAY : byteBuf.toByteArray();
    }

    @Override
    public WsByteBuffer[] toByteBuffer() {
        // The channel framework writes IDR through jtc.orb.nio.IDROutputHandler.
        throw new INTERNAL("WsByteBuffer[] format is not supported in IDROutputStream");
    }

    // ------------------ Internal write/alignment methods ------------------

    @Override
    protected void pad(int n) {
        for (int i = 0; i < n; i++) {
            byteBuf.write((byte) 0);
        }
    }

    // Aligns the stream to a boundary of amount (a power of two), counted from the buffer start.
    @Override
    protected final void align(int amount) {
        if (amount <= 1) {
            // NOP
        } else if (byteBuf == null) {
            allocateBuffer();
        } else {
            int n = byteBuf.getWriteOffset() & (amount - 1);
            if (n != 0)
                pad(amount - n);
        }
    }

    /**
     * Returns how many whole units of size amount may be written now (at most n / amount). When
     * not even one unit fits, the current fragment is completed first.
     */
    @Override
    protected final int alignAndReserve(int amount, int n) {
        if (byteBuf != null) {
            align(amount);
        } else {
            allocateBuffer();
        }

        int bytesToWrite = byteBuf.getAvailableSpace();
        if (amount > bytesToWrite) {
            completeFragment(n);
            bytesToWrite = byteBuf.getAvailableSpace();
        }

        n = Math.min(n, bytesToWrite);
        return n / amount;
    }

    /**
     * Makes room for size bytes in one piece (a value that may be rewritten in place), aligned
     * to alignment in a header and in chunk lengths.
     */
    private void reserveContiguous(int alignment, int size) {
        checkPadding();
        align(alignment);
        if (byteBuf.getAvailableSpace() < size) {
            completeFragment(size);
        }
    }

    /** Writes len bytes of b; they may be split over fragments, as the reader allows. */
    private void writeBytes(byte[] b, int off, int len) {
        checkPadding();
        int done = 0;
        while (done < len) {
            int n = alignAndReserve(1, len - done);
            byteBuf.write(b, off + done, n);
            done += n;
        }
    }

    // --------------- Block Size marking/deferred writing ---------------

    @Override
    protected final void rememberBlockSizePosition() {
        blockSizePosition = byteBuf.getWritePosition();
    }

    @Override
    protected final void forgetBlockSizePosition() {
        blockSizePosition = null;
    }

    @Override
    protected final void writeBlockSizeHere(int blockCleanupSize) {
        // Chunk lengths are 4-aligned in IDR too (IDRReader.start_block).
        reserveContiguous(4, 4);
        blockSizePosition = byteBuf.getWritePosition();
        writeNumber(blockCleanupSize & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, null);
    }

    @Override
    protected final void rewriteBlockSize(int fragmentCleanupSize, int blockCleanupSize) {
        // The length counts from the first byte after the 4-byte length field.
        int blockSizeBase = blockSizePosition.getOffset() + 4;

        int blockSize = fragmentCleanupSize + byteBuf.getWriteOffset() + blockCleanupSize - blockSizeBase;
        rewriteLong(blockSize, blockSizePosition);

        if (Trc.enabled(2)) {
            Trc.info(Trc.FINEST, "block length: ", Trc.hex(blockSize), CLASS, "rewriteBlockSize");
        }
    }

    /**
     * IDR ends a value with one 0x79 octet (IDRWriter.end_value) and keeps no end-tag position,
     * so there is no marker to clear.
     */
    @Override
    protected final void clearEndFlagMarker() {
    }

    // ------------------- Miscellaneous Stream methods --------------------

    @Override
    protected void allocateBuffer() {
        if (fragmenting()) {
            byteBuf = new SimpleByteBuffer(bufferSize());
        } else {
            byteBuf = new SequentialByteBuffer(bufferSize());
        }
    }

    @Override
    public InputStream create_input_stream() {
        // The reader is an IDR one when the owner is a schema stream (EncoderInputStream picks it).
        final byte[] bytes = toByteArray();
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public java.lang.Object run() {
                return new EncoderInputStream(encoderStream, bytes, bytes.length);
            }
        });
    }

    // ---------------------- write specific primitives --------------------

    @Override
    public void write_octet(byte value) {
        write_octet(value, false);
    }

    @Override
    public final Object writePlaceHolderOctet(byte placeHolder) {
        return write_octet(placeHolder, true);
    }

    @Override
    public final void rewriteOctet(byte value, Object obj) {
        byteBuf.write(value, (ByteBuffer.Position) obj, 0);
    }

    private ByteBuffer.Position write_octet(byte value, boolean rememberPosition) {
        ByteBuffer.Position position = null;
        checkPadding();
        alignAndReserve(1, 1);
        if (rememberPosition) {
            position = byteBuf.getWritePosition();
        }
        byteBuf.write(value);
        return position;
    }

    @Override
    protected final void writeBoolean(boolean value) {
        write_octet(booleanToByte(value), false);
    }

    @Override
    public final Object writePlaceHolderBoolean(boolean placeHolder) {
        return write_octet(booleanToByte(placeHolder), true);
    }

    @Override
    public final void rewriteBoolean(boolean value, Object obj) {
        byteBuf.write(booleanToByte(value), (ByteBuffer.Position) obj, 0);
    }

    /**
     * Puts the numOfBytes low bytes of value into tempData, least significant first when
     * increment is 1, most significant first when it is -1, and writes them at position (or, if
     * null, at the current position, where they may be split over fragments).
     */
    private final void writeNumber(long value, int numOfBytes, int increment, ByteBuffer.Position position) {
        int n, p;
        if (increment == 1) {
            n = 0;
            p = numOfBytes;
        } else {
            n = numOfBytes - 1;
            p = -1;
        }
        while (n != p) {
            tempData[n] = (byte) (value & 0xFF);
            value >>>= 8;
            n += increment;
        }
        if (position != null) {
            byteBuf.write(tempData, 0, numOfBytes, position, 0);
        } else if (mode == 1) {
            // header data: aligned and in one piece, as in CDR
            reserveContiguous(numOfBytes, numOfBytes);
            byteBuf.write(tempData, 0, numOfBytes);
        } else {
            writeBytes(tempData, 0, numOfBytes);
        }
    }

    @Override
    protected final void writeShort(int value, boolean reverseOrder) {
        checkPadding();
        writeNumber(value & 0x0000FFFF, 2, reverseOrder ? 1 : -1, null);
    }

    @Override
    protected final void writeLong(int value, boolean reverseOrder) {
        checkPadding();
        writeNumber(value & 0xFFFFFFFFL, 4, reverseOrder ? 1 : -1, null);
    }

    /** Two longs, low word first when little-endian: what IDRInputStream.read_longlong reads. */
    @Override
    protected final void writeLongLong(long value, boolean reverseOrder) {
        if (reverseOrder) {
            writeLong((int) value, true);
            writeLong((int) (value >>> 32), true);
        } else {
            writeLong((int) (value >>> 32), false);
            writeLong((int) value, false);
        }
    }

    @Override
    public void write_long(int value) {
        writeLong(value, littleEndian);
    }

    @Override
    public final void write_long(int value, boolean doCheckChunk) {
        // IDR starts no chunk on data (checkChunkStart does nothing), so both forms are the same.
        writeLong(value, littleEndian);
    }

    @Override
    public void write_ulong(int value) {
        writeLong(value, littleEndian);
    }

    @Override
    public final Object writePlaceHolderLong(int placeHolder) {
        reserveContiguous(mode == 1 ? 4 : 1, 4);
        ByteBuffer.Position position = byteBuf.getWritePosition();
        writeNumber(placeHolder & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, null);
        return position;
    }

    @Override
    public final void rewriteLong(int value, Object obj) {
        writeNumber(value & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, (ByteBuffer.Position) obj);
    }

    /** Zigzag varint: 0 -> 00, -1 -> 01, 1 -> 02, 75 -> 96 01 (see IDRInputStream.read_longInVarint). */
    @Override
    public void write_longInVarint(int value) {
        int v = (value << 1) ^ (value >> 31);
        int n = 0;
        while ((v & ~0x7F) != 0) {
            tempData[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tempData[n++] = (byte) v;
        writeBytes(tempData, 0, n);
    }

    @Override
    public void write_longlongInVarint(long value) {
        long v = (value << 1) ^ (value >> 63);
        int n = 0;
        while ((v & ~0x7FL) != 0) {
            tempData[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tempData[n++] = (byte) v;
        writeBytes(tempData, 0, n);
    }

    // ================= Char / WChar =================

    @Override
    public void write_char(char value) {
        byte[] b = getTcsCConverter().convertToByte(new char[] { value });
        if (b.length > 1)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - " + "(char) single IDL char > 1 byte when encoded in TCS", 1330446337, CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    @Override
    public void write_char_array(char[] value, int offset, int length) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (8) - char array", 1229124104, CompletionStatus.COMPLETED_MAYBE);
        }
        for (int i = 0; i < length; i++) {
            write_char(value[offset + i]);
        }
    }

    /**
     * Before GIOP 1.2 a wchar is exactly two octets; from 1.2 it is an octet with its byte count
     * and then its bytes. Neither is aligned (IDRReader.read_wchar).
     */
    @Override
    public void write_wchar(char value) {
        CharToTcsConverter converter = getTcsWConverter();
        char[] wchar = converter.convertToChar(new char[] { value }, littleEndian);
        boolean needSwap = converter.needToSwap(littleEndian);

        if (isPreGiop12()) {
            if (wchar.length > 1)
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - " + "(wchar) single IDL char > 1 byte when encoded in TCS", 1330446337, CompletionStatus.COMPLETED_NO);
        } else {
            write_octet((byte) (wchar.length << 1));
        }
        byte[] bytes = wcharBytes(wchar, needSwap);
        writeBytes(bytes, 0, bytes.length);
    }

    @Override
    public void write_wchar_array(char[] value, int offset, int length) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (9) - wchar array", 1229124105, CompletionStatus.COMPLETED_MAYBE);
        }
        for (int i = 0; i < length; i++) {
            write_wchar(value[offset + i]);
        }
    }

    // The two bytes of each wchar, least significant first when swapped.
    private static byte[] wcharBytes(char[] wchar, boolean needSwap) {
        int[] shifts = getByteShifts(2, needSwap);
        byte[] bytes = new byte[wchar.length << 1];
        for (int i = 0; i < wchar.length; i++) {
            bytes[2 * i] = (byte) ((wchar[i] >>> shifts[0]) & 0xFF);
            bytes[2 * i + 1] = (byte) ((wchar[i] >>> shifts[1]) & 0xFF);
        }
        return bytes;
    }

    // ================= String / WString =================

    /**
     * The length (terminating null included) and then the bytes and the null. The length is a
     * varint in the IDR body and a CDR long in a header (IDRReader.read_string).
     */
    @Override
    public void write_string(String value) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (2) - string", 1229124098, CompletionStatus.COMPLETED_MAYBE);
        }
        byte[] bytes = convertStringToTcsBytes(value);
        if (mode == 1) {
            writeLong(bytes.length, littleEndian);
        } else {
            write_longInVarint(bytes.length);
        }
        writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Before GIOP 1.2: the wchar count with the terminating null, the wchars, and a null wchar;
     * from 1.2: the byte count and the bytes. The count is a varint in the IDR body; in a header
     * it is a CDR long and the wchars are 2-aligned (IDRReader.read_wstring, read_wstringInCDR).
     */
    @Override
    public void write_wstring(String value) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (3) - wstring", 1229124099, CompletionStatus.COMPLETED_MAYBE);
        }
        CharToTcsConverter converter = getTcsWConverter();
        char[] wchar = converter.convertToChar(value.toCharArray(), littleEndian);
        byte[] bytes = wcharBytes(wchar, converter.needToSwap(littleEndian));
        boolean preGiop12 = isPreGiop12();

        int count = preGiop12 ? wchar.length + 1 : bytes.length;
        if (mode == 1) {
            writeLong(count, littleEndian);
            if (bytes.length > 0)
                align(2);
        } else {
            write_longInVarint(count);
        }
        writeBytes(bytes, 0, bytes.length);
        if (preGiop12) {
            // terminating null wchar
            writeShort(0, littleEndian);
        }
    }

    // ================= ByteSequence =================

    @Override
    public void write_octet_array(byte[] value, int offset, int length) {
        write_octet_array(value, offset, length, true);
    }

    @Override
    public void write_octet_array(byte[] value, int offset, int length, boolean skipCheckChunk) {
        writeOctetArrayPiece(value, offset, length, true, length);
    }

    @Override
    public final void writeOctetArrayPiece(byte[] value, int offset, int length, boolean doCheckPadding, int blockRemaining) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (4) - octet array", 1229124100, CompletionStatus.COMPLETED_MAYBE);
        }
        if (length > 0) {
            checkPadding();
            int octetOffset = 0;
            while (octetOffset < length) {
                // The request covers the rest of the enclosing block, clipped to this piece
                int amtToWrite = alignAndReserve(1, blockRemaining - octetOffset);
                amtToWrite = Math.min(amtToWrite, length - octetOffset);
                byteBuf.write(value, offset + octetOffset, amtToWrite);
                octetOffset += amtToWrite;
            }
        }
    }

    @Override
    public int get_offset(boolean canThrowMarshal) {
        int off = initialOffset;
        if (byteBuf != null) {
            off += byteBuf.getWriteOffset();
        }
        return off;
    }

    private CharToTcsConverter getTcsCConverter() {
        if (tcsCConverter == null) {
            int codeSet = getTcsC();
            if (codeSet == 0)
                codeSet = 65537; // ISO 8859-1
            tcsCConverter = CharToTcsConverter.getConverter(codeSet);
            if (!tcsCConverter.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set specified", 1229125042, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsCConverter;
    }

    private CharToTcsConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            int codeSet = getTcsW();
            if (codeSet == 0)
                throw new INV_OBJREF("wchar code set support not specified", 1330446338, CompletionStatus.COMPLETED_NO);
            tcsWConverter = CharToTcsConverter.getConverter(codeSet);
            if (tcsWConverter.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set specified", 1229125044, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsWConverter;
    }

    @Override
    protected final boolean resetBufferData() {
        // Clears the data so the stream may be reused without a new buffer; offsets continue.
        if (byteBuf != null) {
            initialOffset += byteBuf.getWriteOffset();
            byteBuf.reset();
            blockSizePosition = null;
            return true;
        }
        return false;
    }

    @Override
    void clearStreamData() {
        byteBuf = null;
        initialOffset = 0;
        blockSizePosition = null;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        if (byteBuf != null) {
            byteBuf.flushTo(stream);
        }
    }

    @Override
    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream stream) {
        if (byteBuf != null) {
            byteBuf.flushTo(stream);
        }
    }

    @Override
    public int getSize() {
        return byteBuf == null ? 0 : byteBuf.getSize();
    }

    @Override
    protected byte[] getBuffer() {
        return toByteArray();
    }

    @Override
    public ByteBuffer getByteBuffer() {
        return byteBuf;
    }

    @Override
    void setByteBuffer(ByteBuffer b) {
        byteBuf = b;
        blockSizePosition = null;
    }

    // The bytes of a string in the char code set, with the terminating null.
    @Override
    protected byte[] convertStringToTcsBytes(String value) {
        byte[] octet = getTcsCConverter().convertToByte(value.toCharArray());
        byte[] rtnBytes = new byte[octet.length + 1];
        System.arraycopy(octet, 0, rtnBytes, 0, octet.length);
        rtnBytes[octet.length] = (byte) 0x00;
        return rtnBytes;
    }

    @Override
    public final void printBuffer() {
        if (byteBuf != null) {
            System.out.println(byteBuf.toString());
        }
    }

    /**
     * Serialization is always refused, and the exception is recorded before it is thrown.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        NotSerializableException nse = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject");
        throw nse;
    }

    private static final long serialVersionUID = 0;
}
