package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.list.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A byte buffer optimized for sequential access.
 */

public final
class SequentialByteBuffer extends ByteBuffer
{
	
    //
    // Static data
    //
	
	/** The initial size of each buffer. */
	
    private static final int MIN_PIECE_SIZE = 1024;

    /** Maximum size of each buffer. */
    
    private static final int MAX_PIECE_SIZE = 1024 * 1024;

    
    //
    // Instance data
    //

    /** The current size of each buffer. */
    
    private int pieceSize;
    
    /** The initial size of each buffer for this instance. */
    
    private int initialPieceSize;
    
    /** The linked list of byte array buffers. */
    
    final private LinkedList pieces = new LinkedList();

    /** The head of the buffer. */
    
    private int headPieceCursor = 0;
    
    /** The tail of the buffer. */
    
    private int tailPieceCursor = 0;

    /** 
     * The data pointer into the head or tail of the buffer.
     * Used to point to the current write position or 
     * specified position's position. 
     */
    
    private int dataPieceCursor = 0;

    /** The offset into the buffer at which the head position sits. */
    
    private int headOffset = 0;
    
    /** The highwater mark of the data written to the buffer */ 
    
    private int tailOffset = 0;

    /** The count of readable bytes in the buffer. */
    
    private int availableData = 0;

    /** The count of writable bytes in the buffer. */
    
    private int availableSpace = 0;

    
    //
    // LinkedList item
    //

    private final static class Piece extends LinkedList.Item
    {
	/** The buffer data */
		
	final byte[] data;
		
	/** Constructor. */
		
	Piece(byte[] data)
	{
	    this.data = data;
	}
		
	/** 
	 * Piece's are identity-compared, so no one 
	 * ever needs to care about the pooled state. 
	 */
		
	public final boolean equals(Object o)
	{ 
	    return (o == this);
	}
		
	/** Corresponds to #equals. */
		
	public final int hashCode()
	{ 
	    return (System.identityHashCode(this));
	}
    }

    
    //
    // The position object
    //

    /**
     * A class representing a specific position in the buffer.
     */

    public final static class Position extends ByteBuffer.Position
    {
	/** The reference buffer. */
	
	private Piece 	piece;
	
	/** The position's offset within buffer. */
	
	private final int pieceOffset;
	
	/** Constructor. */
	
	Position(ByteBuffer buffer, int offset, Piece piece, int pieceOffset)
	{
	    super(buffer, offset, false);
		
	    this.piece       = piece;
	    this.pieceOffset = pieceOffset;

	    buffer.addPosition(this);
	}
	
	/** 
	 * Returns the associated piece, after verifying an open buffer. 
	 */
		
	Piece getPiece()
	{
	    checkValidity();
	    return piece; 
	}
	
	/** 
	 * Returns the position's location within the buffer,
	 * relative to the open buffer. 
	 */
	
	int getPieceOffset()
	{ 
	    checkValidity();
	    return pieceOffset; 
	}
		
	/** Releases the referenced buffer. */
		
	void invalidate()
	{
	    super.invalidate();
	    this.piece = null;
	}
    }
	
    
    //
    // Constructors
    //
	
    /**
     * Constructor.
     */

    public SequentialByteBuffer(int requestSize)
    {
	// Starts at the minimum and doubles up to the cap, then halves, because addPiece doubles
	// pieceSize before its first allocation. Example: requestSize 3000 gives bestGuess 4096,
	// pieceSize 2048, and a first piece of 4096; requestSize 0 gives a first piece of 1024.
	int bestGuess = MIN_PIECE_SIZE;
	while (bestGuess < requestSize) {
	    bestGuess = (bestGuess * 2);
	    if (bestGuess >= MAX_PIECE_SIZE) {
		bestGuess = MAX_PIECE_SIZE;
		break;
	    }
	}
	this.pieceSize = (bestGuess / 2);
	this.initialPieceSize = pieceSize;
    }

    
    //
    // Implementations of abstract methods
    //
	
    /**
     * Move the head position ahead. This will release any buffer that 
     * is entirely skipped.
     */
	
