package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CharToTcsConverter;
import com.ibm.rmi.iiop.IDRWriter;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.portable.InputStream;

/**
 * Writes the IDR ("schema") encoding into pooled buffers taken from a sink, for a partner that
 * asked for it: it takes over from the CDR output handler of the same stream, keeping what that
 * wrote. The value logic is IDRWriter's; this class places the bytes. In a message header (mode
 * 1) primitives are aligned as in CDR; in the IDR body they are not, only chunk lengths are (4
 * bytes). Lengths of strings and indirections are zigzag varints.
 */
public class IDROutputHandler extends IDRWriter
{
    private static final String CLASS = IDROutputHandler.class.getName();
    private static final long serialVersionUID = 0L;

    private final EncoderOutputHandler owner;

    /** The buffers written to; made on the first write. */
    private WriteBufferHandler dataHandler;

    private final Sink sink;

    /** Where the length of the open chunk is to be written once known. */
    private BufferMarker blockSizePosition = null;

    /** Scratch space for one number. */
    private final byte[] tempData = new byte[10];

    public IDROutputHandler(CDROutputHandler cdr, EncoderOutputHandler owner)
    {
        super(cdr.orb(), cdr.littleEndian(), 0, owner);
        this.owner = owner;
        this.sink = cdr.sink;
        this.dataHandler = cdr.dataHandler;
        this.initialOffset = cdr.getInitialOffset();
        this.typeMap = cdr.getTypeMap();
        this.paddingPending = cdr.isPaddingPending();
        setMode(cdr.getMode());
        setCodeSets(cdr.getTcsC(), cdr.getTcsW());
        setGIOPVersions(cdr.getGIOPMajor(), cdr.getGIOPMinor(), cdr.getPartnerMajor(), cdr.getPartnerMinor(),
                        cdr.getPartnerExtended(), cdr.getStreamFormatVersion(), !cdr.isFragmentable());
    }

    // -------------------------- buffers --------------------------

    public void releaseBuffer()
    {
        if (dataHandler != null)
        {
            dataHandler.releaseBuffer();
            dataHandler = null;
        }
    }

    public byte[] toByteArray()
    {
        return WsByteBufferUtils.asByteArray(toByteBuffer());
    }

    public WsByteBuffer[] toByteBuffer()
    {
        return dataHandler == null ? new WsByteBuffer[0] : dataHandler.getFlippedBuffers();
    }

    public BufferHandler getBufferHandler()
    {
        return dataHandler;
    }

