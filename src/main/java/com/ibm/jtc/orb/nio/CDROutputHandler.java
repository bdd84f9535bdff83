package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CharToTcsConverter;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;

/**
 * A CDR writer that places data in pooled WsByteBuffers taken from sink, through a
 * WriteBufferHandler created on the first write. Offsets it reports are initialOffset plus the
 * handler's position.
 */
public class CDROutputHandler
    extends CDRWriter
{
    private static final String CLASS = CDROutputHandler.class.getName();

    private static final WsByteBuffer[] NO_BUFFERS = new WsByteBuffer[0];

    /** The buffer handling strategy for this stream. */
    WriteBufferHandler dataHandler;

    /** Source of pooled buffers. */
    final Sink sink;

    /** Position of block size to be rewritten (if known / necessary). */
    private BufferMarker blockSizePosition = null;

    /** Position of end tag flag to be rewritten (if known / necessary). */
    private BufferMarker endFlagPosition = null;

    /**
     * Construct an output handler.
     */
    public CDROutputHandler(Sink sink, EncoderOutputHandler handler)
    {
        super(handler);
        this.sink = sink;
    }

    /**
     * Construct an output handler with the specified encoding version
     * components.
     * 
     * @param orb
     */
    public CDROutputHandler(ORB orb, Sink sink, byte encodingVersionMajor, byte encodingVersionMinor, EncoderOutputHandler handler)
    {
        super(orb, encodingVersionMajor, encodingVersionMinor, handler);
        this.sink = sink;
    }

    /**
     * Construct an output handler with the specified byte order and size.
     * 
     * @param orb
     */
    public CDROutputHandler(ORB orb, Sink sink, boolean littleEndian, int size, EncoderOutputHandler handler)
    {
        super(orb, littleEndian, size, handler);
        this.sink = sink;
    }

    /**
     * Construct an output handler with the specified encoding version
     * components.
     * 
     * @param orb
     */
    public CDROutputHandler(ORB orb, Sink sink,
                            int encodingVersionMajor,
                            int encodingVersionMinor,
                            EncoderOutputHandler handler)
    {
        super(orb, encodingVersionMajor, encodingVersionMinor, handler);
        this.sink = sink;
    }

    public void releaseBuffer()
    {
        // Clearing the field makes repeated calls harmless, and the next write allocates again.
        if (dataHandler != null)
        {
            dataHandler.releaseBuffer();
            dataHandler = null;
        }
    }

    /** Not supported in nio mode. */
    public byte[] toByteArray()
    {
        throw new INTERNAL("This method should not be used in nio mode.");
    }

    /** Return the flipped buffers holding the written data. */
    public WsByteBuffer[] toByteBuffer()
    {
        BufferHandler bufHand = getBufferHandler();
        // The shared empty array is returned when nothing has been written yet.
        return bufHand == null ? NO_BUFFERS : bufHand.getFlippedBuffers();
    }

    protected void pad(int count)
    {
        for (int i = 0; i < count; ++i)
        {
            // Padding bytes go into the current buffer without reserving space.
            dataHandler.getBuffer().put((byte) 0xBD);
        }
    }

    protected final void align(int alignment)
    {
        if (alignment > 1)
        {
            if (dataHandler == null)
            {
                // On first allocation no padding is written.
                allocateBuffer();
            }
            else
            {
                // The mask arithmetic assumes alignment is a power of two. Offset 13 with
                // alignment 4 gives index 1 and pads 3 bytes to reach 16. Offset 12 gives index 0,
                // curPadBytes equals alignment, and nothing is padded. Alignment is measured from
                // the handler's own stream position, not from initialOffset.
                int offset = dataHandler.getStreamPosition();
                int mask = alignment - 1;
                int index = offset & mask;
                int curPadBytes = alignment - index;
                if (curPadBytes != alignment)
                {
                    pad(curPadBytes);
                }
            }
        }
    }

    /**
     * Aligns the stream, makes sure at least one element of the given
     * alignment fits, and returns how many such elements of the requested
     * bytes fit into the current buffer.
     */
    protected final int alignAndReserve(int alignment, int numBytes)
    {
        int remainingAligned = 0;
        if (dataHandler != null)
        {
            align(alignment);
        }
        else
        {
            // buffer hasn't been allocated for writing, yet...
            allocateBuffer();
        }
        remainingAligned = dataHandler.available();
        // When fewer than alignment bytes remain, the stream either ends the current fragment or
        // appends a fresh pooled buffer to the same handler, so one element always fits
        // afterwards.
        if (alignment > remainingAligned)
        {
            // not even one element fits in the remaining space
            if (fragmenting())
            {
                completeFragment(numBytes);
                remainingAligned = dataHandler.available();
            }
            else
            {
                WsByteBuffer buf = sink.getBuffer(bufferSize());
                dataHandler.addNextBuffer(buf);
                remainingAligned = dataHandler.available();
            }
        }
        // This counts whole elements, not bytes. For example, alignment 4, numBytes 10 and 6 bytes
        // available gives min(10,6)/4 = 1. A numBytes below alignment returns 0.
        return Math.min(numBytes, remainingAligned) / alignment;
    }

    protected final void rememberBlockSizePosition()
    {
        blockSizePosition = new BufferMarker();
        dataHandler.mark(blockSizePosition);
    }

    protected final void forgetBlockSizePosition()
    {
        blockSizePosition = null;
    }

    protected final void writeBlockSizeHere(int blockSize)
    {
        if (blockSizePosition == null)
        {
            blockSizePosition = new BufferMarker();
        }
        // checkChunk is false, so writing the size does not itself trigger a chunk start. The
        // marker records where the size sits for a later rewrite.
        write_long(blockSize, false, blockSizePosition);
    }

    protected final void rewriteBlockSize(int bufferPos, int writeHandlerStart)
    {
        // length = current position - mark placed immediately before block
        // size entry
        // subtract 4 bytes so that the block size does not include itself
        // in the count
        int blockSizeEntryPos = blockSizePosition.getStreamPosition();
        int blockSizeSpace = 4;
        int blockEndPos = bufferPos + dataHandler.getStreamPosition()
                          + writeHandlerStart;
        Trc.info(Trc.str(blockSizePosition.getStreamPosition()),
                 Trc.str(bufferPos),
                 Trc.str(dataHandler.getStreamPosition()),
                 Trc.str(writeHandlerStart),
                 CLASS,
                 "rewriteBlockSize:235");
        int blockContentStart = blockSizeEntryPos + blockSizeSpace;
        // The block size excludes its own 4 bytes. For an entry at 8 and an end at 40, content
        // starts at 12 and the size is 28. rememberBlockSizePosition must have run first, or the
        // marker is null.
        int blockSize = blockEndPos - blockContentStart;

        rewriteLong(blockSize, blockSizePosition);
        Trc.info("block length: ", Trc.hex(blockSize), CLASS, "rewriteBlockSize:238");
    }

    protected final void clearEndFlagMarker()
    {
        endFlagPosition = null;
    }

    protected final void allocateBuffer()
    {
        // The buffer byte order is fixed here from the stream's endianness. writeShort and
        // writeLong rely on it.
        dataHandler = new CDRWriteHandler(orb, sink, bufferSize());
        dataHandler.setByteOrder(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /** Create an input stream from this stream's data. */
    public InputStream create_input_stream()
    {
        // The input stream reads read-only flipped views of the written data; it is empty when
        // nothing was written.
        WsByteBuffer[] buffers = dataHandler == null ? NO_BUFFERS : dataHandler.getFlippedReadOnlyBuffers();

        final BufferHandler handler = new SimpleBufferHandler(orb, null, buffers);
        // The input handler is constructed inside doPrivileged.
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputHandler(handler);
            }
        });
    }

    public void write_octet(byte value)
    {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);
        writeByte(value, null);
    }

    // For places where we write a place holder
    // and then have to rewrite it later.
    public final Object writePlaceHolderOctet(byte value)
    {
        // This writes at the current position with no padding, chunk check or reservation. The
        // caller must have room, and a handler must already exist.
        return writeByte(value, new BufferMarker());
    }

    public final void rewriteOctet(byte value, Object placeHolder)
    {
        checkPadding();
        put(value, (BufferMarker) placeHolder);
    }

    // convenience method because all rewrite operations
    // are going to call this same bit of code each time.
    private void put(byte value, BufferMarker placeHolder)
    {
        dataHandler.getBuffers()[placeHolder.getArrayIndex()].put(placeHolder.getBufferIndex(),
                                                                  value);
    }

    // convenience method because all rewrite operations
    // are going to call this same bit of code each time.
    public void put(int value, BufferMarker placeHolder)
    {
        // This is an absolute write in the buffer's byte order. It overwrites bytes already
        // written and leaves the position unchanged.
        dataHandler.getBuffers()[placeHolder.getArrayIndex()].putInt(placeHolder.getBufferIndex(),
                                                                     value);
    }

    BufferMarker writeByte(byte value, BufferMarker placeHolder)
    {
        if (placeHolder != null)
            dataHandler.mark(placeHolder);
        dataHandler.getBuffer().put(value);
        return placeHolder;
    }

    protected final void writeBoolean(boolean value)
    {
        write_octet(booleanToByte(value));
    }

    // For places where we write a place holder
    // and then have to rewrite it later.
    public final Object writePlaceHolderBoolean(boolean value)
    {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);
        // Unlike writePlaceHolderOctet, this reserves first, so the marker points at a byte that
        // is actually inside a buffer.
        return writeByte((byte) (value ? 1 : 0), new BufferMarker());
    }

    public final void rewriteBoolean(boolean value, Object placeHolder)
    {
        rewriteOctet((byte) (value ? 1 : 0), placeHolder);
    }

    // Callers are responsible for alignment; the value is written
    // at the current buffer position.
    protected final void writeShort(int value, boolean littleEnd)
    {

        // The assertion runs only when assertions are enabled.
        assert (littleEnd == littleEndian);
        checkPadding();
        // The buffer byte order is set on allocation and is
        // assumed to match the stream's byte order.
        dataHandler.getBuffer().putShort((short) (value));
    }

    // Callers are responsible for alignment; the value is written
    // at the current buffer position.
    protected final void writeLong(int value, boolean littleEnd)
    {
        assert (littleEnd == littleEndian);
        checkPadding();
        dataHandler.getBuffer().putInt(value);
    }

    /**
     * This overwrites a value already in place, so it skips padding, chunk and alignment checks.
     */
    private final void writeLong(int value, boolean littleEndian, BufferMarker placeHolder)
    {
        assert (littleEndian == this.littleEndian);
        put(value, placeHolder);
    }

    // Callers are responsible for alignment; the value is written
    // at the current buffer position.
    protected final void writeLongLong(long value, boolean littleEnd)
    {
        assert (littleEnd == littleEndian);
        checkPadding();
        dataHandler.getBuffer().putLong(value);
    }

    public void write_wchar(char value)
    {
        // byte-oriented methods assume output stream is TCS-W
        CharToTcsConverter tcsWConverter = getTcsWConverter();
        char[] bytes = tcsWConverter.convertToChar(new char[]{value},
                                                   littleEndian);
        // use need, not endianness of our stream as parameter
        boolean swap = tcsWConverter.needToSwap(littleEndian);
        int numChars = bytes.length;
        int numBytes = 2 * numChars;
        boolean reserveMore = false;

        checkPadding();
        checkChunkStart();
        int numBlocks;
        if (isPreGiop12())
        {
            // throwing DataConversionException as per Java to IDL mapping
            if (numChars > 1)
                throw new DATA_CONVERSION(
                                          "Character doesn't map to negotiated transmission char set - (wchar) single IDL char > 1 byte when encoded in TCS",
                                          1330446337,
                                          CompletionStatus.COMPLETED_NO);
            numBlocks = alignAndReserve(2, numBytes);
        }
        else
        {
            // GIOP 1.2 prefixes the wchar with a 1-byte length mark
            numBlocks = alignAndReserve(1, numBytes + 1);
            // The mark is the content length in bytes, not characters. For example, one UTF-16
            // unit gives mark 2 followed by 2 content bytes.
            dataHandler.getBuffer().put((byte)numBytes);
            // if only the mark fitted, reserve again before the content
            reserveMore = --numBlocks == 0;
        }

        // Each wire byte comes from element indexByte/2, shifted by shifts[indexByte % 2], so
        // swapping byte order only changes the shift table. The outer loop reserves again whenever
        // the inner loop has used up the reserved count. Pre-GIOP 1.2 reserves one 2-byte element
        // first (count 1), writes one byte, then reserves one more byte for the second.
        int[] shifts = getByteShifts(2, swap);
        int indexByte = 0;
        do
        {
            if (reserveMore)
                numBlocks += alignAndReserve(1, numBytes - indexByte);
            do
            {
                dataHandler.getBuffer().put((byte)((bytes[indexByte / 2] >>> shifts[indexByte % 2]) & 0xff));

            } while (++indexByte < numBlocks);
            reserveMore = true;
        } while (indexByte < numBytes);
    }

    public void write_short(short value)
    {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2);
        writeShort(value, littleEndian);
    }

    public void write_ushort(short value)
    {
        write_short(value);
    }

    public void write_long(int value)
    {
        write_long(value, true);
    }

    public final void write_long(int value, boolean checkChunk)
    {
        checkPadding();
        if (checkChunk)
            checkChunkStart();
        alignAndReserve(4, 4);
        writeLong(value, littleEndian);
    }

    public final void rewriteLong(int value, Object placeHolder)
    {
        writeLong(value, littleEndian, (BufferMarker) placeHolder);
    }

    // For places where we write a place holder
    // and then have to rewrite it later.
    public final Object writePlaceHolderLong(int value)
    {
        return write_long(value, false, new BufferMarker());
    }

    private BufferMarker write_long(int value, boolean checkChunk, BufferMarker placeHolder)
    {
        checkPadding();
        if (checkChunk)
            checkChunkStart();
        alignAndReserve(4, 4);
        if (placeHolder != null)
            dataHandler.mark(placeHolder);
        writeLong(value, littleEndian);
        return placeHolder;
    }

    public void write_ulong(int value)
    {
        write_long(value);
    }

    public void write_longlong(long value)
    {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8);
        writeLongLong(value, littleEndian);
    }

    public void write_string(String value)
    {
        // throw if string value is null
        // do BEFORE chunking
        if (null == value)
            throw new BAD_PARAM(
                                "Null Param (2) - string",
                                1229124098,
                                CompletionStatus.COMPLETED_MAYBE);

        // byte-oriented methods assume output stream is TCS-C
        byte[] bytes = getTcsCConverter().convertToByte(value.toCharArray());
        int numBlocks = bytes.length;
        int numBytes = 4 + numBlocks + 1;
        checkPadding();
        checkChunkStart();
        // This reserves a 4-aligned slot before writeLong, which neither aligns nor reserves. An
        // empty string skips the loop and writes length 1 plus the terminator.
        alignAndReserve(4, numBytes);

        // unlike with wchar, the serialized count includes the
        // string terminator
        writeLong(numBlocks + 1, littleEndian);
        
        int len = (numBlocks);

        for (int numWritten = 0; numWritten < len;)
        {
            // Reserving one extra byte accounts for the terminator. If content and terminator both
            // fit, fit is reduced by one, so the loop never writes the terminator and fit never
            // exceeds the bytes left.
            int fit = alignAndReserve(1, len - numWritten + 1);
            // if the content and the terminator would both fit,
            // hold back the terminator's byte for the final write
            if ((fit + numWritten) == (len + 1))
                --fit;
            dataHandler.getBuffer().put(bytes, numWritten, Math.min(fit, len-numWritten));
            numWritten += fit;
        }

        // The terminator is reserved on its own, so it can start a new buffer or fragment. For
        // "abc" the wire form is length 4, then 'a','b','c',0: 8 bytes after alignment.
        alignAndReserve(1, 1);
        dataHandler.getBuffer().put((byte)0);
    }

    public void write_wstring(String value)
    {
        // throw if string value is null
        // do BEFORE chunking
        if (null == value)
            throw new BAD_PARAM(
                                "Null Param (3) - wstring",
                                1229124099,
                                CompletionStatus.COMPLETED_MAYBE);

        CharToTcsConverter tcsWConverter = getTcsWConverter();
        char[] bytes = tcsWConverter.convertToChar(value.toCharArray(),
                                                   littleEndian);
        // use need, not endianness of our stream as parameter
        boolean swap = tcsWConverter.needToSwap(littleEndian);
        int numChars = bytes.length;

        if (isPreGiop12())
        {
            // Pre-GIOP 1.2 counts characters plus the terminator: "ab" is sent as 3, then 4
            // content bytes, then a 2-byte zero. write_long already does the padding, chunk and
            // alignment work.
            write_long(numChars + 1); // include terminator, marker is size
        }
        else
        {
            int numBytes = 2 * numChars;
            checkPadding();
            checkChunkStart();
            alignAndReserve(4, 4 + numBytes);
            // GIOP 1.2 sends the length in bytes, not characters
            writeLong(numBytes, littleEndian);
        }

        byte[] _buf = ByteBuffer.ZERO_BYTE_ARRAY;
        int fit;
        for (int charsWritten = 0; charsWritten < numChars; charsWritten += fit)
        {
            // fit is the number of 2-byte characters that fit in the current buffer, at least one
            // once alignAndReserve has made room.
            fit = alignAndReserve(2, (numChars - charsWritten) * 2);

            int numBytesToWrite = fit * 2;
            // _buf starts empty and grows only when a chunk needs more room, so later, smaller
            // chunks reuse it.
            if (_buf.length < numBytesToWrite)
            {
                _buf = new byte[numBytesToWrite];
            }

            int k = 0;                
            for (int i = 0; i < fit; i++) {
                char ch = bytes[charsWritten + i];
                // Each pair is staged high byte first. The swap below reverses every pair when the
                // code set needs the other order.
                _buf[k++] = (byte) ((ch >>> 8) & 0xFF);
                _buf[k++] = (byte) (ch & 0xff);
            }
            // byte reverse each pair if needed
            if (swap) {
                int len1 = numBytesToWrite;
                for (int i = 0; i < len1; i += 2) {
                    int b1 = i + 1;
                    byte tmp = _buf[i];
                    _buf[i] = _buf[b1];
                    _buf[b1] = tmp;
                }
            }                
            dataHandler.getBuffer().put(_buf, 0, numBytesToWrite);
        }

        if (isPreGiop12())
        {
            write_short((short)0); // string terminator
        }
    }

    public void write_octet_array(byte[] value, int offset, int length)
    {
        write_octet_array(value, offset, length, true);
    }

    public void write_octet_array(byte[] value,
                                  int offset,
                                  int length,
                                  boolean checkChunk)
    {
        // The whole remainder is reserved each time.
        writeOctetArrayPiece(value, offset, length, checkChunk, length);
    }

    /**
     * Writes the octets in pieces that fit into the current buffer;
     * fragmentOffset is the number of octets the request reserves for.
     */
    public final void writeOctetArrayPiece(byte[] value,
                                           int offset,
                                           int length,
                                           boolean checkChunk,
                                           int fragmentOffset)
    {
        if (value == null)
            throw new BAD_PARAM("Null Param (4) - octet array",
                                1229124100,
                                CompletionStatus.COMPLETED_MAYBE);
        // A zero-length array writes nothing and skips the chunk check. A null array fails before
        // any state changes.
        if (length > 0)
        {
            checkPadding();
            if (checkChunk)
                checkChunkStart();
            int bytesWritten = 0;
            while (bytesWritten < length)
            {
                // This reserves for fragmentOffset minus what is written. The clamp below stops a
                // reservation larger than the data from reading past length.
                int numBlocksToWrite = fragmentOffset;
                int numBlocks =
                    alignAndReserve(1,
                                    numBlocksToWrite
                                        - (bytesWritten));
                numBlocks =
                    Math.min(numBlocks, length
                                        - bytesWritten);
                dataHandler.getBuffer().put(value, offset + bytesWritten, numBlocks);
                bytesWritten += numBlocks;
            }
        }
    }

    public int get_offset(boolean checkChunk)
    {
        int streamPosition = initialOffset;
        if (dataHandler != null)
        {
            if (checkChunk)
            {
                checkChunkStart();
            }
            // Before any buffer exists, this returns initialOffset without a chunk check.
            streamPosition += dataHandler.getStreamPosition();
        }

        return streamPosition;
    }

    private CharToTcsConverter getTcsCConverter()
    {
        if (tcsCConverter == null)
        {
            int tcsCCode = getTcsC();
            // Zero means no code set was negotiated, and the default code set applies.
            if (tcsCCode == 0)
                tcsCCode = 65537; // default char code set
            tcsCConverter = CharToTcsConverter.getConverter(tcsCCode);
            // The converter is cached for the stream's lifetime. It must be byte-oriented, because
            // strings and chars are written byte by byte.
            if (!tcsCConverter.isByteOriented())
                throw new INTERNAL(
                                   "non-byte-oriented char code set specified",
                                   1229125042,
                                   CompletionStatus.COMPLETED_NO);
        }
        return tcsCConverter;
    }

    private CharToTcsConverter getTcsWConverter()
    {
        if (tcsWConverter == null)
        {
            int tcsWCode = getTcsW();
            // Unlike the char code set, there is no default for wide characters, so zero fails the
            // call.
            if (tcsWCode == 0)
                throw new INV_OBJREF(
                                     "wchar code set support not specified",
                                     1330446338,
                                     CompletionStatus.COMPLETED_NO);

            tcsWConverter = CharToTcsConverter.getConverter(tcsWCode);
            if (tcsWConverter.isByteOriented())
                throw new INTERNAL(
                                   "byte-oriented wchar code set specified",
                                   1229125044,
                                   CompletionStatus.COMPLETED_NO);
        }
        return tcsWConverter;
    }

    public void write_char(char value)
    {
        // byte-oriented methods assume output stream is TCS-C
        byte[] bytes = getTcsCConverter().convertToByte(new char[]{value});

        // throwing DataConversionException as per Java to IDL mapping
        if (bytes.length > 1)
            throw new DATA_CONVERSION(
                                      "Character doesn't map to negotiated transmission char set - (char) single IDL char > 1 byte when encoded in TCS",
                                      1330446337,
                                      CompletionStatus.COMPLETED_NO);
        write_octet(bytes[0]);
    }

    public void write_char_array(char[] value, int offset, int length)
    {
        // byte-oriented methods assume output stream is TCS-C
        if (value == null)
            throw new BAD_PARAM("Null Param (8) - char array",
                                1229124104,
                                CompletionStatus.COMPLETED_MAYBE);

        CharToTcsConverter tcsCConverter = getTcsCConverter();
        byte[] bytes = null;
        // The whole array converts without a copy. A slice is copied first so only length
        // characters are converted.
        if ((offset == 0) && (length == value.length))
        {
            bytes = tcsCConverter.convertToByte(value);
        }
        else
        {
            char[] tmp = new char[length];
            System.arraycopy(value, offset, tmp, 0, length);
            bytes = tcsCConverter.convertToByte(tmp);
        }

        // throwing DataConversionException as per Java to IDL mapping
        if (bytes.length > length)
            throw new DATA_CONVERSION(
                                      "Character doesn't map to negotiated transmission char set",
                                      1330446337,
                                      CompletionStatus.COMPLETED_NO);

        if (length > 0)
        {
            checkPadding();
            checkChunkStart();
            int numBytesWritten = 0;
            while (numBytesWritten < length)
            {
                int numBytesToWrite =
                    alignAndReserve(1, length
                                       - numBytesWritten);
                // Characters are sent one byte each, so length equals the byte count.
                dataHandler.getBuffer().put(bytes, numBytesWritten, numBytesToWrite);
                numBytesWritten += numBytesToWrite;
            }
        }
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        // byte-oriented methods assume output stream is TCS-W
        if (value == null)
            throw new BAD_PARAM("Null Param (9) - wchar array",
                                1229124105,
                                CompletionStatus.COMPLETED_MAYBE);

        if (length > 0)
        {
            CharToTcsConverter tcsWConverter = getTcsWConverter();
            // use need, not endianness of our stream as parameter
            boolean swap = tcsWConverter.needToSwap(littleEndian);

            // Pre-GIOP1.2 write wchar array just extensions of shorts
            if (isPreGiop12())
            {
                char[] bytes = null;
                if ((offset == 0) && (length == value.length))
                {
                    bytes = tcsWConverter.convertToChar(value,
                                                        littleEndian);
                }
                else
                {
                    char[] tmp = new char[length];
                    System.arraycopy(value, offset, tmp, 0, length);
                    bytes = tcsWConverter.convertToChar(tmp,
                                                        littleEndian);
                }

                // throwing DataConversionException as per Java to IDL mapping
                if (bytes.length > length)
                    throw new DATA_CONVERSION(
                                              "Character doesn't map to negotiated transmission char set - wchar array",
                                              1330446337,
                                              CompletionStatus.COMPLETED_NO);

                int[] shifts = getByteShifts(2, swap);
                int numChars = length;
                int numCharsWritten = 0;
                int numCharsReserved = 0;
                do
                {
                    // numCharsReserved accumulates across buffers. The inner loop writes exactly
                    // the 2-byte characters reserved so far.
                    numCharsReserved += alignAndReserve(2, (numChars - numCharsWritten) * 2);
                    do
                    {
                        dataHandler.getBuffer().put(
                                                    (byte)((bytes[numCharsWritten] >>> shifts[0])
                                                           & 0x0FF));
                        dataHandler.getBuffer().put(
                                                    (byte)((bytes[numCharsWritten] >>> shifts[1])
                                                           & 0x0FF));
                    } while (++numCharsWritten < numCharsReserved);

                } while (numCharsWritten < numChars);
            }
            else
            {
                // GIOP 1.2: each wchar is a 1-byte length mark followed by
                // its content; build it in a byte array and write that

                int[] shifts = getByteShifts(2, swap);
                // length*3 covers one mark byte plus one 2-byte unit per character. The array
                // doubles when a character converts to more units.
                byte[] buffer = new byte[length * 3]; // room for conversion
                int indexBytePtr = 0;

                for (int indexChar = 0; indexChar < length; indexChar++)
                {
                    char[] chars = new char[1];
                    chars[0] = value[offset + indexChar];
                    char[] bytes = null;
                    bytes = tcsWConverter.convertToChar(chars, littleEndian);

                    int numCharsToWrite = bytes.length;

                    // two bytes per converted element
                    int numBytesToWrite = 2 * numCharsToWrite;

                    // grow the array if the mark and content don't fit
                    if ((indexBytePtr + (numBytesToWrite + 1)) > buffer.length)
                    {
                        byte[] temp = buffer;
                        buffer = new byte[buffer.length * 2];
                        System.arraycopy(temp, 0, buffer, 0, temp.length);
                    }

                    buffer[indexBytePtr++] = (byte)numBytesToWrite;

                    for (int numCharsWritten = 0; numCharsWritten
                                                  < numCharsToWrite; numCharsWritten++)
                    {
                        buffer[indexBytePtr++] = (byte)((bytes[numCharsWritten] >>> shifts[0]) & 0x0FF);
                        buffer[indexBytePtr++] = (byte)((bytes[numCharsWritten] >>> shifts[1]) & 0x0FF);
                    }
                }

                // Written as octets, with no 2-byte alignment in GIOP 1.2.
                write_octet_array(buffer, 0, indexBytePtr);
            }
        }
    }

    protected final boolean resetBufferData()
    {
        if (dataHandler != null)
        {
            // offsets in dataHandler are relative to the start of its
            // buffers, so initialOffset has to reflect the end of the
            // content of the old buffers dataHandler is holding.
            initialOffset += dataHandler.getStreamPosition();
            dataHandler.releaseBuffer();
            dataHandler = null;
            // The marker refers to buffers just released, so a later end tag must not rewrite
            // through it. The method returns whether anything was released.
            endFlagPosition = null;
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Send out the buffers of the current fragment. */
    protected void sendFragment()
    {
        try
        {
            getCDRWriteHandler().flush();
        }
        catch (IOException ioe)
        {
            // IOException is reported as MARSHAL with COMPLETED_NO.
            throw new MARSHAL(
                              "Error sending fragment",
                              1229125873,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /** Write the buffered data to the specified stream. */
    public void writeTo(OutputStream s)
        throws IOException
    {
        if (dataHandler != null)
            dataHandler.flushTo(s);
    }

    /** Write buffer to the specified non-IIOP target output. */
    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream s)
    {
        if (dataHandler != null)
            dataHandler.flushTo(s);
    }

    /**
     * Return the number of bytes required to hold the written data.
     * 
     * @return the number of bytes required to hold the written data
     *         (non-negative)
     */
    public int getSize()
    {
        return dataHandler == null ? 0 : dataHandler.getSize();
    }

    protected byte[] getBuffer()
    {
        // This always throws INTERNAL through toByteArray.
        return toByteArray();
    }

    public BufferHandler getBufferHandler()
    {
        return dataHandler;
    }

    /** The offset the handler's first byte has in the stream (for a writer taking over). */
    int getInitialOffset()
    {
        return initialOffset;
    }

    /** Whether the body's 8 byte alignment is still to be written (for a writer taking over). */
    boolean isPaddingPending()
    {
        return paddingPending;
    }

    protected CDRWriteHandler getCDRWriteHandler()
    {
        return (CDRWriteHandler)dataHandler;
    }

    /** Convert the string to zero-terminated TCS-C bytes. */
    protected byte[] convertStringToTcsBytes(String value)
    {
        byte[] bytes = getTcsCConverter().convertToByte(value.toCharArray());
        byte[] returnBytes = new byte[bytes.length + 1]; // terminate with zero
        System.arraycopy(bytes, 0, returnBytes, 0, bytes.length);
        returnBytes[returnBytes.length - 1] = 0;
        return returnBytes;
    }

    protected final void writeEndTag(int end_tag)
    {
        // The flag is rewritten in place only when it is the last 4 bytes written. Otherwise a new
        // long is written and the same marker object is moved to it.
        if (endFlagPosition != null
            && endFlagPosition.getStreamPosition() == dataHandler.getStreamPosition() - 4)
        {
            // if we just wrote the end flag, simply rewrite it
            // - no need to reposition the buffer
            rewriteLong(end_flag, endFlagPosition);
        }
        else
        {
            if (endFlagPosition == null)
            {
                endFlagPosition = new BufferMarker();
            }
            write_long(end_flag, true, endFlagPosition);
        }
    }

    /**
     * @see org.omg.CORBA.DataOutputStream#write_Abstract(java.lang.Object)
     */
    public void write_Abstract(Object value)
    {
        write_abstract_interface(value);
    }

    public void write_Value(Serializable value)
    {
        write_value(value);
    }

    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";

    private static String[] _ids = new String[]
    { _id };

    private static final long serialVersionUID = 0L;

    public String[] _truncatable_ids()
    {
        return _ids;
    }

    /** Debugging aid: renders the buffered data as hex. */
    public final void printBuffer()
    {
        if (dataHandler != null)
        {
            WsByteBuffer[] buffers = dataHandler.getFlippedBuffers();
            ByteBufferUtils.bytesToHexString(buffers);
            // The flipped array obtained above is released after formatting.
            WsByteBufferUtils.releaseBufferArray(buffers);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Java serialization of this stream always fails. The exception is logged through ffdc
        // before being thrown.
        NotSerializableException e = new NotSerializableException(getClass().getName());
        Trc.ffdc(e, CLASS, "writeObject:912");
        throw e;
    }

}