    private Piece incrementHeadCursor(int len, Piece piece)
    {
	this.availableData -= len;

	this.headOffset += len;
	// Positions before the new head are dropped here, since the pieces they reference may be
	// released below.
	invalidatePositions(this.headOffset);

	this.headPieceCursor += len;
	// Uses >= so a cursor that lands exactly on the end of a piece moves to the start of the next
	// one. The returned piece is null when the list runs out.
	while (headPieceCursor >= piece.data.length) {
	    this.headPieceCursor -= piece.data.length;
	    releaseByteArray(piece.data);
	    piece = (Piece)piece.getNext();
	    if (piece == null) {
		break;
	    }
	}

	// Once empty, all offsets restart at zero, so every outstanding position is invalidated and
	// the caller gets null back.
	if (this.availableData == 0) {
	    invalidateAllPositions();
	    this.pieces.clear();
	    this.headOffset      = this.tailOffset      = 0;
	    this.headPieceCursor = this.tailPieceCursor = this.dataPieceCursor = 0;
	    this.availableSpace = 0;
	    piece = null;
	}
	else {
	    // Drops only the list entries ahead of the current head piece.
	    pieces.clearBeforeItem(piece);
	}
		
	return piece;
    }

    /**
     * Move the tail position ahead.
     */
	
    private void incrementTailCursor(int len)
    {
	this.availableData += len;
	this.tailOffset    += len;
	this.availableSpace -= len;
	this.tailPieceCursor += len;
    }
	
    /** 
     * Increment the dataPieceCursor, possibly moving to the next piece. 
     */

    private Piece incrementDataCursor(int len, Piece piece)
    {
	this.dataPieceCursor += len;
	// A position taken when the tail piece was full holds a cursor equal to the piece length. This
	// loop carries it into the following piece.
	while (dataPieceCursor >= piece.data.length) {
	    this.dataPieceCursor -= piece.data.length;
	    piece = (Piece)piece.getNext();
	    if (piece == null) {
		break;
	    }
	}

	return piece;
    }

    /**
     * Set the dataCursor to the buffer/position in the specified position.
     */

    private Piece setDataCursor(Position position, int extra)
    {
	dataPieceCursor = position.getPieceOffset();
	return (incrementDataCursor(extra, position.getPiece()));
    }

    private Piece setDataCursorToHead()
    {
	dataPieceCursor = headPieceCursor;
	return (Piece)pieces.getFirst();
    }

    /**
     * Add a piece to the pieces list, advancing the tail position 
     * into the new piece.
     */
	
    private Piece addPiece(int minSize)
    {
	byte[] data;
	Piece piece = null;

	// The do-while always at least doubles pieceSize while it is below the cap, then keeps
	// doubling until it covers minSize. Growth stops at MAX_PIECE_SIZE, and a request larger than
	// that is spread over several pieces by the caller.
	if (pieceSize < MAX_PIECE_SIZE) {
	    do {
		pieceSize *= 2;
		if (pieceSize >= MAX_PIECE_SIZE) {
		    pieceSize = MAX_PIECE_SIZE;
		    break;
		}
	    } while (pieceSize < minSize);
	}
		
	try {
	    data = allocByteArray(pieceSize);
	} 
	catch (OutOfMemoryError e) {
	    // If the larger array cannot be allocated, growth falls back to the minimum size for this
	    // and later pieces.
	    pieceSize = MIN_PIECE_SIZE;
	    data = allocByteArray(pieceSize);
	}
		
	piece = new Piece(data);

	this.pieces.addLast(piece); 
	// Called only when the list is empty or the tail piece is full, so the new piece becomes the
	// only writable space.
	this.availableSpace = piece.data.length;
	this.tailPieceCursor = 0;

	return piece;
    }
	
    /** Returns the buffer at the tail of the list. */
	
    private Piece getTailPiece()
    {
	Piece piece =  (Piece)pieces.getLast();
	if (piece == null) {
	    piece = addPiece(1);
	}
	return piece;
    }


    //
    // Implementations of the public 'interface'
    //
	
    synchronized public int getAvailableSpace()
    {
	// The space will depend on the type of write method called by the user
	// Therefore, just return the largest value.

	return Integer.MAX_VALUE;
    }

    /**
     * Returns a position representing the current offset in the buffer,
     * reusing the last-requested position if it's still valid.
     */

    synchronized public ByteBuffer.Position getWritePosition()
    {
	Position position = (Position)getLastPosition();
	// The last position is reused only if it still marks the current tail offset.
	if ((position != null) && !position.equals(this, this.tailOffset)) {
	    position = null;
	}
		
	if (position == null) {
	    Piece piece = getTailPiece();
	    position = new Position(this, this.tailOffset, piece, this.tailPieceCursor);
	}
		
	return position;
    }
	

    synchronized public int getWriteOffset()
    {
	return this.tailOffset;
    }

    synchronized public int getSize()
    {
	return this.availableData;
    }

    synchronized public void reset()
    {
	if (this.availableData > 0) {
	    Piece piece = (Piece)pieces.getFirst();
	    incrementHeadCursor(this.availableData, piece);
	}
	// reset also undoes the piece growth from earlier writes.
	this.pieceSize = initialPieceSize;
    }

