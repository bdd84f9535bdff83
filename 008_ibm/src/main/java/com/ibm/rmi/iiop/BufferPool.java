/*
 * Recycles byte arrays of one fixed length. getBuffer hands out a pooled array when the requested
 * length matches and one is free; otherwise it allocates a new one. releaseBuffer keeps a returned
 * array only if it has that length and the pool is below its cap. Both methods are synchronized on
 * the pool, so one instance can be shared across threads.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;

import java.util.LinkedList;

public class BufferPool {
    private LinkedList buffers;

    private int bufferLength;

    private int maxBuffers;

    public BufferPool() {
        // A length of zero creates no list, so pooling is off: every get allocates and every
        // release is dropped.
        this(0, 0);
    }

    public BufferPool(int bufferLength, int maxBuffers) {
        this.bufferLength = bufferLength;
        // maxBuffers is set only when pooling is on; a non-positive length leaves it at 0.
        if (this.bufferLength > 0) {
            buffers = new LinkedList();
            this.maxBuffers = maxBuffers;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "<init> (int, int)", "Initialize BufferPool"
                                                                    + " - BufferPool max size: "
                                                                    + this.maxBuffers + " Buffer length: "
                                                                    + this.bufferLength);
        }
    }

    public synchronized byte[] getBuffer(int len) {
        // buffers is null when pooling is disabled
        if (len == bufferLength && buffers != null && buffers.size() > 0) {
            byte[] buffer = (byte[]) buffers.removeFirst();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "getBuffer (int)", "Take Buffer."
                                                                        + "  BufferPool size: " + buffers.size());
            }
            return buffer;
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "getBuffer (int)", "Create Buffer."
                                                                        + "  Buffer length: " + len);
            }
            // Pooled arrays are handed out as they were released, not cleared, so callers cannot
            // rely on their contents.
            return (byte[]) ExtendedSystem.newArray(byte.class, len, this);
        }
    }

    public synchronized void releaseBuffer(byte[] buffer) {
        if (buffer != null && buffers != null) {
            // Arrays of another length, or arriving when the pool is full, are dropped; for
            // example, with maxBuffers 4, a release while four are already held is discarded.
            if (buffer.length == bufferLength && buffers.size() < maxBuffers) {
                buffers.add(buffer);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "releaseBuffer (byte[])", "Return Buffer."
                                                                            + "  BufferPool size: " + buffers.size());
                }
            }
        }
    }
}
