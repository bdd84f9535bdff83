package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import java.nio.ByteOrder;
import org.omg.CORBA.ORB;

/**
 * The buffers a channel-framework stream reads from or writes to: the current buffer, and the
 * next one when the current buffer has fewer bytes left than asked for.
 */
public interface BufferHandler {
    ORB getORB();

    Connection getConnection();

    /** The current buffer. */
    WsByteBuffer getBuffer();

    /** All buffers of the stream. */
    WsByteBuffer[] getBuffers();

    /** The buffers flipped for reading what was written. */
    WsByteBuffer[] getFlippedBuffers();

    /**
     * The buffer the next of <code>len</code> bytes come from: the current one while it has data
     * left, else the next buffer with data, which becomes the current one; null when there is
     * none. A value that straddles two buffers is read by the caller byte by byte.
     */
    WsByteBuffer getNextBuffer(int len);

    void addNextBuffers(WsByteBuffer[] buffers);

    /** The bytes in all buffers. */
    int getSize();

    /** The position in the whole stream. */
    int getStreamPosition();

    void mark(BufferMarker marker);

    void reset(BufferMarker marker);

    void setByteOrder(ByteOrder order);

    void releaseBuffer();
}
