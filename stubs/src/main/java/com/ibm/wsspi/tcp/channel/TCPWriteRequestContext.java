/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * Writes the set buffers to a connection.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import java.io.IOException;

public interface TCPWriteRequestContext {
    long write(long numBytes, int timeout) throws IOException;

    VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout);

    void clearBuffers();

    WsByteBuffer[] getBuffers();

    void setBuffers(WsByteBuffer[] buffers);

    WsByteBuffer getBuffer();

    void setBuffer(WsByteBuffer buffer);

    TCPConnectionContext getInterface();
}
