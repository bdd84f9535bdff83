package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

/**
 * Stack of same-length byte arrays for reuse. buffers[0..index-1] are available, and slots from
 * index upward are free.
 */
public class BufferPool {

    private static final String CLASS = BufferPool.class.getName();

     /**
     * An array of byte arrays that make up the pool
     */
    private byte [][] buffers = new byte[0][];
    
    /**
     * The number of byte arrays currently held in the pool
     */
    private int index;

    /**
     * Length of the buffers in the buffer pool
     */
    private int bufferLength;

    /**
     * Maximum number of available buffers
     */    
    private int maxBuffers;

    /**
     * Name of buffer pool
     */
    private String name;

    /**
     * Creates the "Singleton" pool, which holds no buffers.
     */
    public BufferPool() 
    {
        this("Singleton", 0, 0);
    }

    public BufferPool( String nameIn, 
                       int bufferLengthIn, 
                       int defaultNumberOfBuffers )
    {
        name = nameIn;
        bufferLength = bufferLengthIn;

        // With a length of zero or less, maxBuffers stays 0 and nothing is ever pooled.
        if ( bufferLength > 0 )
        {
            maxBuffers = defaultNumberOfBuffers;
            buffers = new byte[maxBuffers][bufferLength];
        }

        if (Trc.enabled()) 
            Trc.info(Trc.FINEST,
                   name 
                 + ": Initialize BufferPool - "
                 + "BufferPool max size: " 
                 + maxBuffers 
                 + " Buffer length: " 
                 + bufferLength,
                   CLASS, 
                   "<init> (int, int):89");
    }

    /**
     * Get the buffer length of the pooled buffers.
     */
    public int getPoolBufferLength() 
    {
        return bufferLength;
    }
    
    /**
     * Gets a byte array from the pool
     */
    public byte [] getBuffer( int requestedBufferLength )
    {	
        byte [] buffer = null;

        synchronized ( buffers )
        {
            // Is a pooled buffer available and 
            // is requested size the same as pool buffer size?
            if ( ( requestedBufferLength == bufferLength ) 
                 && (index > 0) )
            {
                buffer = buffers[--index];
                // Clears the slot so the pool keeps no reference to a buffer that has been handed
                // out.
                buffers[index] = null;
            }
        }
            
        if ( buffer != null ) // pooled buffer
        {
            if (Trc.enabled()) 
                Trc.info(Trc.FINEST, 
                       name 
                       + ": Take Buffer.  "
                       + "BufferPool size: " 
                       + index, 
                       CLASS, 
                       "getBuffer:123");
            return buffer;
        }
        else // newly created buffer
        {
            if (Trc.enabled()) 
                Trc.info( Trc.FINEST, 
                        name 
                        + ": Create Buffer.  " 
                        + "Buffer length: " 
                        + requestedBufferLength, CLASS, "getBuffer:129");

            return new byte[requestedBufferLength];
        }   
    }

    /**
     * Returns a byte array to the pool if the pool buffer size matches
     * the returned buffer length
     */
    public void releaseBuffer (byte [] buffer)
    {
        synchronized ( buffers )
        {
            // Is pool size below allowable max and does the buffer
            // being returned have the pool buffer length?
            if ( ( buffer != null ) 
                 && ( buffer.length == bufferLength )
                 && ( index < maxBuffers ) )
            {
                buffers[index++] = buffer;    
            }
        }

        if (Trc.enabled()) 
            Trc.info(Trc.FINEST, 
                   name 
                   + ": Return Buffer.  "
                   + "BufferPool size: " 
                   + index, 
                   CLASS, 
                   "releaseBuffer:150");
    }
    
}