    synchronized public int read()
    {
	int c = -1;

	if (this.availableData > 0) {
	    Piece piece = (Piece)pieces.getFirst();
	    c = piece.data[this.headPieceCursor] & 0xFF;
	    incrementHeadCursor(1, piece);
	}

	return c;
    }
	
    synchronized public int read(byte[] b, int off, int len)
    {
	checkParams(b, off, len);
	len = Math.min(len, this.availableData);

	int count = len;
	if (count > 0) {
	    Piece piece = (Piece)pieces.getFirst();
	    do {
			
		int readLen = Math.min(count, (piece.data.length - this.headPieceCursor));
				
		System.arraycopy(piece.data,	
				 this.headPieceCursor,
				 b, 
				 off, 
				 readLen);
		piece = incrementHeadCursor(readLen, piece);
		off	 += readLen;
		count -= readLen;
				
	    } while (count > 0);
	}

	return len;
    }

    synchronized public void write(byte b)
    {
	Piece piece = getTailPiece();

	// getTailPiece may return a full piece, so space is checked separately.
	if (this.availableSpace == 0) {
	    piece = addPiece(1);
	}

	piece.data[this.tailPieceCursor] = b;
	incrementTailCursor(1);
    }

    synchronized public void write(byte[] b, int off, int len)
    {
	checkParams(b, off, len);

	if (len > 0) {
	    // May be null on an empty list, but then availableSpace is 0, so addPiece runs before the
	    // piece is used.
	    Piece piece = (Piece)pieces.getLast();
	    do {
				
		if (this.availableSpace == 0) {
		    // Sizes the new piece toward the bytes still to be written, subject to the cap.
		    piece = addPiece(len);
		}
				
		int writeLen = Math.min(len, this.availableSpace);
				
		System.arraycopy(b, off, 
				 piece.data,
				 this.tailPieceCursor, 
				 writeLen);
		incrementTailCursor(writeLen);
				
		off += writeLen;
		len -= writeLen;

	    } while (len > 0);
	}
    }

    synchronized public void write(byte b, ByteBuffer.Position posn, int where)
    {
	if (posn == null) {
	    write(b);
	    return;
	}
		
	// The target offset is checked against tailOffset before any piece is touched.
	checkUpdateByteParams((posn.getOffset() + where), tailOffset);
		
	setDataCursor((Position)posn, where).data[this.dataPieceCursor] = b;
    }

    synchronized public void write(byte[] b, int off, int len, 
				   ByteBuffer.Position posn, int where)
    {
	if (posn == null) {
	    write(b, off, len);
	    return;
	}

	checkUpdateParams(b, off, len, posn.getOffset() + where, tailOffset);
		
	if (len > 0) {
	    Piece piece = setDataCursor((Position)posn, where);
	    do {
				
		int writeLen = Math.min(len, piece.data.length - this.dataPieceCursor);

		System.arraycopy(b, (off), 
				 piece.data, 
				 this.dataPieceCursor, 
				 writeLen);
		piece = incrementDataCursor(writeLen, piece);

		off += writeLen;
		len -= writeLen;
				
	    } while (len > 0);
	}
    }

    /** 
     * Copies all readable bytes to a CDROutputStream piece by piece
     * and then releases them.
     */

    private void flushDataTo(CDROutputStream xout)
    {
	Piece piece = (Piece)pieces.getFirst();
	boolean firstPiece = true;
                
	while (this.availableData > 0) {

	    int writeLen = Math.min(this.availableData, piece.data.length - this.headPieceCursor);

	    // firstPiece is true only on the first call. Each call also passes the count still
	    // unflushed, counting this chunk.
	    xout.writeOctetArrayPiece(piece.data, this.headPieceCursor, writeLen, 
				      firstPiece, this.availableData);
	    firstPiece = false;
	    piece = incrementHeadCursor(writeLen, piece);
	}
    }

    /** 
     * Copies the first n bytes to java.io.OutputStream and then releases
     * them. 
     */

