/*
 * Encodes CORBA values in CDR form into a lazily allocated ByteBuffer, aligning each primitive to
 * its natural size before writing. Each public write method first calls checkPadding and (usually)
 * checkChunkStart, then calls alignAndReserve, which pads or allocates the buffer and calls
 * completeFragment when not even one unit fits, and finally writes bytes through writeNumber or
 * byteBuf.write. Some write methods return a ByteBuffer.Position so that a block size, end tag,
 * octet, boolean or long can be patched in place later. Unsigned types, chars, some wstring parts
 * and value types go back through encoderStream rather than straight to byteBuf. resetBufferData
 * adds the bytes already written into initialOffset, so get_offset keeps counting across buffer
 * reuse.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class CDROutputStream extends CDRWriter {

    /**
     * Used as the class name in trace and FFDC calls.
     */
    private final static String CLASS = CDROutputStream.class.getName();

    // Buffer of data - either a SimpleByteBuffer or SequentialByteBuffer
    protected ByteBuffer byteBuf;

    // Fields for marking positions in the byteBuf that need to be written to
    // at a later time
    private ByteBuffer.Position blockSizePosition = null;
    private ByteBuffer.Position endFlagPosition = null;

    /**
     * Scratch space for writeNumber, sized for the largest primitive (an 8-byte longlong) and
     * reused on every numeric write.
     */
    private byte[] tempData = new byte[8];

    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int version, EncoderOutputStream owner) {
        super(orb, littleEndian, version, owner);
    }

    public CDROutputStream(EncoderOutputStream owner, EncoderOutputStream parent) {
        super(owner, parent);
    }

    // -------------------------- Clean up methods --------------------------

    @Override
    public void releaseBuffer() {
        // Keeps the buffer object and resets it, unlike clearStreamData, which drops the reference
        // so the next write allocates a new one.
        if (byteBuf != null)
            byteBuf.reset();
    }

    @Override
    public byte[] toByteArray() {
        // When nothing has been written, no buffer exists and the shared empty array is returned.
        return byteBuf == null ? ByteBuffer.ZERO_BYTE_ARRAY : byteBuf.toByteArray();
    }

    @Override
    public WsByteBuffer[] toByteBuffer() {
        // This stream only produces bytes through toByteArray, writeTo or writeOctetSequenceTo, so
        // this form always throws INTERNAL.
        throw new INTERNAL("WsByteBuffer[] format is not supported in CDROutputStream");
    }

    // ------------------ Internal write/alignment methods ------------------
    @Override
    protected void pad(int n) {
        // Writes n filler bytes; when n is zero or negative, nothing is written.
        for (int i = 0; i < n; i++) {
            byteBuf.write((byte) 0xBD);// Special undefined value, rather than
                                       // simply '0'
        }
    }

    // Aligns the stream to a boundary of indicated amount
    // -- assumes amount is a power of two.
    @Override
    protected final void align(int amount) {
        // Alignment is measured from the current buffer's write offset, not from initialOffset.
        if (amount <= 1) {
            // NOP
        } else if (byteBuf == null) {
            // The first write allocates the buffer and skips padding, so the first value starts at
            // the start of the new buffer whatever its alignment.
            allocateBuffer();
        } else {
            // The mask gives the offset modulo amount only when amount is a power of two, e.g.
            // offset 13 and amount 8 give 13 & 7 = 5, so 3 pad bytes bring the offset to 16.
            int n = byteBuf.getWriteOffset() & (amount - 1);
            if (n != 0)
                pad(amount - n);
        }
    }

    /**
     * Returns how many whole units of size amount can be written now, out of n requested bytes.
     * For example, amount 4, n 10 and 6 bytes of free space give min(10, 6) / 4 = 1. Callers that
     * write byte by byte pass amount 1 and so get a byte count back, then loop until everything is
     * written.
     */
    @Override
    protected final int alignAndReserve(int amount, int n) {
        int bytesToWrite = 0;

        if (byteBuf != null) {
            align(amount);
        } else {
            allocateBuffer();
        }

        // if not even a single unit fits into the remaining space of the
        // byte buffer, complete the current fragment (if any)
        bytesToWrite = byteBuf.getAvailableSpace();

        // Only one unit has to fit, so a longer value may be split across several calls;
        // completeFragment runs only when the space left is smaller than a single unit.
        if (amount > // minimum allotment to complete the request
                        bytesToWrite) {
            completeFragment(n);

            // Free space is read again because completeFragment may have changed which buffer or
            // fragment is current.
            bytesToWrite = byteBuf.getAvailableSpace();
        }

        n = Math.min(n, bytesToWrite);

        return n / amount;
    }

    // --------------- Block Size marking/deferred writing ---------------
    @Override
    protected final void rememberBlockSizePosition() {
        // Needs byteBuf to exist; it records the current write position for the later
        // rewriteBlockSize.
        blockSizePosition = byteBuf.getWritePosition();
    }

    @Override
    protected final void forgetBlockSizePosition() {
        blockSizePosition = null;
    }

    @Override
    protected final void writeBlockSizeHere(int blockCleanupSize) {
        // Writes the size as a long without a chunk-start check and keeps its position, so
        // rewriteBlockSize can overwrite it once the block length is known.
        blockSizePosition = write_long(blockCleanupSize, false, true);
    }

    @Override
    protected final void rewriteBlockSize(int fragmentCleanupSize, int blockCleanupSize) {
        // The base is the offset just past the 4-byte size field, so the stored length counts only
        // the bytes after it. For example, a field at offset 20 gives base 24; with write offset
        // 60 and both cleanup sizes 0, the length is 36.
        int blockSizeBase = blockSizePosition.getOffset() + 4;

        int blockSize = fragmentCleanupSize + byteBuf.getWriteOffset() + blockCleanupSize - blockSizeBase;
        rewriteLong(blockSize, blockSizePosition);

        if (Trc.enabled(2)) {
            Trc.info(Trc.FINEST, "block length: ", Trc.hex(blockSize),
                     CLASS, "rewriteBlockSize:296");
        }
    }

    // ------------------------- End tag handling --------------------------

    @Override
    protected final void clearEndFlagMarker() {
        endFlagPosition = null;
    }

    // ------------------- Miscellaneous Stream methods --------------------
    @Override
    protected void allocateBuffer() {
        // A fragmenting stream gets a SimpleByteBuffer and any other stream a
        // SequentialByteBuffer, both sized by bufferSize().
        if (fragmenting()) {
            byteBuf = new SimpleByteBuffer(bufferSize());
        } else {
            byteBuf = new SequentialByteBuffer(bufferSize());
        }
    }

    @Override
    public InputStream create_input_stream() {
        // The bytes are taken before the privileged block and held in a final local so the
        // anonymous action can use them.
        final byte[] bytes = toByteArray();
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public java.lang.Object run() {
                return new EncoderInputStream(encoderStream, bytes, bytes.length);
            }
        });
    }

    // ---------------------- write specific primitives --------------------

    // ================= Octet =================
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

    /**
     * The position is taken after alignAndReserve, so it points at the octet itself rather than at
     * padding or the start of a new fragment.
     */
    ByteBuffer.Position write_octet(byte value, boolean rememberPosition)
    {
        ByteBuffer.Position position = null;
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);

        if (rememberPosition) {
            position = byteBuf.getWritePosition();
        }

        byteBuf.write(value);
        return position;
    }

    // ================= Boolean ===============
    @Override
    protected final void writeBoolean(boolean value) {
        // Writes with no alignment or reservation, so a caller must reserve one byte first, as
        // writePlaceHolderBoolean does.
        byteBuf.write(booleanToByte(value));
    }

    @Override
    public final Object writePlaceHolderBoolean(boolean placeHolder) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);

        // The position is taken before the write so that rewriteBoolean overwrites this byte.
        Object value = byteBuf.getWritePosition();
        writeBoolean(placeHolder);

        return value;
    }

    @Override
    public final void rewriteBoolean(boolean value, Object obj) {
        byteBuf.write(booleanToByte(value), (ByteBuffer.Position) obj, 0);
    }

    // ================= Shared =================
    // Write an integer value of numOfBytes bytes via buffer tempData to the
    // given position (or the current write position if null). The bytes are
    // written in order indicated by increment; increment can be 1 or (-1),
    // where (-1) means usual big-endian order.
    private final void writeNumber(long value, int numOfBytes, int increment, ByteBuffer.Position position) {
        // increment 1 fills tempData upward starting with the low byte (little-endian), while -1
        // fills it downward. For example, 0x1234 written as 2 bytes with -1 puts 0x34 in
        // tempData[1] and 0x12 in tempData[0], giving 12 34. The unsigned shift keeps sign bits
        // out of later bytes.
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

        // A null position writes at the current write offset; otherwise the bytes overwrite data
        // already written at that position.
        byteBuf.write(tempData, 0, numOfBytes, position, 0);
    }

    // Shared by short/long/longlong
    @Override
    protected final void writeShort(int value, boolean reverseOrder) {
        checkPadding();
        // reverseOrder true selects increment 1, i.e. little-endian. No alignment is done here, so
        // callers align first.
        writeNumber(value & 0x0000FFFF, 2, reverseOrder ? 1 : -1, null);
    }

    @Override
    protected final void writeLong(int value, boolean reverseOrder) {
        checkPadding();
        writeLong(value, reverseOrder, null);
    }

    private final void writeLong(int value, boolean reverseOrder, ByteBuffer.Position position)
    {
        // Masking with 0xFFFFFFFFL stops a negative int from being sign-extended when it is
        // widened to long.
        writeNumber(value & 0xFFFFFFFFL, 4, reverseOrder ? 1 : -1, position);
    }

    @Override
    protected final void writeLongLong(long value, boolean reverseOrder) {
        checkPadding();
        writeNumber(value, 8, reverseOrder ? 1 : -1, null);
    }

    /**
     * Before GIOP 1.2, a wchar is one 2-aligned code unit, and more than one unit throws
     * DATA_CONVERSION. From 1.2 on it is a length octet followed by unaligned bytes. avail adds up
     * the counts returned by alignAndReserve and curr counts the bytes written. For example,
     * before 1.2, alignAndReserve(2, 2) returns 1 unit, so one byte is written, then the outer
     * loop reserves 1 more byte for the second.
     */
    @Override
    public void write_wchar(char value) {
        CharToTcsConverter converter = getTcsWConverter();
        char[] wchar = converter.convertToChar(new char[] { value }, littleEndian);
        boolean needSwap = converter.needToSwap(littleEndian);

        int len = wchar.length;
        int totalLen = len << 1;
        int avail = 0;
        int start = 0;

        checkPadding();
        checkChunkStart();
        if (isPreGiop12()) {
            if (len > 1)
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - " + "(wchar) single IDL char > 1 byte when encoded in TCS", 1330446337, CompletionStatus.COMPLETED_NO);
            avail = alignAndReserve(2, totalLen);
        } else {
            // Issue length
            avail = alignAndReserve(1, totalLen + 1);
            byteBuf.write((byte) totalLen);
            avail--;
            // If the reservation covered only the length octet, start is set to -1 so the loop
            // reserves space again before the first character byte.
            if (avail == 0)
                start = -1; // tells alignment to do it
        }

        // shifts gives the bit shift for each of the two bytes of a code unit; needSwap decides
        // their order.
        int[] shifts = getByteShifts(2, needSwap);

        int curr = 0;
        do {
            if (start == -1)
                avail += alignAndReserve(1, totalLen - curr);

            do {
                byteBuf.write((byte) ((wchar[curr >> 1] >>> shifts[curr % 2]) & 0xFF));
            } while (++curr < avail);

            start = -1;
        } while (curr < totalLen);
    }

    // ================= Short =================
    @Override
    public void write_short(short value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2);
        writeShort(value, littleEndian);
    }

    @Override
    public void write_ushort(short value) {
        // Unsigned shorts have the same wire form as signed ones and go through the owning encoder
        // stream.
        encoderStream.write_short(value);
    }

    // ================= Long ==================
    @Override
    public void write_long(int value) {
        // Ordinary longs always run the chunk-start check.
        write_long(value, true);
    }

    @Override
    public final void write_long(int value, boolean doCheckChunk) {
        write_long(value, doCheckChunk, false);
    }

    @Override
    public final void rewriteLong(int value, Object obj) {
        // Overwrites the 4 bytes at the saved position in the stream's byte order, without moving
        // the write offset.
        writeLong(value, littleEndian, (ByteBuffer.Position) obj);
    }

    @Override
    public final Object writePlaceHolderLong(int placeHolder) {
        return write_long(placeHolder, false, true);
    }

    ByteBuffer.Position write_long(int value, boolean doCheckChunk, boolean rememberPosition) {
        ByteBuffer.Position position = null;

        checkPadding();
        if (doCheckChunk) {
            checkChunkStart();
        }
        alignAndReserve(4, 4);

        if (rememberPosition) {
            // Taken after alignment, so the position names the 4 value bytes and rewriteLong can
            // patch them exactly.
            position = byteBuf.getWritePosition();
        }

        writeLong(value, littleEndian, (ByteBuffer.Position) null);
        return position;
    }

    @Override
    public void write_ulong(int value) {
        encoderStream.write_long(value);
    }

    // ================= LongLong =================
    @Override
    public void write_longlong(long value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8);
        writeLongLong(value, littleEndian);
    }

    /**
     * Wire form is a 4-byte length that includes a trailing null, then the converted bytes, then a
     * 0 byte. For example, a 3-byte conversion writes length 4, the three bytes and 0. A null
     * value throws BAD_PARAM before anything is written.
     */
    @Override
    public void write_string(String value) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (2) - string", 1229124098, CompletionStatus.COMPLETED_MAYBE);
        }

        byte[] octet = getTcsCConverter().convertToByte(value.toCharArray());
        int octetLen = octet.length;

        checkPadding();
        checkChunkStart();
        alignAndReserve(4, 4 + octetLen + 1);
        // writeLong is used here rather than write_long because padding and reservation were
        // already done just above.
        writeLong(octetLen + 1, littleEndian);

        int octetOffset = 0;
        int amtToWrite;

        while (octetOffset < octetLen) {
            // The reservation includes the terminator so that fragment decisions account for it.
            amtToWrite = alignAndReserve(1, octetLen - octetOffset + 1);

            // Leave room for null byte
            if ((amtToWrite + octetOffset) == (octetLen + 1)) {
                amtToWrite--;
            }

            byteBuf.write(octet, octetOffset, amtToWrite);
            octetOffset += amtToWrite;
        }

        // The terminator gets its own reservation so it can begin a new fragment when the previous
        // piece filled the buffer.
        alignAndReserve(1, 1);
        byteBuf.write((byte) 0x00000000);// terminating null
    }

    // ================= WString =================
    @Override
    public void write_wstring(String value) {
        // Before GIOP 1.2, the length counts chars plus a null wchar, and a 2-byte zero terminator
        // is added at the end. From 1.2 on, the length counts bytes and there is no terminator.
        // For example, two code units give length 3 plus 6 bytes in the first case, and length 4
        // plus 4 bytes in the second.
        if (null == value) {
            throw new BAD_PARAM("Null Param (3) - wstring", 1229124099, CompletionStatus.COMPLETED_MAYBE);
        }

        CharToTcsConverter converter = getTcsWConverter();

        char[] wchar = converter.convertToChar(value.toCharArray(), littleEndian);
        boolean needSwap = converter.needToSwap(littleEndian);

        int wcharOffset = 0;
        int wcharLen = wchar.length;
        int amtToWrite;
        int startIndex;

        if (isPreGiop12()) {
            // Issue length
            encoderStream.write_long(wcharLen + 1);
        } else {
            int bytesLen = wcharLen << 1;
            checkPadding();
            checkChunkStart();
            alignAndReserve(4, 4 + bytesLen);
            writeLong(bytesLen, littleEndian);
        }

        // Step thru chars, converting to bytes
        byte[] buf = ByteBuffer.ZERO_BYTE_ARRAY;

        while (wcharOffset < wcharLen) {
            // Bulk alignAndReserve
            startIndex = 0;
            // amtToWrite counts 2-byte units that fit now; buf grows only when a pass needs more
            // room and is reused otherwise.
            amtToWrite = alignAndReserve(2, (wcharLen - wcharOffset) << 1);

            int amtToWriteToByteArrBuf = amtToWrite << 1;
            if (buf.length < amtToWriteToByteArrBuf)
                buf = new byte[amtToWriteToByteArrBuf];

            // Convert the character to bytes
            for (int i = 0; i < amtToWrite; i++) {
                char c = wchar[wcharOffset + i];
                // Each char is first laid out high byte first; the swap loop below reverses each
                // pair when the converter says the byte order needs it.
                buf[startIndex++] = (byte) ((c >>> 8) & 0xFF);
                buf[startIndex++] = (byte) (c & 0xFF);
            }

            // Perform swap on bulk array
            if (needSwap) {
                for (int i = 0; i < amtToWriteToByteArrBuf; i += 2) {
                    int j = i + 1;

                    byte tmp = buf[i];
                    buf[i] = buf[j];
                    buf[j] = tmp;
                }
            }

            // Write array out
            byteBuf.write(buf, 0, amtToWriteToByteArrBuf);
            wcharOffset += amtToWrite;
        }

        if (isPreGiop12()) {
            // terminating null wchar
            encoderStream.write_short((short) 0x0000);
        }
    }

    // ================= ByteSequence =================
    @Override
    public void write_octet_array(byte[] value, int offset, int length) {
        write_octet_array(value, offset, length, true);
    }

    @Override
    public void write_octet_array(byte[] value, int offset, int length, boolean skipCheckChunk) {
        writeOctetArrayPiece(value, offset, length, skipCheckChunk, length);
    }

    /**
     * The flag passed in decides whether checkChunkStart runs; the three-argument
     * write_octet_array passes true. blockRemaining may be larger than length, so the reservation
     * is sized for the whole remaining block while Math.min keeps the write within this piece. A
     * length of zero or less writes nothing; a null array throws BAD_PARAM.
     */
    @Override
    public final void writeOctetArrayPiece(byte[] value, int offset, int length, boolean doCheckPadding, int blockRemaining) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (4) - octet array", 1229124100, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length > 0) {
            checkPadding();
            if (doCheckPadding) {
                checkChunkStart();
            }
            int octetOffset = 0;
            int amtToWrite;

            while (octetOffset < length) {
                amtToWrite = alignAndReserve(1, blockRemaining - octetOffset);

                // This line handles a fragment crossing a block
                // boundary
                // We have to shorten the fragment here and then let 'while'
                // handle the rest of the fragment below
                amtToWrite = Math.min(amtToWrite, length - octetOffset);

                byteBuf.write(value, offset + octetOffset, amtToWrite);
                octetOffset += amtToWrite;
            }
        }
    }

    /**
     * Before any buffer exists, this returns initialOffset with no chunk check. Afterwards it adds
     * the current write offset, giving a position across the whole stream, since resetBufferData
     * adds each buffer's bytes into initialOffset.
     */
    @Override
    public int get_offset(boolean canThrowMarshal) {
        // The offset is the initial offset plus the write offset into the
        // current buffer (if one has been allocated).
        int off = initialOffset;
        if (byteBuf != null) {
            if (canThrowMarshal) {
                checkChunkStart();
            }
            off += byteBuf.getWriteOffset();
        }
        return off;
    }

    /**
     * The converter is looked up once and cached. A code set of 0 falls back to 65537, and any
     * converter that is not byte-oriented throws INTERNAL.
     */
    private CharToTcsConverter getTcsCConverter() {
        if (tcsCConverter == null) {
            int codeSet = getTcsC();
            if (codeSet == 0)
                codeSet = 65537; // ISO 8859-1
            tcsCConverter = CharToTcsConverter.getConverter(codeSet);
            if (!tcsCConverter.isByteOriented()) {
                // The negotiated TCS-C char code set doesn't have
                // a byte-oriented conversion algorithm
                throw new INTERNAL("non-byte-oriented char code set specified", 1229125042, CompletionStatus.COMPLETED_NO);
            }
        }

        return tcsCConverter;
    }

    /**
     * Also cached. A code set of 0 throws INV_OBJREF because wide chars cannot be encoded, and a
     * byte-oriented converter throws INTERNAL.
     */
    private CharToTcsConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            int codeSet = getTcsW();
            // First test to see if codeset services were not negotiated
            if (codeSet == 0)
                throw new INV_OBJREF("wchar code set support not specified", 1330446338, CompletionStatus.COMPLETED_NO);
            tcsWConverter = CharToTcsConverter.getConverter(codeSet);
            if (tcsWConverter.isByteOriented()) {
                // The negotiated TCS-W char code set doesn't have
                // an appropriate char- or byte-oriented conversion algorithm
                throw new INTERNAL("byte-oriented wchar code set specified", 1229125044, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsWConverter;
    }

    /**
     * Goes through encoderStream.write_octet, so the one byte gets the owning stream's usual octet
     * handling.
     */
    @Override
    public void write_char(char value) {
        byte[] b = getTcsCConverter().convertToByte(new char[] { value });
        if (b.length > 1)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - " + "(char) single IDL char > 1 byte when encoded in TCS", 1330446337, CompletionStatus.COMPLETED_NO);
        encoderStream.write_octet(b[0]);
    }

    /**
     * Only the slice from offset to offset + length is converted. If the converted bytes outnumber
     * the chars, DATA_CONVERSION is thrown before anything is written.
     */
    @Override
    public void write_char_array(char[] value, int offset, int length) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (8) - char array", 1229124104, CompletionStatus.COMPLETED_MAYBE);
        }

        byte[] octet;

        // Optimize the common case where the caller passes the whole array
        CharToTcsConverter converter = getTcsCConverter();
        if ((offset == 0) && (length == value.length)) {
            octet = converter.convertToByte(value);
        } else {
            char[] temp = new char[length];
            System.arraycopy(value, offset, temp, 0, length);
            octet = converter.convertToByte(temp);
        }

        // Each char must map to a single byte in the transmission char set
        if (octet.length > length)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set", 1330446337, CompletionStatus.COMPLETED_NO);

        int octetOffset = 0;
        int amtToWrite;

        if (length > 0) {
            checkPadding();
            checkChunkStart();

            while (octetOffset < length) {
                // Each pass writes as many bytes as fit; alignAndReserve may finish a fragment
                // between passes.
                amtToWrite = alignAndReserve(1, length - octetOffset);
                byteBuf.write(octet, octetOffset, amtToWrite);

                octetOffset += amtToWrite;
            }
        }
    }

    /**
     * Before GIOP 1.2, each wchar is written as 2 bytes aligned to 2, and reserved adds up the
     * units granted. From 1.2 on, each char becomes a length octet and its code-unit bytes,
     * collected in bigBuf and written as one octet array. For example, two chars that each give
     * one unit produce 6 bytes: 02 b b 02 b b.
     */
    @Override
    public void write_wchar_array(char[] value, int offset, int length) {
        if (null == value) {
            throw new BAD_PARAM("Null Param (9) - wchar array", 1229124105, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length > 0) {
            CharToTcsConverter converter = getTcsWConverter();

            boolean needSwap = converter.needToSwap(littleEndian);

            if (isPreGiop12()) {
                char[] wchar;
                // Optimize the common case where the caller passes the whole array
                if ((offset == 0) && (value.length == length)) {
                    wchar = converter.convertToChar(value, littleEndian);
                } else {
                    char[] temp = new char[length];
                    System.arraycopy(value, offset, temp, 0, length);
                    wchar = converter.convertToChar(temp, littleEndian);
                }

                // Each wchar must map to a single char in the transmission char set
                if (wchar.length > length)
                    throw new DATA_CONVERSION("Character doesn't map to negotiated " + "transmission char set - wchar array", 1330446337, CompletionStatus.COMPLETED_NO);

                int offsetWriter = 0;

                int reserved = 0;
                int[] shifts = getByteShifts(2, needSwap);
                int totalLen = length;

                do {
                    reserved += alignAndReserve(2, (totalLen - offsetWriter) << 1);

                    do {
                        byteBuf.write((byte) ((wchar[offsetWriter] >>> shifts[0]) & 0xFF));
                        byteBuf.write((byte) ((wchar[offsetWriter] >>> shifts[1]) & 0xFF));
                    } while (++offsetWriter < reserved);
                } while (offsetWriter < totalLen);

            } else {
                // Optimize looping through byte count, since that cannot be
                // estimated

                int[] shifts = getByteShifts(2, needSwap);

                // Starts at 3 bytes per char (one length octet and two data bytes) and doubles
                // when the next char would not fit.
                byte[] bigBuf = new byte[length * 3];
                char[] wchar;
                int bigBufOffset = 0;

                for (int i = 0; i < length; i++) {
                    wchar = converter.convertToChar(new char[] { value[offset + i] }, littleEndian);
                    if ((bigBufOffset + 1 + wchar.length * 2) > bigBuf.length) {
                        // Expand according to usage
                        byte[] temp = bigBuf;
                        bigBuf = new byte[temp.length << 1];
                        System.arraycopy(temp, 0, bigBuf, 0, temp.length);
                    }

                    bigBuf[bigBufOffset++] = (byte) (wchar.length * 2);

                    for (int j = 0; j < wchar.length; j++) {
                        bigBuf[bigBufOffset++] = (byte) ((wchar[j] >>> shifts[0]) & 0xFF);
                        bigBuf[bigBufOffset++] = (byte) ((wchar[j] >>> shifts[1]) & 0xFF);
                    }
                }

                encoderStream.write_octet_array(bigBuf, 0, bigBufOffset);
            }
        }
    }

    /**
     * Adds the bytes written so far into initialOffset before the reset, so get_offset keeps
     * growing across reuse. The end-tag mark is cleared because its offset referred to the old
     * contents. Returns false when no buffer was ever allocated.
     */
    @Override
    protected final boolean resetBufferData() {
        // clear all of the state, so that the stream may be reused without
        // reallocation of memory.
        if (byteBuf != null) {
            initialOffset += byteBuf.getWriteOffset();
            byteBuf.reset();
            endFlagPosition = null;
            return true;
        }
        return false;
    }

    /**
     * Removes the buffer and all marks and resets the offset base to 0; the next write allocates a
     * fresh buffer through align or alignAndReserve.
     */
    @Override
    void clearStreamData() {
        byteBuf = null;
        initialOffset = 0;
        blockSizePosition = null;
        endFlagPosition = null;
    }

    /**
     * Writes nothing when no buffer has been allocated.
     */
    @Override
    public void writeTo(OutputStream stream) throws IOException {
        if (byteBuf != null) {
            byteBuf.flushTo(stream);
        }
    }

    /**
     * Same as writeTo but sends the bytes to a CORBA output stream; nothing is written when no
     * buffer exists.
     */
    @Override
    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream stream) {
        if (byteBuf != null) {
            byteBuf.flushTo(stream);
        }
    }

    /**
     * Returns 0 before the first write allocates a buffer.
     */
    @Override
    public int getSize() {
        return byteBuf == null ? 0 : byteBuf.getSize();
    }

    @Override
    protected byte[] getBuffer() {
        // A copy is returned because the internal buffer may be reused
        return toByteArray();
    }

    @Override
    public ByteBuffer getByteBuffer() {
        return byteBuf;
    }

    // A retried request (ClientRequestImpl.reInvoke) writes into a fresh buffer.
    @Override
    void setByteBuffer(ByteBuffer b) {
        // Both saved positions belong to the previous buffer, so they are cleared together with
        // the swap.
        byteBuf = b;
        blockSizePosition = null;
        endFlagPosition = null;
    }

    // Convert a String to a sequence of bytes in the native encoding, in
    // the same form required for writing strings to the wire. This includes
    // writing the trailing null character.
    @Override
    protected byte[] convertStringToTcsBytes(String value) {
        // Gives the same bytes as the body of write_string, without the length prefix. For
        // example, a 2-byte conversion returns 3 bytes with a final 0.
        byte[] octet = getTcsCConverter().convertToByte(value.toCharArray());
        int octetLen = octet.length;

        byte[] rtnBytes = new byte[octetLen + 1];
        System.arraycopy(octet, 0, rtnBytes, 0, octetLen);
        rtnBytes[rtnBytes.length - 1] = (byte) 0x00;

        return rtnBytes;
    }

    // Signal an end tag to the chunking agent
    @Override
    protected final void writeEndTag(int value) {
        // If the previous end tag is the last thing written, it is
        // rewritten in place; otherwise a new end tag is written
        if (endFlagPosition != null && endFlagPosition.getOffset() == byteBuf.getWriteOffset() - 4) {
            // The earlier end tag takes exactly the 4 bytes before the write offset, e.g. a tag at
            // 40 with the write offset at 44. end_flag overwrites it and no new bytes are added.
            rewriteLong(end_flag, endFlagPosition);
        } else {
            // Saves the new tag's position so that the next end tag written right after it can
            // replace it.
            endFlagPosition = write_long(end_flag, true, true);
        }

    }

    /**
     * Encodes the exception through Utility onto the owning encoder stream.
     */
    public void writeSystemException(SystemException ex) {
        Utility.writeSystemException(ex, encoderStream);
    }

    /**
     * Abstract interfaces and value types are handed to the owning encoder stream to marshal.
     */
    @Override
    public void write_Abstract(java.lang.Object value) {
        encoderStream.write_abstract_interface(value);
    }

    @Override
    public void write_Value(Serializable value) {
        encoderStream.write_value(value);
    }

    // ----------------------- value type support -------------------------
    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
    /**
     * _truncatable_ids returns this shared static array itself.
     */
    private static String _ids[] = { _id };

    @Override
    public String[] _truncatable_ids() {
        return _ids;
    }

    /**
     * Prints the buffer's toString form to standard output, and only after a buffer exists.
     */
    @Override
    public final void printBuffer() {
        if (byteBuf != null) {
            System.out.println(byteBuf.toString());
        }
    }

    /**
     * Java serialization hook: it always logs an FFDC entry and throws NotSerializableException,
     * so ObjectOutputStream cannot write instances.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        NotSerializableException nse = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:1012");
        throw nse;
    }

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
    private static final long serialVersionUID = 0;

}
