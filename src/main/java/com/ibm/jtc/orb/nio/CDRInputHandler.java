package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.ras.HexFormatter;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.Connection;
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

/*
 * Memory segment used to hold request and response data. Uses CDR encoding format to extract data.
 */

public class CDRInputHandler
    extends CDRReader
{
    private static final String CLASS = CDRInputHandler.class.getName();
    private static final long serialVersionUID = 0L;
    
	/**
	 * Remembers the CDR block length at the time of mark(), so reset() restores it together with
	 * the buffer position.
	 */
	public static class CDRBufferMarker extends BufferMarker
    {
        private final long _blockLength;
        
        public CDRBufferMarker(final long blockLength)        
        {
            this._blockLength = blockLength;
        }
        
        public long getBlockLength()
        {   
            return this._blockLength;
        }        
    }
    
    /**
     * Markers are keyed by the stream position that mark() returns. A second mark at the same
     * position replaces the first.
     */
    private HashMap bufferMarkers = new HashMap();
    
    BufferHandler dataHandler;
    private WsByteBuffer data;
    private Connection connection;
    
    public CDRInputHandler(EncoderInputHandler ihe)
    {
        super(ihe);
    }
    
    public CDRInputHandler(BufferHandler dat, EncoderInputHandler ihe)
    {
        super(ihe);
        setData(dat);
    }
    
    /**
     * This handler always refuses Java serialization.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        NotSerializableException e = new NotSerializableException(getClass().getName());
        Trc.ffdc(e, CLASS, "writeObject:105");
        throw e;
    }

    /**
     * After alignment there are three cases, depending on the bytes left in the current buffer.
     * With 0 left, the next buffer is fetched, and if that one is also short the value is
     * assembled byte by byte. With 1 left, the value straddles two buffers and is assembled byte
     * by byte. With 2 or more, it is read directly in the buffer's order. default comes before
     * case 1 so that the case 0 block can fall through into it.
     */
    @Override
    public short read_short()
    {       
        alignAndCheck(Aligner.TWO, 2, 2);
        short num;
        switch (data.remaining())
        {      
            case 0:
            {
                // move to the next data buffer
                data = dataHandler.getNextBuffer(2);
                // only 1 byte available
                if (data.remaining() < 2)
                {          
                    // read from 2 data buffers
                    num = read_short_from_octet();
                    break;
                }
                // else fall through
            }
            default:
                num = data.getShort();
                break;
            case 1:
                num = read_short_from_octet();
        }            
        return num;
    }
    
    /**
     * Read a short from octet.
     */
    private short read_short_from_octet()
    {
        // The bytes are combined big-endian, then swapped if the current buffer is little-endian.
        // For example, bytes 01 02 give 0x0102, which becomes 0x0201 when little-endian. The order
        // check uses data as it is after the second byte was read.
        short num;
        // combine the 2 octet bytes with big endian
        num =  (short)((((read_octet() & 0xFF) << 8) | (read_octet() & 0xFF)));
        // byte swap for little endian
        if (data.order() == ByteOrder.LITTLE_ENDIAN)
        {
             num = swapBytes(num);            
        }

        return num;
    }

    @Override
    public int read_long()
    {
        // Same case split as read_short(). Only 1 to 3 remaining bytes count as a straddled value.
        alignAndCheck(Aligner.FOUR, 4, 4);
        int num;
        switch (data.remaining())
        {      
            case 0:
            {
                // check if data is split across next data buffers
                data = dataHandler.getNextBuffer(4);
                // only 3 or 2 or 1 bytes available
                if (data.remaining() < 4)
                {          
                    // read from 4 data buffers
                    num = read_long_from_octet();
                    break;
                }
                // else fall through
            }
            default:
                num = data.getInt();
                break;
            case 3:
            case 2:
            case 1:
                num = read_long_from_octet();
        }            
        return num;
    }
    
    /**
     * Read a long from octet.
     */
    private int read_long_from_octet()
    {
        // For example, bytes 01 02 03 04 give 0x01020304, which becomes 0x04030201 when
        // little-endian.
        int num;
        // combine the 4 octet bytes with big endian
        num = (((read_octet() & 0xFF) << 24) |
               ((read_octet() & 0xFF) << 16) |
               ((read_octet() & 0xFF) << 8)|
                (read_octet() & 0xFF));
        
        // only byte swap if little endian
        if (data.order() == ByteOrder.LITTLE_ENDIAN)
        {
            // swap bytes
            num = swapBytes(num);
        }
        
        return num;        
    }
    
    @Override
    public float read_float()
    {
        // Unlike read_long(), a straddled float is left to the superclass reader.
        alignAndCheck(Aligner.FOUR, 4, 4);
        float num;
        switch (data.remaining())
        {      
            case 0:
            {
                // check if data is split across several other data buffers
                data = dataHandler.getNextBuffer(4);
                // only 3 or 2 or 1 bytes available
                if (data.remaining() < 4)
                {
                    // read from 4 data buffers
                    num = super.read_float();
                    break;
                }
                // else fall through
            }
            default:
                num = data.getFloat();
                break;
            case 3:
            case 2:
            case 1:
                num = super.read_float();
        }            
        return num;
    }

    @Override
    final public long read_longlong()
    {
        // Any 1 to 7 remaining bytes means the value straddles buffers and goes to
        // read_longlong_from_long().
        alignAndCheck(Aligner.EIGHT, 8, 8);
        long num;
        switch (data.remaining())
        {      
            case 0:
            {
                // check if data is split across several other data buffers
                data = dataHandler.getNextBuffer(8);
                // fewer than 8 bytes available
                if (data.remaining() < 8)
                {
                    // read from 8 data buffers
                    num = read_longlong_from_long();
                    break;
                }
                // else fall through
            }
            default:
                num = data.getLong();
                break;
            case 7:
            case 6:
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
                num = read_longlong_from_long();
        }            
        return num;        
    }
    
    @Override
    public double read_double()
    {
        alignAndCheck(Aligner.EIGHT, 8, 8);
        double num;
        switch (data.remaining())
        {      
            case 0:
            {
                // check if data is split across several other data buffers
                data = dataHandler.getNextBuffer(8);
                // fewer than 8 bytes available
                if (data.remaining() < 8)
                {
                    // read from 8 data buffers
                    num = super.read_double();
                    break;
                }
                // else fall through
            }
            default:
                num = data.getDouble();
                break;
            case 7:
            case 6:
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
                num = super.read_double();
        }              
        return num;        
    }
    
    ////// Byte swapping methods
    private static int swapBytes(int num)
    {
        // For example, 0x01020304 becomes 0x04030201.
        return ((num  & 0xFF000000) >>> 24)|
               ((num  & 0x00FF0000) >> 8) |
               ((num  & 0x0000FF00) << 8) |
               ((num  & 0x000000FF) << 24);
    }
    
    private static short swapBytes(short num)
    {
        // For example, 0x0102 becomes 0x0201.
        return (short)(((num & 0xFF00) >> 8) |((num & 0x00FF) << 8));
    }
    
    @Override
    public byte read_octet() 
    {
        // The start-block check runs after the byte is consumed, so it sees the position just past
        // that byte.
        alignAndCheck(1, 1);
        byte b = fast_read_byte();
        // check the start block
        check_start_block(getBufferIndex());
        return b;
    }  
    

    @Override
    public void read_octet_array(byte[] data_block, int offset, int len)
    {      
        // These assertions run only when assertions are enabled. The explicit null check below
        // applies regardless.
        assert data_block != null;
        assert data_block.length >= offset + len;
        
        if (data_block == null)
        {
            throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array",
                                1229124113,
                                CompletionStatus.COMPLETED_NO);
        }
        
        int remaining = len;
        int readChunk;
        // Each pass copies only what alignAndCheck grants from the current buffer, so an array
        // that spans buffers arrives in pieces. For example, len 10 with 4 bytes left copies 4 and
        // then 6. A len of 0 copies nothing.
        while(remaining > 0)
        {
            //Always read in as big of chunks as possible.
            readChunk = alignAndCheck(1, remaining);
            data.get(data_block, offset, readChunk);        
            //Update the amount remaining for the next read (so we stop in time).
            remaining = remaining - readChunk;
            offset = offset + readChunk; 
        }        
    }

    public void skip_octet_array(int len)
    {           
        // skip the octet bytes based on the amount specified by len
        skip(len); 
    }

    @Override
    public BufferHandler setDataHandler(BufferHandler add_data)
    {
        BufferHandler rhandler = dataHandler;
        setData(add_data);
        if (Trc.enabled()) Trc.info(Trc.FINEST, this+" switch ", rhandler, " to ", dataHandler, CLASS, "setDataHandler:333");
        return rhandler;
    }
    private void setData(BufferHandler add_data)
    {
        // dataHandler is assigned first because the ORB, connection and buffer below are all read
        // from it.
        dataHandler = add_data;
        // set ORB associated with this
        setOrb(dataHandler.getORB());  
        // set connection associated with this
        connection = dataHandler.getConnection();  
        // set the original stored data buffer.
        data = dataHandler.getBuffer();
    }

    
    @Override
    public void addNextBuffer(WsByteBuffer[] increment_stream)
    {
        dataHandler.addNextBuffers(increment_stream);
        //Now regenerate the data buffer.
        data = dataHandler.getBuffer();
    }
    @Override
    public BufferHandler getBufferHandler()
    {
        return dataHandler;
    }   
    /**
     * Restores a handler returned by setDataHandler(). null detaches everything.
     */
    public void resetDataHandler(BufferHandler rhandler)
    {
        if (Trc.enabled()) Trc.info(Trc.FINEST, this+" switch ", dataHandler, " back to ", rhandler, CLASS, "resetDataHandler:377");
        if (rhandler == null)
        {
            unsetDataHandler();   
        }
        else
        {      
            setData(rhandler);
        }
    }
    @Override
    public void unsetDataHandler()
    {
        setOrb(null);
        connection = null;
        dataHandler = null;
        data = null;
    }
    @Override
    protected int checkSize(int len)
    {
        // Loops until the current buffer has at least one byte, then returns the smaller of
        // remaining and len. For example, len 8 with 3 bytes left returns 3, and the caller must
        // cope with the shorter count. A MARSHAL from the encoder is rethrown as COMPLETED_MAYBE,
        // because part of the message has already been consumed.
        assert len > 0;
        int remaining = 0;
        if (data != null)
        {
            remaining = data.remaining();
        }
        while(remaining == 0)
        {
            //Need more data to align the buffer.
            data = dataHandler.getNextBuffer(len);
            try
            {
                if (data == null)
                {
                    //Might be waiting for a buffer write a callback.
                    encoderStream.getNextBuffer();
                }
            }
            catch(MARSHAL m)
            {
                throw new MARSHAL("No available data: " + m.getMessage(),
                              1330446344,
                              CompletionStatus.COMPLETED_MAYBE);                
            }
            remaining = data.remaining();
        }
        int returnLen = remaining;
        if (remaining > len)
        {
            //Return only what was asked for.
            returnLen = len;
        }
        return returnLen;
    }
    
    @Override
    public int alignAndCheck(Aligner aligner, int arrayLength, int size)
    {
        // ensure that we have enough data and optionally fillup the
        // next buffer
        checkSize(arrayLength);
        //Make sure that the data is available.
        return super.alignAndCheck(aligner, arrayLength, size);
    }

    @Override
    public int availableData(int startPos, int requiredLen, int align)
    {
        // Returns how many align-sized units the current buffer can supply. For example,
        // requiredLen 16, align 4 and 10 bytes available give 10/4 = 2. A requiredLen of 0 returns
        // 0 without touching the buffers.
        if (requiredLen != 0)
        {   
            requiredLen = checkSize(requiredLen);
            //return the size as aligned.
            requiredLen = requiredLen/align;            
        }           
        return requiredLen;
    }
    
    @Override
    public final void toAlign(Aligner alignment, int length)
    {
    	// With no aligner given, one is chosen from the value length.
    	if (alignment == null)
    	{
    	    //Get aligner based on length.
    	    alignment = Aligner.getAligner(length);
    	}
        alignment.skip(dataHandler);
    }

    @Override
    public int get_offset()
    {
        // This is a position across all buffers of the stream, which is why getBufferStart() is
        // always 0.
        return dataHandler.getStreamPosition();
    }

    @Override
    public void setOffset(int offset)
    {   
    }

    /** A reader of received buffers never comes from an Any's own output stream. */
    @Override
    public boolean wasCreatedFrom(com.ibm.rmi.iiop.EncoderOutputStream source)
    {
        return false;
    }

    @Override
    public int available()
        throws IOException
    {
        //Retrieve the total size of the packet.
        int size = getSize();
        //Subtract how far along the reader is in the received data.
        return size - get_offset();
    }
    @Override
    public boolean isAtEnd()
    {
        return dataHandler.getStreamPosition() == dataHandler.getSize();
    }
    /**
     * The returned position is the key that reset() needs.
     */
    @Override
    public int mark()
    {   
        //Create a mark for the current beginning of the block and the current cdr stream offset.
        CDRBufferMarker marker = new CDRBufferMarker(getBlockLength());
        //Set the mark.
        dataHandler.mark(marker);
        bufferMarkers.put(marker.getStreamPosition(), marker);
        if (Trc.enabled()) Trc.info(Trc.FINEST,marker,CLASS, "mark:505");
        //Now return the current actual offset so that when reset is called it can be used
        //  to extract the CDRMarker and determine where to reset to.
        return marker.getStreamPosition();
    }
    
    @Override
    public void reset(int streamPosition)
    {
        // An unknown position throws MARSHAL. data is fetched again afterwards because the reset
        // may land in a different buffer.
        CDRBufferMarker marker = (CDRBufferMarker)bufferMarkers.get(streamPosition);
        if (marker != null)
        {         
            //Get the block length from the result marker.
            setBlockLength(marker.getBlockLength());
            //Reset to the stored marker and seek to where marker previously was.
            dataHandler.reset(marker);
            //Pickup the refresed buffer.
            data = dataHandler.getBuffer();
        }
        else
        {
            throw new MARSHAL("CDRBufferMarker not available for " + streamPosition);
        }             
        if (Trc.enabled()) Trc.info(Trc.FINEST,getData(),CLASS, "reset:525");
    }
    @Override
    public void printBuffer()
    {
        new Exception("printBuffer() not implemented yet").printStackTrace();
    }
    @Override
    public void rewind()
    {
        // This works only if a mark was made at stream position 0.
        reset(0);
    }
    @Override
    public int getSize()
    {
        return dataHandler.getSize();
    }
    
    @Override
    public Interop getInterop()
    {
      // orb must be a com.ibm.rmi.ORB; otherwise the cast fails.
      return ((ORB)orb).getInterop(this);
    }
    /**
     * The release must come first, because unsetDataHandler() drops the handler reference.
     */
    @Override
    public void closeBuffer()
    {
        //Release the buffer handling.
        dataHandler.releaseBuffer();
        //Deallocate the buffer.
        unsetDataHandler();      
    }
    @Override
    public int getBufferIndex()
    {
        return get_offset();
    }
    @Override
    public int getBufferStart()
    {
        return 0;
    }
    @Override
    public Connection getConnection()
    {
        return connection;
    }     
    
    public void walk_string()
    {
        // skip a string whose length precedes it
        skip(read_ulong());
    }
    
    /**
     * <p>Skip operation. Move to next buffer, if there isn't enough data</p>
     */
    @Override
    public void skip(int skiplen)
    {
        //Skip the encoded to move the buffer pointer forward.
        int skipped = BufferHandlerHelper.skip(dataHandler, skiplen);
        // Keeps asking the encoder stream for more buffers until skiplen bytes have been passed.
        // data is then refreshed from the handler.
        while(skipped < skiplen)
        {
            //Need more data buffers.
            encoderStream.getNextBuffer();
            //Skip again in the new buffer.
            skipped = skipped + BufferHandlerHelper.skip(dataHandler, skiplen - skipped);
        }
        data = dataHandler.getBuffer();
    }
    @Override
    public byte fast_read_byte()
    {        
        // This does no bounds or alignment check; callers run alignAndCheck() first.
        return data.get();     
    }
    
    @Override
    public void setEndian(boolean little_endian)
    {
        ByteOrder order = little_endian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // The byte order is set on the handler, and getShort(), getInt() and the swap checks above
        // then follow it.
        dataHandler.setByteOrder(order);
        setLittleEndian(little_endian);
    }
    @Override
    public void setConnection(Connection conn)
    {      
        connection = conn;
    }      
    @Override
    public WsByteBuffer getData()
    {        
        return data;
    }
    protected void traceData(String description, String className, String methodName)
    {
        String hexBuffer = HexFormatter.format(dataHandler.getBuffers(), this.data);
        if (Trc.enabled()) Trc.info(Trc.FINEST, description + "\n" + hexBuffer, className, methodName);
    }    
    @Override
    protected int getCurrentRemaining()
    {
        // -1 means there is no buffer at all, which is different from an empty buffer returning 0.
        int remaining = -1;
        if (data != null)
        {
            remaining = data.remaining();            
        }
        return remaining;                
    }            
}