    protected void allocateBuffer()
    {
        dataHandler = new CDRWriteHandler(orb, sink, bufferSize());
        dataHandler.setByteOrder(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /** The body starts on an 8 byte boundary, once, before its first data. */
    protected void checkPadding()
    {
        if (dataHandler == null)
            allocateBuffer();
        if (paddingPending)
        {
            paddingPending = false;
            align(8);
            owner.bodyStarts();
        }
    }

    protected void pad(int n)
    {
        for (int i = 0; i < n; i++)
            dataHandler.getBuffer().put((byte) 0);
    }

    /** Aligns to a boundary of amount (a power of two), counted from the handler's first byte. */
    protected final void align(int amount)
    {
        if (amount <= 1)
            return;
        if (dataHandler == null)
        {
            allocateBuffer();
            return;
        }
        int n = dataHandler.getStreamPosition() & (amount - 1);
        if (n != 0)
            pad(amount - n);
    }

    /**
     * Returns how many whole units of size amount may be written now (at most n / amount). When
     * not even one fits, the fragment is completed (when fragmenting) or a new buffer is taken.
     */
    protected final int alignAndReserve(int amount, int n)
    {
        if (dataHandler != null)
            align(amount);
        else
            allocateBuffer();
        if (amount > dataHandler.available())
            makeRoom(n);
        return Math.min(n, dataHandler.available()) / amount;
    }

    private void makeRoom(int size)
    {
        if (fragmenting())
            completeFragment(size);
        else
            dataHandler.addNextBuffer(sink.getBuffer(Math.max(size, bufferSize())));
    }

    /** Room for size bytes in one piece (a value that may be rewritten in place). */
    private void reserveContiguous(int alignment, int size)
    {
        checkPadding();
        align(alignment);
        if (dataHandler.available() < size)
            makeRoom(size);
    }

    /** Writes len bytes; they may be split over buffers, as the reader allows. */
    private void writeBytes(byte[] b, int off, int len)
    {
        checkPadding();
        int done = 0;
        while (done < len)
        {
            int n = alignAndReserve(1, len - done);
            dataHandler.getBuffer().put(b, off + done, n);
            done += n;
        }
    }

    private BufferMarker here()
    {
        BufferMarker m = new BufferMarker();
        dataHandler.mark(m);
        return m;
    }

    private void putAt(BufferMarker m, byte[] b, int len)
    {
        WsByteBuffer buf = dataHandler.getBuffers()[m.getArrayIndex()];
        for (int i = 0; i < len; i++)
            buf.put(m.getBufferIndex() + i, b[i]);
    }

    // -------------------------- chunk lengths --------------------------

    protected final void rememberBlockSizePosition()
    {
        blockSizePosition = here();
    }

    protected final void forgetBlockSizePosition()
    {
        blockSizePosition = null;
    }

    protected final void writeBlockSizeHere(int blockSize)
    {
        // Chunk lengths are 4-aligned in IDR too.
        reserveContiguous(4, 4);
        blockSizePosition = here();
        writeNumber(blockSize & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, null);
    }

    protected final void rewriteBlockSize(int fragmentCleanupSize, int blockCleanupSize)
    {
        // The length counts from the first byte after the 4-byte length field.
        int blockSizeBase = blockSizePosition.getStreamPosition() + 4;
        int blockSize = fragmentCleanupSize + dataHandler.getStreamPosition() + blockCleanupSize - blockSizeBase;
        rewriteLong(blockSize, blockSizePosition);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "block length: ", Trc.hex(blockSize), CLASS, "rewriteBlockSize:226");
    }

    /** IDR ends a value with one octet and keeps no end-tag position, so there is none to clear. */
    protected final void clearEndFlagMarker()
    {
    }

    public InputStream create_input_stream()
    {
        final BufferHandler handler = new SimpleBufferHandler(orb, null,
            dataHandler == null ? new WsByteBuffer[0] : dataHandler.getFlippedReadOnlyBuffers());
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                EncoderInputHandler in = new EncoderInputHandler(handler);
                in.switchIfSchemaEnabled(orb, getPartnerExtended());
                return in;
            }
        });
    }

    // -------------------------- primitives --------------------------

    public void write_octet(byte value)
    {
        write_octet(value, false);
    }

    public final Object writePlaceHolderOctet(byte placeHolder)
    {
        return write_octet(placeHolder, true);
    }

    public final void rewriteOctet(byte value, Object placeHolder)
    {
        putAt((BufferMarker) placeHolder, new byte[] { value }, 1);
    }

    private BufferMarker write_octet(byte value, boolean remember)
    {
        checkPadding();
        alignAndReserve(1, 1);
        BufferMarker m = remember ? here() : null;
        dataHandler.getBuffer().put(value);
        return m;
    }

    protected final void writeBoolean(boolean value)
    {
        write_octet(booleanToByte(value), false);
    }

    public final Object writePlaceHolderBoolean(boolean placeHolder)
    {
        return write_octet(booleanToByte(placeHolder), true);
    }

    public final void rewriteBoolean(boolean value, Object placeHolder)
    {
        putAt((BufferMarker) placeHolder, new byte[] { booleanToByte(value) }, 1);
    }

    /**
     * Puts the numOfBytes low bytes of value into tempData, least significant first when
     * increment is 1, and writes them at the marker (or at the current position).
     */
    private void writeNumber(long value, int numOfBytes, int increment, BufferMarker position)
    {
        int n = increment == 1 ? 0 : numOfBytes - 1;
        for (int i = 0; i < numOfBytes; i++, n += increment)
        {
            tempData[n] = (byte) (value & 0xFF);
            value >>>= 8;
        }
        if (position != null)
        {
            putAt(position, tempData, numOfBytes);
        }
        else if (getMode() == 1)
        {
            // header data: aligned and in one piece, as in CDR
            reserveContiguous(numOfBytes, numOfBytes);
            dataHandler.getBuffer().put(tempData, 0, numOfBytes);
        }
        else
        {
            writeBytes(tempData, 0, numOfBytes);
        }
    }

    protected final void writeShort(int value, boolean reverseOrder)
    {
        checkPadding();
        writeNumber(value & 0x0000FFFF, 2, reverseOrder ? 1 : -1, null);
    }

    protected final void writeLong(int value, boolean reverseOrder)
    {
        checkPadding();
        writeNumber(value & 0xFFFFFFFFL, 4, reverseOrder ? 1 : -1, null);
    }

    /** Two longs, low word first when little-endian. */
    protected final void writeLongLong(long value, boolean reverseOrder)
    {
        if (reverseOrder)
        {
            writeLong((int) value, true);
            writeLong((int) (value >>> 32), true);
        }
        else
        {
            writeLong((int) (value >>> 32), false);
            writeLong((int) value, false);
        }
    }

    public void write_long(int value)
    {
        writeLong(value, littleEndian);
    }

    public final void write_long(int value, boolean doCheckChunk)
    {
        // IDR starts no chunk on data, so both forms are the same.
        writeLong(value, littleEndian);
    }

    public void write_ulong(int value)
    {
        writeLong(value, littleEndian);
    }

    public final Object writePlaceHolderLong(int placeHolder)
    {
        reserveContiguous(getMode() == 1 ? 4 : 1, 4);
        BufferMarker m = here();
        writeNumber(placeHolder & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, null);
        return m;
    }

    public final void rewriteLong(int value, Object placeHolder)
    {
        writeNumber(value & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, (BufferMarker) placeHolder);
    }

    public void write_longInVarint(int value)
    {
        int v = (value << 1) ^ (value >> 31);
        int n = 0;
        while ((v & ~0x7F) != 0)
        {
            tempData[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tempData[n++] = (byte) v;
        writeBytes(tempData, 0, n);
    }

    public void write_longlongInVarint(long value)
    {
        long v = (value << 1) ^ (value >> 63);
        int n = 0;
        while ((v & ~0x7FL) != 0)
        {
            tempData[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tempData[n++] = (byte) v;
        writeBytes(tempData, 0, n);
    }

    // -------------------------- char / wchar --------------------------

    public void write_char(char value)
    {
        byte[] b = getTcsCConverter().convertToByte(new char[] { value });
        if (b.length > 1)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - "
                                      + "(char) single IDL char > 1 byte when encoded in TCS", 1330446337,
                                      CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    public void write_char_array(char[] value, int offset, int length)
    {
        if (null == value)
            throw new BAD_PARAM("Null Param (8) - char array", 1229124104, CompletionStatus.COMPLETED_MAYBE);
        for (int i = 0; i < length; i++)
            write_char(value[offset + i]);
    }

    /** Before GIOP 1.2 a wchar is two octets; from 1.2 an octet with its byte count, then its bytes. */
    public void write_wchar(char value)
    {
        CharToTcsConverter converter = getTcsWConverter();
        char[] wchar = converter.convertToChar(new char[] { value }, littleEndian);
        if (isPreGiop12())
        {
            if (wchar.length > 1)
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - "
                                          + "(wchar) single IDL char > 1 byte when encoded in TCS", 1330446337,
                                          CompletionStatus.COMPLETED_NO);
        }
        else
        {
            write_octet((byte) (wchar.length << 1));
        }
        byte[] bytes = wcharBytes(wchar, converter.needToSwap(littleEndian));
        writeBytes(bytes, 0, bytes.length);
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        if (null == value)
            throw new BAD_PARAM("Null Param (9) - wchar array", 1229124105, CompletionStatus.COMPLETED_MAYBE);
        for (int i = 0; i < length; i++)
            write_wchar(value[offset + i]);
    }

    private static byte[] wcharBytes(char[] wchar, boolean needSwap)
    {
        int[] shifts = getByteShifts(2, needSwap);
        byte[] bytes = new byte[wchar.length << 1];
        for (int i = 0; i < wchar.length; i++)
        {
            bytes[2 * i] = (byte) ((wchar[i] >>> shifts[0]) & 0xFF);
            bytes[2 * i + 1] = (byte) ((wchar[i] >>> shifts[1]) & 0xFF);
        }
        return bytes;
    }

    // -------------------------- string / wstring --------------------------

    /** The length (with the terminating null), then the bytes and the null. */
    public void write_string(String value)
    {
        if (null == value)
            throw new BAD_PARAM("Null Param (2) - string", 1229124098, CompletionStatus.COMPLETED_MAYBE);
        byte[] bytes = convertStringToTcsBytes(value);
        if (getMode() == 1)
            writeLong(bytes.length, littleEndian);
        else
            write_longInVarint(bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Before GIOP 1.2 the wchar count with the terminating null, the wchars and a null wchar;
     * from 1.2 the byte count and the bytes.
     */
    public void write_wstring(String value)
    {
        if (null == value)
            throw new BAD_PARAM("Null Param (3) - wstring", 1229124099, CompletionStatus.COMPLETED_MAYBE);
        CharToTcsConverter converter = getTcsWConverter();
        char[] wchar = converter.convertToChar(value.toCharArray(), littleEndian);
        byte[] bytes = wcharBytes(wchar, converter.needToSwap(littleEndian));
        boolean preGiop12 = isPreGiop12();
        int count = preGiop12 ? wchar.length + 1 : bytes.length;
        if (getMode() == 1)
        {
            writeLong(count, littleEndian);
            if (bytes.length > 0)
                align(2);
        }
        else
        {
            write_longInVarint(count);
        }
        writeBytes(bytes, 0, bytes.length);
        if (preGiop12)
            writeShort(0, littleEndian);
    }

    // -------------------------- octet sequences --------------------------

    public void write_octet_array(byte[] value, int offset, int length)
    {
        write_octet_array(value, offset, length, true);
    }

    public void write_octet_array(byte[] value, int offset, int length, boolean skipCheckChunk)
    {
        writeOctetArrayPiece(value, offset, length, true, length);
    }

    public final void writeOctetArrayPiece(byte[] value, int offset, int length, boolean doCheckPadding,
                                           int blockRemaining)
    {
        if (null == value)
            throw new BAD_PARAM("Null Param (4) - octet array", 1229124100, CompletionStatus.COMPLETED_MAYBE);
        if (length > 0)
        {
            checkPadding();
            int done = 0;
            while (done < length)
            {
                int n = Math.min(alignAndReserve(1, blockRemaining - done), length - done);
                dataHandler.getBuffer().put(value, offset + done, n);
                done += n;
            }
        }
    }

    // -------------------------- offsets and output --------------------------

    public int get_offset(boolean canThrowMarshal)
    {
        return initialOffset + (dataHandler == null ? 0 : dataHandler.getStreamPosition());
    }

    protected final boolean resetBufferData()
    {
        // The data is dropped so the stream may go on in new buffers; offsets continue.
        if (dataHandler != null)
        {
            initialOffset += dataHandler.getStreamPosition();
            dataHandler.releaseBuffer();
            dataHandler = null;
            blockSizePosition = null;
            return true;
        }
        return false;
    }

    public void writeTo(OutputStream stream) throws IOException
    {
        if (dataHandler != null)
            dataHandler.flushTo(stream);
    }

    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream stream)
    {
        if (dataHandler != null)
            dataHandler.flushTo(stream);
    }

    public int getSize()
    {
        return dataHandler == null ? 0 : dataHandler.getSize();
    }

    protected byte[] getBuffer()
    {
        return toByteArray();
    }

    protected byte[] convertStringToTcsBytes(String value)
    {
        byte[] octet = getTcsCConverter().convertToByte(value.toCharArray());
        byte[] bytes = new byte[octet.length + 1];
        System.arraycopy(octet, 0, bytes, 0, octet.length);
        return bytes;
    }

    public void printBuffer()
    {
        if (dataHandler != null)
            System.out.println(ByteBufferUtils.bytesToHexString(dataHandler.getFlippedBuffers()));
    }

    private CharToTcsConverter getTcsCConverter()
    {
        if (tcsCConverter == null)
        {
            int codeSet = getTcsC();
            if (codeSet == 0)
                codeSet = 65537; // ISO 8859-1
            tcsCConverter = CharToTcsConverter.getConverter(codeSet);
            if (!tcsCConverter.isByteOriented())
                throw new INTERNAL("non-byte-oriented char code set specified", 1229125042,
                                   CompletionStatus.COMPLETED_NO);
        }
        return tcsCConverter;
    }

    private CharToTcsConverter getTcsWConverter()
    {
        if (tcsWConverter == null)
        {
            int codeSet = getTcsW();
            if (codeSet == 0)
                throw new INV_OBJREF("wchar code set support not specified", 1330446338, CompletionStatus.COMPLETED_NO);
            tcsWConverter = CharToTcsConverter.getConverter(codeSet);
            if (tcsWConverter.isByteOriented())
                throw new INTERNAL("byte-oriented wchar code set specified", 1229125044,
                                   CompletionStatus.COMPLETED_NO);
        }
        return tcsWConverter;
    }

    /** This handler always refuses Java serialization. */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        NotSerializableException e = new NotSerializableException(getClass().getName());
        Trc.ffdc(e, CLASS, "writeObject:560");
        throw e;
    }
}
