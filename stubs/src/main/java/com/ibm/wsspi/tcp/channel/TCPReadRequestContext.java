/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * Reads from a connection: read() returns the buffers when data is there at once, else null and the callback is told later.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import java.io.IOException;

public interface TCPReadRequestContext {
    long read(long numBytes, int timeout) throws IOException;

    WsByteBuffer[] read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout);

    WsByteBuffer[] getBuffers();

    void setBuffers(WsByteBuffer[] buffers);

    WsByteBuffer getBuffer();

    void setJITAllocateSize(int size);

    TCPConnectionContext getInterface();
}