    synchronized public void flushTo(OutputStream out)
	throws IOException
    {
	if (out == null || this.availableData <= 0) {
	    return;
	}

	Piece piece = (Piece)pieces.getFirst();
	// Holding the stream's lock across all pieces keeps other writers from interleaving bytes into
	// this buffer's output.
	synchronized (out) {

	    do {
		int writeLen = Math.min(this.availableData, piece.data.length - this.headPieceCursor);

		int dataFlushed = 0;
		do {
		    try {
			// After an interruption, only the bytes not yet transferred are retried from the
			// advanced offset. The loop exits only when a write completes.
			out.write(piece.data, this.headPieceCursor + dataFlushed, writeLen - dataFlushed);
			break;
		    }
		    catch (InterruptedIOException ioie) {
			dataFlushed += ioie.bytesTransferred;
		    }
		} while (true);

		piece = incrementHeadCursor(writeLen, piece);
	    } while (this.availableData > 0);
	    
	}
    }

    /** 
     * Copies the first n bytes to org.omg.CORBA.portable.OutputStream and 
     * then releases them. If the OutputStream writes through a CDROutputStream, then 
     * a byte[] is not allocated.
     */

    synchronized public void flushTo(org.omg.CORBA.portable.OutputStream xout)
    {
	if (xout == null) {
	    return;
	}

	synchronized (xout) {

	    // The byte count is written ahead of the data in both branches.
	    xout.write_long(this.availableData);
	    // An encoder stream whose writer is a CDR writer takes the pieces directly.
	    if (xout instanceof com.ibm.rmi.iiop.EncoderOutputStream
		&& ((com.ibm.rmi.iiop.EncoderOutputStream) xout).getWriter() instanceof CDROutputStream) {
		flushDataTo((CDROutputStream) ((com.ibm.rmi.iiop.EncoderOutputStream) xout).getWriter());
	    } 
	    else {
		byte[] b = toByteArray();
		reset();
		xout.write_octet_array(b, 0, b.length);
	    }
	}
    }
	
    /** 
     * Copies the bytes from this buffer starting at its current cursor 
     * for b.length bytes. The buffer is not reset.
     */

    private void copyDataToByteArray(Piece piece, byte[] b)
    {
	int count = b.length;
	int off = 0;
	while (count > 0) {

	    int readLen = Math.min(count, (piece.data.length - this.dataPieceCursor));

	    System.arraycopy(piece.data, this.dataPieceCursor, 
			     b, off, readLen);
	    piece = incrementDataCursor(readLen, piece);

	    off += readLen;
	    count -= readLen;
	}        
    }


    /**
     * Creates a byte[] copy of the first availableData bytes.
     * The buffer is not reset.
     */

    synchronized public byte[] toByteArray()
    {
	final byte[] ba;

	if (availableData == 0) {
	    ba = ByteBuffer.ZERO_BYTE_ARRAY;
	}
	else {
	    ba = allocByteArray(availableData);
	    // Copies through dataPieceCursor instead of the head cursor, so nothing is consumed.
	    copyDataToByteArray(setDataCursorToHead(), ba);
	}
		
	return ba;
    }
	
    synchronized public byte[] toByteArrayFrom(ByteBuffer.Position posn)
    {
	final byte[] ba;
		
	if (posn == null || !posn.isValid(this)) {
	    ba = ByteBuffer.ZERO_BYTE_ARRAY;
	}
	else {

	    int startOffset = posn.getOffset();

	    if (startOffset == tailOffset) {
		ba = ByteBuffer.ZERO_BYTE_ARRAY;
	    }
	    else {
		// Covers from the position to the high-water mark. A position behind the head has already
		// failed isValid above.
		int availableData = tailOffset - startOffset;
		ba = allocByteArray(availableData);
		copyDataToByteArray(setDataCursor((Position)posn, 0), ba);
	    }
	}
		
	return ba;
    }

    synchronized public String toString()
    {
	StringWriter printString = new StringWriter(availableData * 2);
	PrintWriter pw = new PrintWriter(printString);

	int offset = 0;
	int padding = 0;
	Piece piece = setDataCursorToHead();

	while (offset < availableData) {

	    int writeLen = 16;
	    // A short row happens at the end of the data or of a piece. Padding is set only on the final row,
	    // so the hex column stays aligned. Example: 20 bytes print as a row of 16, then a row of 4
	    // padded by 12.
	    if (offset + writeLen > availableData) {
		writeLen = Math.min(availableData - offset, 
				    piece.data.length - dataPieceCursor);
		if (writeLen == availableData-offset) {
		    padding = 16 - writeLen;
		}
	    }
	    writeLen = Math.min(writeLen, piece.data.length - dataPieceCursor);

	    ByteBuffer.writeHexString(
				      pw, 
				      piece.data,
				      dataPieceCursor,
				      writeLen,
				      padding);

	    pw.println(new String(piece.data, dataPieceCursor, writeLen));
	    offset += writeLen;

	    piece = incrementDataCursor(writeLen, piece);
	}

	return printString.toString();
    }

}
