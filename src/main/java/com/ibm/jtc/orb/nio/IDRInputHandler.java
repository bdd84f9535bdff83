/*
 * Reads IDR-encoded primitives from a chain of WsByteBuffers supplied by a BufferHandler. When a
 * value's bytes all sit in the current buffer it uses the buffer's typed getter; otherwise it
 * assembles the value from octets or the superclass so it can span buffers. checkSize pulls the
 * next buffer from the handler, or through the owning EncoderInputHandler when the handler has
 * none. Varint reads decode zigzag base-128 integers. Marks are kept by stream position so reset
 * restores both the buffer position and the block length, and closeBuffer releases the buffers and
 * clears all state.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.ras.HexFormatter;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IDRReader;
import com.ibm.rmi.util.Interop;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

public class IDRInputHandler extends IDRReader {
	private static final String CLASS = IDRInputHandler.class.getName();

	private static final long serialVersionUID = 0;

	/**
	 * Source of buffers and stream position; null until setData runs and again after
	 * unsetDataHandler.
	 */
	private BufferHandler dataHandler = null;

	/**
	 * Buffer being read now; reloaded from dataHandler after any call that may advance or replace
	 * buffers.
	 */
	private WsByteBuffer data = null;

	// Store the value of the Buffer Markers, if there are multiple of them
	private HashMap bufferMarkers = new HashMap();

	private Connection connection = null;

	/**
	 * Marker that also keeps the block length current at mark time, so reset can restore it.
	 */
	public static class CDRBufferMarker extends BufferMarker {
		private final long blockLength;

		public CDRBufferMarker(long blockLength) {
			this.blockLength = blockLength;
		}

		public long getBlockLength() {
			return blockLength;
		}
	}

	public IDRInputHandler(EncoderInputHandler stream) {
		super(stream);
	}

	public IDRInputHandler(BufferHandler dataHandler, EncoderInputHandler stream) {
		super(stream);
		setData(dataHandler);
	}
	
	/**
	 * Takes over the CDR reader's data handler, when it has one, and its char and wchar code sets,
	 * so the switch keeps the stream's buffers and code sets.
	 */
	public IDRInputHandler(CDRInputHandler oldReader, 
						   EncoderInputHandler newStream) {
		super(newStream);
		if (oldReader.dataHandler != null) {
			setData(oldReader.dataHandler);
		}
		setCodeSets(oldReader.getCharCodeSet(), oldReader.getWCharCodeSet());
	}

	/**
	 * Prevents instances of this class from being serialized.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Logs through FFDC before throwing, so each serialization attempt is recorded.
		NotSerializableException nse = new NotSerializableException(getClass().getName());
		Trc.ffdc(nse, CLASS, "writeObject:104");
		throw nse;
	}

	/**
	 * Read a 2 byte signed value from the input stream.
	 */
	@Override
	public short read_short() {

		checkCustomDataAvailability(1);
		short result = 0;
		// Only readMode 1 aligns to a two-byte boundary before the read.
		if (readMode == 1)
			alignAndCheck(Aligner.TWO, 2, 2);

		switch (data.remaining()) {
			case 0:
			case 1: // fewer than two bytes left, let value cross buffers
				result = read_short_from_octet();
				break;
			default:
				result = data.getShort();
		}
		return result;
	}

	private short read_short_from_octet() {
		checkCustomDataAvailability(1);

		short a, b;
		a = (short)(((read_octet() & 0x00FF) << 8));
		b = (short)((read_octet() & 0x00FF));

		// Example: octets 0x01 then 0x02 give 0x0102, swapped to 0x0201 when the buffer is
		// little-endian.
		short result = (short)(a | b);
		if (data.order() == ByteOrder.LITTLE_ENDIAN)
			result = swapBytes(result);

		return result;
	}

	/**
	 * Read a 4 byte signed value from the input stream.
	 */
	@Override
	public int read_long() {
		checkCustomDataAvailability(1);

		int result = 0;
		if (readMode == 1)
			alignAndCheck(Aligner.FOUR, 4, 4);

		switch (data.remaining()) {
			case 0:
			case 1: // in cases 0, 1, 2 or 3  let value cross
			case 2: // multiple buffers
			case 3:
				result = read_long_from_octet();
				break;
			default:
				result = data.getInt();
		}
		return result;
	}

	/**
	 * Decodes a zigzag base-128 varint: each byte adds its low seven bits at the next 7-bit
	 * position until a byte with the top bit clear. Example: 0x96 0x01 gives 22 + 128 = 150, and
	 * zigzag turns 150 into 75; a raw 3 becomes -2.
	 */
	@Override
	protected final int read_longInVarint() {
		int startNumber = 0;
		int i = 0;
		int value = 0;
		while (true) {
			checkCustomDataAvailability(1);
			// An empty buffer triggers a fetch before get(), so a varint can continue into the
			// next buffer.
			if (data.remaining() == 0) {
				availableData(1, 1, 1);
			}
			startNumber = data.get();
			value = value + ((startNumber & 0x7f) << (7 * i));
			if ((startNumber & 0x80) == 0) {
				break;
			}
			i++;
		}
		// Undoes zigzag: the low bit is the sign, the remaining bits the magnitude.
		return (value >>> 1) ^ (-(value & 1));
	}

	@Override
	protected final long read_longlongInVarint() {

		int startNumber = 0;
		int i = 0;
		long value = 0L;
		while (true) {
			checkCustomDataAvailability(1);
			if (data.remaining() == 0) {
				availableData(1, 1, 1);
			}
			startNumber = data.get();
			// The cast to long before shifting keeps bits at shifts of 35 and above, which an int
			// shift would wrap.
			value = value + ((long) (startNumber & 0x7f) << (7 * i));
			if ((startNumber & 0x80) == 0) {
				break;
			}
			i++;
		}
		return (value >>> 1) ^ (-(value & 1L));
	}

	/**
	 * Big-endian assembly from four octets; each read_octet may fetch a new buffer.
	 */
	private int read_long_from_octet() {

		int a, b, c, d;
		a = (read_octet() & 0x000000FF) << 24;
		b = (read_octet() & 0x000000FF) << 16;
		c = (read_octet() & 0x000000FF) << 8;
		d = (read_octet() & 0x000000FF);

		int result = (a | b | c | d);
		// Octets arrive in stream order, so a little-endian buffer needs the assembled result
		// reversed.
		if (data.order() == ByteOrder.LITTLE_ENDIAN)
			result = swapBytes(result);

		return result;
	}

	@Override
	public float read_float() {

		float result = 0;
		checkCustomDataAvailability(1);
		// Fewer than four bytes left hands assembly to the superclass so the value can span
		// buffers; otherwise the buffer's own byte order decodes it.
		switch (data.remaining()) {
			case 0:
			case 1: // in cases 0, 1, 2 or 3  let value cross
			case 2: // multiple buffers
			case 3: // default to Java to assemble value
				result = super.read_float();
				break;
			default:
				result = data.getFloat();
		}
		return result;
	}

	@Override
	public final long read_longlong() {
		checkCustomDataAvailability(1);
		long result = 0L;
		// getLong needs eight bytes; with fewer, read_longlong_from_long builds the value across
		// buffers.
		switch (data.remaining()) {
			case 0:
			case 1: // in cases 0, 1, 2, 3, 4, 5, 6 or 7  let value cross
			case 2: // multiple buffers
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				result = read_longlong_from_long();
				break;
			default:
				result = data.getLong();
		}
		return result;
	}

	@Override
	public double read_double() {
		double result = 0;
		checkCustomDataAvailability(1);
		switch (data.remaining()) {
			case 0:
			case 1: // in cases 0, 1, 2, 3, 4, 5, 6 or 7  let value cross
			case 2: // multiple buffers
			case 3: // default to Java to assemble value
			case 4:
			case 5:
			case 6:
			case 7:
				result = super.read_double();
				break;
			default:
				result = data.getDouble();
		}
		return result;
	}

	/**
	 * Example: 0x11223344 becomes 0x44332211; the unsigned shift keeps the top byte from
	 * sign-extending.
	 */
	private static int swapBytes(int value) {
		//	Swap the order of the bytes in the passed int
		return ((value & 0xff000000) >>> 24) | ((value & 0x00ff0000) >> 8) | ((value & 0x0000ff00) << 8) |
			   ((value & 0x000000ff) << 24);
	}

	private static short swapBytes(short value) {
		// Swap the order of the bytes in the passed short		
		return (short)(((value & 0xff00) >> 8) | ((value & 0x00ff) << 8));
	}

	/**
	 * Read one byte from the input stream.
	 */
	@Override
	public byte read_octet() {

		/*
		 * If there is no more data in the buffer, the stream handler should check if more is available
		 */
		checkCustomDataAvailability(1);
		// Only an empty buffer triggers a fetch; availableData reaches checkSize, which replaces
		// data with the next buffer or throws MARSHAL.
		if (data.remaining() == 0)
			availableData(1, 1, 1);

		return fast_read_byte();
	}

	@Override
	public void read_octet_array(byte[] buf, int offset, int length) {
		checkCustomDataAvailability(1);
		assert buf != null;
		assert buf.length >= offset + length;

		// Assertions may be disabled, so a null array is also rejected with BAD_PARAM before any
		// read.
		if (buf == null) {
			throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array", 1229124113, CompletionStatus.COMPLETED_NO);
		}

		int toRead = length;

		// Copies in passes: each pass takes the count alignAndCheck grants from the current
		// buffer, then advances offset and shrinks toRead until length bytes are in buf.
		while (toRead > 0) {
			int fetched = alignAndCheck(1, toRead); // octets need no alignment
			data.get(buf, offset, fetched);
			toRead -= fetched;
			offset += fetched;
		}
	}

	public void skip_octet_array(int length) {
		skip(length);
	}

	/*
	 * Set a new data handler and return the previous one
	 */
	@Override
	public BufferHandler setDataHandler(BufferHandler dh) {
		// Returns the previous handler so the caller can later restore it through
		// resetDataHandler.
		BufferHandler previous = dataHandler;
		setData(dh);

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, this + " switch ", previous, " to ", dataHandler, CLASS, "setDataHandler:357");
		}

		return previous;
	}

	private void setData(BufferHandler dh) {
		// dataHandler is assigned first because the ORB, connection and current buffer are all
		// read from it; a null handler throws here.
		this.dataHandler = dh;
		setOrb(dataHandler.getORB());
		this.connection = dataHandler.getConnection();
		this.data = dataHandler.getBuffer();
	}

	@Override
	public void addNextBuffer(WsByteBuffer[] nextBuffer) {
		dataHandler.addNextBuffers(nextBuffer);
		// Reloaded because the handler's current buffer may change once buffers are appended.
		this.data = dataHandler.getBuffer();
	}

	/*
	 * Get the current data handler
	 */
	@Override
	public BufferHandler getBufferHandler() {
		return this.dataHandler;
	}

	public void resetDataHandler(BufferHandler dh) {
		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, this + " switch ", dataHandler, " back to ", dh, CLASS, "resetDataHandler:401");
		}

		// A null handler clears state instead of failing inside setData.
		if (dh == null) {
			unsetDataHandler();
		} else {
			setData(dh);
		}
	}

	/*
	 * Unset the datahandler for closing.
	 */
	@Override
	public void unsetDataHandler() {

		// Clears every reference, so reads need a new handler afterwards.
		setOrb(null);
		this.connection = null;
		this.dataHandler = null;
		this.data = null;
	}

	@Override
	protected int checkSize(int blockSize) {
		assert blockSize > 0;
		int avail = 0;

		if (data != null) {
			avail = data.remaining();
		}

		// Loops until a non-empty buffer is found, so empty buffers in the chain are passed over.
		while (avail == 0) {
			data = dataHandler.getNextBuffer(blockSize);

			try {
				if (data == null) {
					// really no more data is in the stream. Force a read from the ByteBuffer[] of the stream.
					// The stream will throw a MARSHAL exception if no more
					// data is in the stream.
					encoderStream.getNextBuffer();
				}
			} catch (MARSHAL m) {
				// Reported as COMPLETED_MAYBE, keeping the original message text.
				throw new MARSHAL("No available data: " + m.getMessage(), 1330446344,
								  CompletionStatus.COMPLETED_MAYBE);
			}
			avail = data.remaining();
		}

		// Caps the grant at the request: with blockSize 4 and 2 bytes left it returns 2; with 10
		// left it returns 4.
		return (avail > blockSize) ? blockSize : avail;
	}

	@Override
	public int alignAndCheck(Aligner aligner, int count, int boundary) {
		// Makes sure the current buffer is non-empty before the superclass aligns and measures.
		checkSize(count);
		return super.alignAndCheck(aligner, count, boundary);
	}

	/**
	 * Returns how many elements of the given alignment are available, fetching more data if needed.
	 */
	@Override
	public int availableData(int start, int request, int alignment) {

		// Converts bytes to whole elements: request 8 with 6 bytes available and alignment 4 gives
		// 1; request 0 returns 0 without touching buffers.
		if (request != 0)
			request = checkSize(request) / alignment;

		return request;
	}


	@Override
	public final void toAlign(Aligner aligner, int alignment) {
		if (aligner == null) {
			// A null aligner is looked up from the numeric alignment; the skip is applied to the
			// handler.
			aligner = Aligner.getAligner(alignment);
		}
		aligner.skip(dataHandler);
	}

	@Override
	public int get_offset() {
		// Offsets are the handler's position in the whole stream, not within the current buffer,
		// which is why getBufferStart returns 0.
		return (dataHandler.getStreamPosition());
	}

	@Override
	public void setOffset(int anOffset) {

	}

	/** A reader of received buffers never comes from an Any's own output stream. */
	@Override
	public boolean wasCreatedFrom(com.ibm.rmi.iiop.EncoderOutputStream source) {
		return false;
	}

	@Override
	public int available() throws IOException {
		// Bytes left in the whole stream: total size minus stream position.
		return getSize() - this.get_offset();
	}

	@Override
	public boolean isAtEnd() {
		return dataHandler.getStreamPosition() == dataHandler.getSize();
	}

	@Override
	public int mark() {
		// Saves the current block length; markers are keyed by stream position, so marking twice
		// at one position keeps only the later marker.
		BufferMarker originalBMarker = new CDRBufferMarker(getBlockLength());
		dataHandler.mark(originalBMarker);
		bufferMarkers.put(originalBMarker.getStreamPosition(), originalBMarker);

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, originalBMarker, CLASS, "mark:529");
		}

		return originalBMarker.getStreamPosition();
	}

	@Override
	public void reset(int aMark) {

		CDRBufferMarker cdrBufferMarker = (CDRBufferMarker) bufferMarkers.get(aMark);

		// Only positions returned by mark can be reset to; any other value throws MARSHAL.
		if (cdrBufferMarker == null)
			throw new MARSHAL("CDRBufferMarker not available for " + aMark);

		setBlockLength(cdrBufferMarker.getBlockLength());

		dataHandler.reset(cdrBufferMarker);
		// Reloaded because reset may move the handler to another buffer.
		this.data = dataHandler.getBuffer();

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, getData(), CLASS, "reset:549");
		}
	}

	@Override
	public void printBuffer() {
		new Exception("printBuffer() not implemented yet").printStackTrace();
	}

	@Override
	public void rewind() {
		// Needs a marker recorded at stream position 0, otherwise reset throws MARSHAL.
		reset(0);
	}

	@Override
	public int getSize() {
		return dataHandler.getSize();
	}

	@Override
	public Interop getInterop() {
		return ((ORB) orb).getInterop(this);
	}

	@Override
	public void closeBuffer() {
		// Releases buffers before unsetDataHandler drops the handler reference.
		dataHandler.releaseBuffer();
		unsetDataHandler();
	}

	@Override
	public int getBufferIndex() {
		return get_offset();
	}

	@Override
	public int getBufferStart() {
		return 0;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	public void walk_string() {
		// Skips a string by its ulong length prefix without decoding its characters.
		int length = read_ulong();
		skip(length);
	}

	@Override
	public void skip(int length) {
		// BufferHandlerHelper.skip may stop short at a buffer end; each pass pulls another buffer
		// through the owning stream and skips the rest. Example: skipping 10 with 4 left skips 4,
		// then 6 after the fetch.
		int skipped = BufferHandlerHelper.skip(dataHandler, length);
		while (skipped < length) {
			encoderStream.getNextBuffer();
			skipped += BufferHandlerHelper.skip(dataHandler, length - skipped);
		}
		this.data = dataHandler.getBuffer();
	}

	@Override
	public byte fast_read_byte() {
		// No bounds check here; read_octet makes sure a byte is available first.
		return data.get();
	}

	@Override
	public void setEndian(boolean littleEndian) {
		// Both the handler's byte order and the reader's flag change, so typed getters and octet
		// assembly agree.
		ByteOrder bOrder = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		dataHandler.setByteOrder(bOrder);
		setLittleEndian(littleEndian);
	}

	@Override
	public void setConnection(Connection aConnection) {
		this.connection = aConnection;
	}

	@Override
	public WsByteBuffer getData() {
		return data;
	}

	protected void traceData(String detail, String aclass, String methodName) {
		String hexBuffer = HexFormatter.format(dataHandler.getBuffers(), data);
		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, detail + "\n" + hexBuffer, aclass, methodName);
		}		
	}

	@Override
	protected int getCurrentRemaining() {
		// -1 means no buffer is attached, distinct from 0 for an empty one.
		return (data != null) ? data.remaining() : -1; 
	}
}
